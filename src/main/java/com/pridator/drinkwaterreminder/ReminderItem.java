/*
 * Binds one list row, either a reminder or an "add new" row, chosen by view type through
 * getLayoutResMap. The row holds a clock value and a flags bitmask that is read and written only
 * through DataController's enabled and weekday helpers. setupView shows the collapsed or expanded
 * sections according to full, fills in the time and day summary, and installs listeners. Toggling
 * the switch or a weekday changes this item's flags and reports the new value to the EventHandler.
 * Other clicks (clock, more/less, remove, new) are only forwarded, so the owner of the item
 * decides what changes and rebinds it.
 */
package com.pridator.drinkwaterreminder;

import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.listview.SListViewItem;

class ReminderItem extends SListViewItem {
    private static final String TAG = "ReminderItem";
    private static final boolean DEBUG = false;

    /**
     * View types; these are the keys of getLayoutResMap.
     */
    static final int ITEM_TYPE_NORMAL = 1;
    static final int ITEM_TYPE_ADD = 2;

    /**
     * Day index i, from 0 to 6, is used across LAY_WEEK_IDS, TV_WEEK_IDS and WEEK_NAME_RESID and
     * is passed to DataController's weekday helpers, so the three arrays must keep the same length
     * and order.
     */
    private static final int LAY_WEEK_IDS[] = new int[] {
            R.id.item_lay_w0,
            R.id.item_lay_w1,
            R.id.item_lay_w2,
            R.id.item_lay_w3,
            R.id.item_lay_w4,
            R.id.item_lay_w5,
            R.id.item_lay_w6,
    };

    private static final int TV_WEEK_IDS[] = new int[] {
            R.id.item_tv_w0,
            R.id.item_tv_w1,
            R.id.item_tv_w2,
            R.id.item_tv_w3,
            R.id.item_tv_w4,
            R.id.item_tv_w5,
            R.id.item_tv_w6,
    };

    private static final int WEEK_NAME_RESID[] = new int[] {
            R.string.slib_ww0,
            R.string.slib_ww1,
            R.string.slib_ww2,
            R.string.slib_ww3,
            R.string.slib_ww4,
            R.string.slib_ww5,
            R.string.slib_ww6,
    };

    /**
     * A value of -1 means unset; setupView then leaves the clock text and its listener alone.
     */
    int clock = -1;
    /**
     * Initial bitmask; its bits are interpreted only by DataController's reminderEnabled and
     * reminderWeekdayOn.
     */
    int flags = 0xff;
    /**
     * When true, the expanded weekday and control sections are shown instead of the collapsed
     * line.
     */
    boolean full = false;
    private EventHandler mEventHandler;

    ReminderItem (int viewType) {
        // Any type other than ITEM_TYPE_ADD becomes ITEM_TYPE_NORMAL, so ViewType is always a key
        // of getLayoutResMap; for example, 0 becomes 1.
        ViewType = viewType != ITEM_TYPE_ADD ? ITEM_TYPE_NORMAL : viewType;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray layoutResMap = new SparseIntArray();
        layoutResMap.put(ITEM_TYPE_NORMAL, R.layout.item_reminder);
        layoutResMap.put(ITEM_TYPE_ADD, R.layout.item_add_new);
        return layoutResMap;
    }

