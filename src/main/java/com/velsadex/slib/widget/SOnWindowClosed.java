/*
 * One-method callback that carries a prompt window's result as an int code.
 */
package com.velsadex.slib.widget;

/**
 * Called when a prompt window closes. answer is one of SPromptWindow.ANSWER_*.
 */
public interface SOnWindowClosed {
    void onClosed(int answer);
}
