/*
 * Lets a view slide off one side of its parent and back, with Helper doing the work on the view it
 * is given. hide records the direction and animates the translation to just past that parent edge,
 * making the view INVISIBLE when it arrives; show makes it visible and animates the translation
 * back to zero. A view not yet laid out is hidden at once, and show first places it off that side
 * so it still slides in. Each new slide cancels the running one, and the listener hears every
 * start but only the ends of slides that finish.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * A view that slides out toward a side of its parent and back.
 */
public interface SSidePanelInterface {

    enum HideDirection {
        START,
        END,
        TOP,
        BOTTOM
    }

    void setOnPanelEffectPlaying(SOnEffectPlaying onPanelEffectPlaying);

    void hide(HideDirection direction);

    void show();

    /**
     * Does the sliding for a view. It is made in a field initializer, so it touches the view only
     * when hide or show is called.
     */
    class Helper {
        /**
         * Milliseconds per slide, the unit setDuration takes.
         */
        private static final long DURATION = 300;

        private final View mView;
        private SOnEffectPlaying mOnEffectPlaying;
        /**
         * Set by every hide and cleared by show, so show can tell that a hide came before it.
         */
        private HideDirection mHideDirection;

        public Helper(View view) {
            mView = view;
        }

        public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
            mOnEffectPlaying = onEffectPlaying;
        }

        public void hide(HideDirection direction) {
            mHideDirection = direction;
            // Width and height both 0 mean no layout yet, when getLeft, getRight and the parent
            // size would give wrong offsets.
            if (mView.getWidth() == 0 && mView.getHeight() == 0) {
                // Not laid out yet: hide at once; show slides in from the side.
                mView.animate().cancel();
                mView.setVisibility(View.INVISIBLE);
                return;
            }
            float[] offset = offset(direction);
            play(true, offset[0], offset[1]);
        }

        public void show() {
            // Hidden with zero translation is the state the pre-layout branch of hide leaves;
            // after an animated hide the view sits at its offset and slides back from there.
            if (mHideDirection != null && mView.getVisibility() != View.VISIBLE
                    && mView.getTranslationX() == 0 && mView.getTranslationY() == 0) {
                // Hidden before layout: start from the side it was hidden toward.
                float[] offset = offset(mHideDirection);
                mView.setTranslationX(offset[0]);
                mView.setTranslationY(offset[1]);
            }
            mHideDirection = null;
            mView.setVisibility(View.VISIBLE);
            play(false, 0, 0);
        }

        private void play(final boolean hiding, float x, float y) {
            // Cancel first, so the previous slide's listener sees the cancel and skips its
            // INVISIBLE step and its end callback.
            mView.animate().cancel();
            if (mOnEffectPlaying != null) mOnEffectPlaying.onEffectStart(mView, hiding);
            mView.animate().translationX(x).translationY(y).setDuration(DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        private boolean mCancelled;

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            mCancelled = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The animator keeps its listener for later animate() calls, so it is
                            // dropped here.
                            mView.animate().setListener(null);
                            // onAnimationEnd follows onAnimationCancel as well, so this return
                            // keeps a slide that was cut short from acting.
                            if (mCancelled) return;
                            if (hiding) mView.setVisibility(View.INVISIBLE);
                            if (mOnEffectPlaying != null) mOnEffectPlaying.onEffectEnd(mView, hiding);
                        }
                    });
        }

        /**
         * The translation that moves the view just past the given side of its parent.
         */
        private float[] offset(HideDirection direction) {
            int parentW = 0, parentH = 0;
            // Outside a ViewGroup both parent sizes stay 0, and the max calls fall back to the
            // view's own right or bottom.
            ViewParent parent = mView.getParent();
            if (parent instanceof ViewGroup) {
                parentW = ((ViewGroup) parent).getWidth();
                parentH = ((ViewGroup) parent).getHeight();
            }
            // In right-to-left layout START is the right side, so the two offsets swap.
            boolean rtl = mView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            float toLeft = -mView.getRight();
            // E.g. parent 1080 wide, view from 100 to 400: toLeft is -400, which moves the right
            // edge to 0, and toRight is 980, which moves the left edge to 1080.
            float toRight = Math.max(parentW, mView.getRight()) - mView.getLeft();
            switch (direction) {
                case START:
                    return new float[]{rtl ? toRight : toLeft, 0};
                case END:
                    return new float[]{rtl ? toLeft : toRight, 0};
                case TOP:
                    return new float[]{0, -mView.getBottom()};
                // default is BOTTOM; TOP and BOTTOM mirror the horizontal offsets using top and
                // bottom.
                default:
                    return new float[]{0, Math.max(parentH, mView.getBottom()) - mView.getTop()};
            }
        }
    }
}
