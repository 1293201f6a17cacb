/*
 * Shows a modal prompt as a full-size overlay added to an owner ViewGroup, or to an activity's
 * decor view. The prompt holds a title, a description, an optional picture and up to two answer
 * buttons. Colours, button labels and the picture are stored by the setup methods and applied only
 * inside open, so they must be set before open to show. open inflates the layout if no overlay is
 * showing, binds its views and runs doSetup. A button tap stores its answer and calls close, which
 * removes the overlay and passes the stored answer to the SOnWindowClosed listener. Without an
 * owner, open does nothing.
 */
package com.velsadex.slib.widget;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;

public class SPromptWindow {
    private static final String TAG = "SPromptWindow";
    private static final boolean DEBUG = false;

    public static final int ANSWER_NONE = 0;
    public static final int ANSWER_BUTTON1 = 1;
    public static final int ANSWER_BUTTON2 = 2;

    /**
     * Size of the button arrays; answer constants map to indexes by subtracting 1, so
     * ANSWER_BUTTON2 uses index 1.
     */
    private static final int ANSWER_BUTTON_MAX = 2;

    public static final int TYPE_SIMPLE = 0;
    public static final int TYPE_VERTICAL = 1;

    /**
     * open clamps its type argument to the range 0 to TYPE_MAX - 1.
     */
    private static final int TYPE_MAX = 2;

    /**
     * Indexed by the clamped type, so TYPE_SIMPLE selects the first layout and TYPE_VERTICAL the
     * second.
     */
    private static final int LAYOUT_RES_ID[] = new int[] {
            R.layout.slib_lay_prompt_window,
            R.layout.slib_lay_prompt_window_vertical,
    };

    /**
     * These pixel sizes are worked out from dp once, when the class is loaded.
     */
    private static final int BG_STROKE_WIDTH = SScreen.dp2Px(1f);
    private static final int BTN_STROKE_WIDTH = SScreen.dp2Px(1f/2f);
    private static final int TEXT_SOLO_HEIGHT = SScreen.dp2Px(45f);
    private static final int TEXT_TITLE_HEIGHT = SScreen.dp2Px(25f);
    private static final int TEXT_DESC_HEIGHT = SScreen.dp2Px(37.5f);

    public static final int BUTTON_HIGHLIGHT = 0;
    public static final int BUTTON_DIMMED = 1;

    private ViewGroup mOwner;
    private RelativeLayout mLayWindow;
    private ViewGroup mLayPrompt;
    private TextView mTvTitle;
    private TextView mTvDesc;
    /**
     * Both arrays are refilled from the inflated layout on every open.
     */
    private STextButton mStvAnswers[] = new STextButton[ANSWER_BUTTON_MAX];
    private RelativeLayout mLayAnswers[] = new RelativeLayout[ANSWER_BUTTON_MAX];
    private ImageView mIvPic;
    private int mTitleColor;
    private int mDescColor;
    private int mBtnHighlightColor;
    private int mBtnDimmedColor;
    private int mBgColor;
    private int mStrokeColor;

    /**
     * Holds the last answer chosen, which close reports; it starts at ANSWER_NONE and is not reset
     * when the prompt opens.
     */
    private int mAnswer;
    private int mType = TYPE_SIMPLE;
    /**
     * An empty label means that button and its container are hidden in doSetup.
     */
    private String mArrBtns[] = new String[ANSWER_BUTTON_MAX];
    private int mArrBtnTypes[] = new int[ANSWER_BUTTON_MAX];
    /**
     * Number of non-empty labels; when it is 0, a tap on the overlay background closes the prompt.
     */
    private int mBtnTotal;
    private int mPicResId;
    private SOnWindowClosed mOnWindowClosed;
    /**
     * True until the prompt panel has been laid out with a non-zero height.
     */
    private boolean mLayoutPending = true;
    private boolean mOffsetDone = false;

    public SPromptWindow(ViewGroup owner) {
        init(owner);
    }

    public SPromptWindow(SActivityBase act) {
        ViewGroup owner = (ViewGroup) act.getWindow().getDecorView();
        init(owner);
    }

