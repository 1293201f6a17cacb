/*
 * Models one drinking cup as an icon index plus an amount. The icon index is mapped onto a fixed
 * table of drawables, and an unset amount resolves to a default that depends on the icon.
 */
package com.pridator.drinkwaterreminder;

class Cup {
    private static final boolean DEBUG = false && BuildConfig.DEBUG;
    private static final String TAG = "Cup";

    /**
     * The order of this table defines the icon ids, since index i is icon id i. ICON_ID_LIST_END
     * and ICON_ID_MAX both follow from its length.
     */
    private static final int[] DRAWABLE_RES_IDS = {
            R.drawable.img_cup_a,
            R.drawable.img_cup_b,
            R.drawable.img_cup_c,
            R.drawable.img_cup_d,
            R.drawable.img_cup_e,
            R.drawable.img_cup_f,
            R.drawable.img_cup_g,
            R.drawable.img_cup_h,
            R.drawable.img_cup_i,
            R.drawable.img_cup_j,
            R.drawable.img_cup_k,
            R.drawable.img_cup_l,
    };

    static final int ICON_ID_LIST_START = 0;
    static final int ICON_ID_DEF_0 = ICON_ID_LIST_START;
    static final int ICON_ID_DEF_1 = ICON_ID_DEF_0+1;
    static final int ICON_ID_DEF_2 = ICON_ID_DEF_1+1;
    static final int ICON_ID_LIST_END = DRAWABLE_RES_IDS.length-1;
    static final int ICON_ID_MAX = DRAWABLE_RES_IDS.length;

    static final int ML_USE_DEFAULT = 0;
    static final int ML_MIN = 100;
    static final int ML_MAX = 1200;
    static final int ML_STEP = 10;
    static final private int ML_DEFAULT = 250;
    static final int ML_DEF_0 = 150;
    static final int ML_DEF_1 = 250;
    static final int ML_DEF_2 = 400;

    int iconId = 0;
    int ml = 0;

    private static void log(String msg) {
    }

    int getDrawableRes() {
        return getDrawableRes(iconId);
    }

    static int getDrawableRes(int id) {
        if (id < 0) return 0;
        // A negative id gives resource 0, meaning no image. Ids at or past the table length fall
        // back to the first drawable instead of indexing outside the array.
        if (id >= ICON_ID_MAX) id = ICON_ID_DEF_0;
        return DRAWABLE_RES_IDS[id];
    }

    int getMl() {
        // Rounds toward zero to a multiple of ML_STEP, clamps to 0..ML_MAX and writes the result
        // back into ml. For example, 257 becomes 250, 1305 becomes 1200, and 7 becomes 0, which
        // then takes the icon's default.
        ml = (ml/ML_STEP)*ML_STEP;
        if (ml < 0) ml = 0;
        if (ml > ML_MAX) ml = ML_MAX;

        if (ml != ML_USE_DEFAULT) return ml;
        // An ml of 0 means "use the icon's default": icons 0, 1 and 2 give 150, 250 and 400, and
        // any other icon gives 250.
        switch (iconId) {
            case ICON_ID_DEF_0:
                return ML_DEF_0;
            case ICON_ID_DEF_1:
                return ML_DEF_1;
            case ICON_ID_DEF_2:
                return ML_DEF_2;
            default:
                break;
        }

        return ML_DEFAULT;
    }

    void copyTo(Cup cup) {
        cup.iconId = this.iconId;
        cup.ml = this.ml;
    }

    static int getBgDrawableRes(int id) {
        if (id < 0) return 0;
        return R.drawable.img_cup_bg;
    }
}
