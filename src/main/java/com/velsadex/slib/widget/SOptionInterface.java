/*
 * Describes a two-sided option view, where side B marks the selected option and side A the others.
 * Helper holds the side flag and carries out selection for a view that implements the interface.
 * Selecting moves the view to side B, has its parent container return the previously current
 * option to side A and record this view as current, and then informs the listener.
 */
package com.velsadex.slib.widget;

import android.view.View;

interface SOptionInterface {
    boolean isOnSideA();
    void setToSideA();
    void setToSideB();

    /**
     * Switch the option to side B and notify the container and the listener
     * */
    void select();

    /**
     * Notify the listener that the option was clicked
    * */
    void onClick();

    public static class Helper implements SOptionInterface {
        private static final String TAG = "SOptionInterface";
        private static final boolean DEBUG = false;

        private View mOptionView;

        /**
         * The view must implement SOptionInterface, since select casts it to call setToSideB.
         */
        Helper(View opView) {
            this.mOptionView = opView;
        }

        private boolean mOnSideA;
        @Override
        public boolean isOnSideA() {
            return mOnSideA;
        }

        @Override
        public void setToSideA() {
            mOnSideA = true;
        }

        @Override
        public void setToSideB() {
            mOnSideA = false;
        }

        private SOnOptionSelected onOptionSelected;
        public void setOnOptionSelected(SOnOptionSelected cb) {
            this.onOptionSelected = cb;
        }

        @Override
        public void select() {
            // An option already on side B ignores select, so selecting it again sends no second
            // callback.
            if (mOnSideA) {
                ((SOptionInterface)mOptionView).setToSideB();

                // setCurOptionSideA must run before onOptionClicked: the container first flips its
                // stored current option, and only then stores this view. Swapped, it would flip
                // this view instead.
                View parentView = (View)mOptionView.getParent();
                if (parentView instanceof SOptionsContainerInterface) {
                    SOptionsContainerInterface pv = (SOptionsContainerInterface)parentView;
                    pv.setCurOptionSideA();
                    pv.onOptionClicked(mOptionView);
                }

                if (onOptionSelected != null) {
                    onOptionSelected.onOptionSelected(mOptionView);
                }
            }
        }

        /**
         * Unlike select, this reports every click whatever the current side.
         */
        @Override
        public void onClick() {
            if (onOptionSelected != null) {
                onOptionSelected.onOptionClicked(mOptionView);
            }
        }
    }
}