    /**
     * With an owner, the defaults are two buttons: OK, highlighted, and Cancel, dimmed, with
     * colours from resources. With a null owner every label stays empty and mBtnTotal stays 0.
     */
    private void init(ViewGroup owner) {
        mOwner = owner;
        mAnswer = ANSWER_NONE;
        mPicResId = 0;
        for (int i = 0; i < mArrBtns.length; i++) {
            mArrBtns[i] = "";
        }

        if (mOwner != null) {
            mTitleColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptTitleText);
            mDescColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptDescText);
            mBtnHighlightColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptHighlightText);
            mBtnDimmedColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptDimmedText);
            mBgColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptDefaultBg);
            mStrokeColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptBgStroke);

            mArrBtns[ANSWER_BUTTON1-1] = mOwner.getResources().getString(R.string.slib_ok);
            mArrBtnTypes[ANSWER_BUTTON1-1] = BUTTON_HIGHLIGHT;
            mArrBtns[ANSWER_BUTTON2-1] = mOwner.getResources().getString(R.string.slib_cancel);
            mArrBtnTypes[ANSWER_BUTTON2-1] = BUTTON_DIMMED;
            mBtnTotal = 2;
        }
    }

    public void setupColors(int titleColor, int descColor, int btnHighlightColor, int btnDimmedColor, int bgColor, int strokeColor) {
        mTitleColor = titleColor;
        mDescColor = descColor;
        mBtnHighlightColor = btnHighlightColor;
        mBtnDimmedColor = btnDimmedColor;
        mBgColor = bgColor;
        mStrokeColor = strokeColor;
    }

    /**
     * Packs non-empty labels to the front. With btn empty and btn2 "Yes", slot 0 gets "Yes" with
     * btn2Type, mBtnTotal is 1 and slot 1 is cleared. That button then shows as the first one and
     * reports ANSWER_BUTTON1.
     */
    public void setupButtons(String btn, int btnType, String btn2, int btn2Type) {
        int index = 0;

        mArrBtnTypes[index] = btnType;
        if (btn != null && !btn.isEmpty())
            mArrBtns[index++] = btn;
        mArrBtnTypes[index] = btn2Type;
        if (btn2 != null && !btn2.isEmpty())
            mArrBtns[index++] = btn2;

        mBtnTotal = index;
        for (int i = index; i < ANSWER_BUTTON_MAX; i++) {
            mArrBtns[i] = "";
        }
    }

    public void setupPic(int resId) {
        mPicResId = resId;
    }

    public void open(int type, String title, String description) {
        // Cleared before the owner check, so even an open that does nothing resets it.
        mOffsetDone = false;

        if (mOwner == null)
            return;

        mType = type;
        // Out-of-range types are clamped, so -1 becomes TYPE_SIMPLE and 5 becomes TYPE_VERTICAL.
        if (mType < 0)
            mType = TYPE_SIMPLE;
        if (mType >= TYPE_MAX)
            mType = TYPE_VERTICAL;

        // A new overlay is only inflated when none is showing. close clears mLayWindow, so each
        // open after a close uses the new type's layout, while a second open without a close keeps
        // the current layout.
        if (mLayWindow == null) {
            mLayWindow = new RelativeLayout(mOwner.getContext());
            mOwner.addView(mLayWindow);
            View.inflate(mOwner.getContext(), LAYOUT_RES_ID[mType], mLayWindow);
            mLayWindow.findViewById(R.id.slib_lay_prompt_window).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A background tap only closes a prompt that has no buttons, reporting
                    // ANSWER_NONE; otherwise the user must pick a button.
                    if (mBtnTotal == 0) {
                        mAnswer = ANSWER_NONE;
                        close();
                    }
                }
            });
        }

        mLayPrompt = mLayWindow.findViewById(R.id.slib_pmt_lay_prompt);
        mIvPic = mLayWindow.findViewById(R.id.slib_pmt_iv_pic);
        mTvTitle = mLayWindow.findViewById((R.id.slib_pmt_tv_title));
        mTvDesc = mLayWindow.findViewById((R.id.slib_pmt_tv_desc));
        // An empty or null title hides the title view, and an empty description hides the
        // description view.
        if (title != null && !title.isEmpty()) {
            mTvTitle.setGravity(Gravity.CENTER);
        } else {
            mTvTitle.setVisibility(View.GONE);
        }
        if (description == null || description.isEmpty()) {
            mTvDesc.setVisibility(View.GONE);
        }
        mTvTitle.setText(title);
        mTvDesc.setText(description);
        // Buttons and their containers are looked up again on every open, because the overlay may
        // have been inflated anew.
        mStvAnswers[ANSWER_BUTTON1 - 1] = mLayWindow.findViewById(R.id.slib_pmt_stb_answer1);
        mStvAnswers[ANSWER_BUTTON1 - 1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnswer = ANSWER_BUTTON1;
                close();
            }
        });
        mLayAnswers[ANSWER_BUTTON1 - 1] = mLayWindow.findViewById(R.id.slib_pmt_lay_answer1);
        mStvAnswers[ANSWER_BUTTON2 - 1] = mLayWindow.findViewById(R.id.slib_pmt_stb_answer2);
        mStvAnswers[ANSWER_BUTTON2 - 1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnswer = ANSWER_BUTTON2;
                close();
            }
        });
        mLayAnswers[ANSWER_BUTTON2 - 1] = mLayWindow.findViewById(R.id.slib_pmt_lay_answer2);
        mLayWindow.setVisibility(View.VISIBLE);
        // Moves the overlay above the owner's other children so it covers them and receives
        // touches first.
        mLayWindow.bringToFront();
        doSetup();

        // The height is 0 before the first layout pass, so the listener below clears the flag once
        // the panel has a height.
        if (mLayPrompt.getHeight() > 0) {
            mLayoutPending = false;
        } else {
            mLayoutPending = true;
        }
        mLayPrompt.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int leftWas, int topWas, int rightWas, int bottomWas) {
                if (mLayoutPending && mLayPrompt.getHeight() > 0) {
                    mLayoutPending = false;
                }
            }
        });
    }

    /**
     * Needs the views bound by open; the prompt background and each button container background
     * must be GradientDrawables, because they are cast.
     */
    private void doSetup() {
        mTvTitle.setTextColor(mTitleColor);
        mTvDesc.setTextColor(mDescColor);
        // Every button first gets the highlight colour; the loop below then sets the real colour
        // of each visible button.
        for (STextButton stv : mStvAnswers)
            stv.setTextColor(mBtnHighlightColor);

        GradientDrawable bg = (GradientDrawable) mLayPrompt.getBackground();
        bg.setColor(mBgColor);
        // A picture resource id above 0 shows the picture and gives the panel a 1 dp outline in
        // the stroke colour; otherwise the picture is made invisible and the outline width is 0.
        if (mPicResId > 0) {
            mIvPic.setImageResource(mPicResId);
            mIvPic.setVisibility(View.VISIBLE);
            bg.setStroke(BG_STROKE_WIDTH, mStrokeColor);
        } else {
            mIvPic.setVisibility(View.INVISIBLE);
            bg.setStroke(0, mStrokeColor);
        }
        mLayPrompt.setBackground(bg);


        for (int i = 0; i < ANSWER_BUTTON_MAX; i++) {
            if (mArrBtns[i].isEmpty()) {
                mStvAnswers[i].setVisibility(View.GONE);
                if (mLayAnswers[i] != null)
                    mLayAnswers[i].setVisibility(View.GONE);
            } else {
                int btnType = mArrBtnTypes[i];
                // Any type other than BUTTON_DIMMED counts as highlighted, so a value of 7 is
                // drawn like BUTTON_HIGHLIGHT.
                if (btnType != BUTTON_DIMMED)
                    btnType = BUTTON_HIGHLIGHT;
                mStvAnswers[i].setText(mArrBtns[i]);
                if (btnType == BUTTON_HIGHLIGHT) {
                    // The vertical layout takes its text colours from the resources, so
                    // setupColors does not change its button text.
                    if (mType == TYPE_VERTICAL) {
                        mStvAnswers[i].setTextColor(ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptHighlightText));
                    } else {
                        mStvAnswers[i].setTextColor(mBtnHighlightColor);
                    }
                } else {
                    if (mType == TYPE_VERTICAL) {
                        mStvAnswers[i].setTextColor(ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptDimmedText));
                    } else {
                        mStvAnswers[i].setTextColor(mBtnDimmedColor);
                    }
                }
                mStvAnswers[i].setVisibility(View.VISIBLE);
                if (mLayAnswers[i] != null) {
                    mLayAnswers[i].setVisibility(View.VISIBLE);

                    // A highlighted container is filled and outlined in the highlight colour; a
                    // dimmed one is filled with the prompt background colour and outlined in the
                    // dimmed colour.
                    GradientDrawable bgAnswer = (GradientDrawable) mLayAnswers[i].getBackground();
                    if (btnType == BUTTON_HIGHLIGHT) {
                        bgAnswer.setColor(mBtnHighlightColor);
                        bgAnswer.setStroke(BTN_STROKE_WIDTH, mBtnHighlightColor);
                    } else {
                        bgAnswer.setColor(mBgColor);
                        bgAnswer.setStroke(BTN_STROKE_WIDTH, mBtnDimmedColor);
                    }
                    mLayAnswers[i].setBackground(bgAnswer);
                }
            }
        }
    }

    /**
     * The listener runs after the overlay has been removed and receives the last stored mAnswer.
     * With no prompt open it does nothing.
     */
    public void close() {
        if (mOwner != null && mLayWindow != null) {
            mLayWindow.setVisibility(View.GONE);
            mOwner.removeView(mLayWindow);
            // Clearing the reference makes a second close do nothing and makes the next open
            // inflate a fresh overlay.
            mLayWindow = null;
            if (mOnWindowClosed != null) {
                mOnWindowClosed.onClosed(mAnswer);
            }
        }
        mOffsetDone = false;
    }

    public void setOnWindowClosed(SOnWindowClosed listener) {
        mOnWindowClosed = listener;
    }

    /**
     * Empty body, so logging here has no effect.
     */
    private static void log(String str) {
    }
}
