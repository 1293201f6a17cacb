/*
 * Lets a ViewGroup keep one option child on side B at a time. The helper remembers the current
 * option, flips it to side A when another is selected, and then stores the newly clicked view.
 * Only SImageOption and STextOption children are handled.
 */
package com.velsadex.slib.widget;

import android.view.View;
import android.view.ViewGroup;

public interface SOptionsContainerInterface {
    void setCurOptionSideA();
    void onOptionClicked(View clicked);

    /**
     * Being declared inside an interface, this class is implicitly public and static.
     */
    class OptionsContainerHelper {
        private static final String TAG = "OptionsContainerHelper";
        private static final boolean DEBUG = false;

        private ViewGroup mContainer;
        private View mCurOption;

        public OptionsContainerHelper(ViewGroup vg, View curOption) {
            this.mContainer = vg;
            this.mCurOption = curOption;

            // Sets each direct child of a handled type to side B if it is curOption and side A
            // otherwise; a null container skips this.
            if (mContainer != null) {
                for (int i=0; i<mContainer.getChildCount(); i++) {
                    View child = mContainer.getChildAt(i);
                    if (child instanceof SImageOption) {
                        if (child == curOption) {
                            ((SImageOption) child).setToSideB();
                        } else {
                            ((SImageOption) child).setToSideA();
                        }
                    } else if (child instanceof STextOption) {
                        if (child == curOption) {
                            ((STextOption) child).setToSideB();
                        } else {
                            ((STextOption) child).setToSideA();
                        }
                    }
                }
            }
        }

        /**
         * Does nothing when no current option is stored or when it is of another type.
         */
        public void setCurOptionSideA() {
            if (mCurOption != null) {
                if (mCurOption instanceof SImageOption) {
                    ((SImageOption)mCurOption).setToSideA();
                } else if (mCurOption instanceof STextOption){
                    ((STextOption)mCurOption).setToSideA();
                }
            }
        }

        /**
         * Only records the view; side changes are left to the option and to setCurOptionSideA.
         */
        public void onOptionClicked(View clicked) {
            mCurOption = clicked;
        }
    }
}