    @Override
    protected void setupView(final View view) {
        // Every sub-view lookup below is null-checked, so one method binds either layout and sets
        // only the views that are found.
        if (view == null)
            return;

        final View layClosed = view.findViewById(R.id.item_lay_closed);
        View layClosedLine = view.findViewById(R.id.item_lay_closed_line);
        View layOpenedWeeks = view.findViewById(R.id.item_lay_opened_weeks);
        View layOpenedLine = view.findViewById(R.id.item_lay_opened_line);
        View layOpenedCtrl = view.findViewById(R.id.item_lay_opened_ctrl);

        // Both branches set background and visibility on every section, so a view that was bound
        // earlier in the other state is fully reset.
        if (full) {
            view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorFg));
            if (layClosed != null)
                layClosed.setVisibility(View.GONE);
            if (layClosedLine != null)
                layClosedLine.setVisibility(View.GONE);
            if (layOpenedWeeks != null)
                layOpenedWeeks.setVisibility(View.VISIBLE);
            if (layOpenedLine != null)
                layOpenedLine.setVisibility(View.VISIBLE);
            if (layOpenedCtrl != null)
                layOpenedCtrl.setVisibility(View.VISIBLE);
        } else {
            view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorBg));
            if (layClosed != null)
                layClosed.setVisibility(View.VISIBLE);
            if (layClosedLine != null)
                layClosedLine.setVisibility(View.VISIBLE);
            if (layOpenedWeeks != null)
                layOpenedWeeks.setVisibility(View.GONE);
            if (layOpenedLine != null)
                layOpenedLine.setVisibility(View.GONE);
            if (layOpenedCtrl != null)
                layOpenedCtrl.setVisibility(View.GONE);
        }

        TextView tvClock = view.findViewById(R.id.item_tv_clock);
        if (tvClock != null && clock >= 0) {
            tvClock.setText(SDateTime.getClockString(view.getContext(), clock));
            tvClock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEventHandler != null)
                        mEventHandler.onClockClick(ReminderItem.this);
                }
            });
        }

        SImageSwitcher imageSwitcher = view.findViewById(R.id.item_sis_enable);
        if (imageSwitcher != null) {
            // Side B stands for enabled and side A for disabled; the listener converts back with
            // !onSideA.
            if (DataController.reminderEnabled(flags))
                imageSwitcher.setToSideB();
            else
                imageSwitcher.setToSideA();
            imageSwitcher.setOnSideChangedListener(new SImageSwitcher.OnSideChangedListener() {
                @Override
                public void sideChanged(boolean onSideA) {
                    // The flags stored on the item are updated first, so the value reported to the
                    // handler already includes the change.
                    flags = DataController.setReminderEnabled(flags, !onSideA);
                    if (mEventHandler != null)
                        mEventHandler.onFlagsChanged(ReminderItem.this, flags);
                }
            });
        }

        TextView tvDays = view.findViewById(R.id.item_tv_days);
        if (tvDays != null) {
            tvDays.setText(getDaysString(view));
        }

        View viewMore = view.findViewById(R.id.item_sib_open);
        if (viewMore != null) {
            viewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEventHandler != null)
                        mEventHandler.onMoreLessClick(ReminderItem.this, full);
                }
            });
        }

        // When the weeks section exists, all seven day views must exist too, because dayView is
        // used without a null check.
        if (layOpenedWeeks != null) {
            for (int i = 0; i < LAY_WEEK_IDS.length; i++) {
                // This final copy of i is captured by the click listener.
                final int day = i;
                View dayView = view.findViewById(LAY_WEEK_IDS[i]);
                dayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean selected = DataController.reminderWeekdayOn(flags, day);
                        // Flips that day's bit and repaints only that day's label; the day summary
                        // text is rebuilt only on the next setupView.
                        flags = DataController.setReminderWeekdayOn(flags, day, !selected);
                        updateWeekTv(view, day);
                        if (mEventHandler != null)
                            mEventHandler.onFlagsChanged(ReminderItem.this, flags);
                    }
                });
                // Paints each day label once with its current state.
                updateWeekTv(view, day);
            }
        }

        View viewRemove = view.findViewById(R.id.item_tv_remove);
        if (viewRemove != null) {
            viewRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEventHandler != null)
                        mEventHandler.onRemoveClick(ReminderItem.this);
                }
            });
        }

        View viewLess = view.findViewById(R.id.item_sib_close);
        if (viewLess != null) {
            viewLess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the more and the less buttons pass the current full value; the handler
                    // decides the new state.
                    if (mEventHandler != null)
                        mEventHandler.onMoreLessClick(ReminderItem.this, full);
                }
            });
        }

        View viewNew = view.findViewById(R.id.item_lay_new);
        if (viewNew != null) {
            viewNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEventHandler != null)
                        mEventHandler.onNewClick(ReminderItem.this);
                }
            });
        }
    }

    private void updateWeekTv(View view, int day) {
        // A day outside 0 to 6 is ignored.
        if (day < 0 || day >= TV_WEEK_IDS.length)
            return;

        int color;
        int res;

        TextView tv = view.findViewById(TV_WEEK_IDS[day]);
        // A selected day gets white text and the selected drawable; an unselected day gets the
        // sub-text colour and the unselected drawable.
        if (DataController.reminderWeekdayOn(flags, day)) {
            color = 0xffffffff;
            res = R.drawable.xml_reminder_week_sel;
        } else {
            color = ContextCompat.getColor(view.getContext(), R.color.colorSubText);
            res = R.drawable.xml_reminder_week_unsel;
        }
        tv.setTextColor(color);
        tv.setBackgroundResource(res);
    }

    /**
     * Example: with only days 0 and 2 on, the result is their two names joined by ", ". With no
     * days on, or a null view, it is an empty string.
     */
    private String getDaysString(View view) {
        StringBuilder s = new StringBuilder();
        if (view != null) {
            int count = 0;
            for (int i = 0; i < WEEK_NAME_RESID.length; i++) {
                if (DataController.reminderWeekdayOn(flags, i)) {
                    if (s.length() > 0)
                        s.append(", ");
                    s.append(view.getContext().getString(WEEK_NAME_RESID[i]));
                    count++;
                }
            }

            // When all seven days are on, the list of names is replaced with the single "every
            // day" string.
            if (count >= WEEK_NAME_RESID.length)
                s = new StringBuilder(view.getContext().getString(R.string.slib_everyday));
        }
        return s.toString();
    }

    void setEventHandler(EventHandler handler) {
        // The handler is read when a listener fires, so setting it after setupView still takes
        // effect.
        mEventHandler = handler;
    }

    interface EventHandler {
        void onClockClick(ReminderItem item);
        void onFlagsChanged(ReminderItem item, int flags);
        void onMoreLessClick(ReminderItem item, boolean wasOpened);
        void onRemoveClick(ReminderItem item);
        void onNewClick(ReminderItem item);
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
