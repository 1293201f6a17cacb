// Stand-in for the QQ sign-in SDK: no session is ever valid and every login is cancelled.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
