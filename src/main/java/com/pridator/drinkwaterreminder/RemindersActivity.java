/*
 * Lists the saved drink reminders, lets the user add, retime, flag or delete them, and keeps at
 * most one row expanded at a time. Each onResume calls update, which reloads the list from
 * DataController, wires a fresh event handler into every ReminderItem and re-initialises the
 * SListView. mOpenedClock holds the clock of the expanded row across these reloads. Clocks are
 * minutes since midnight, so the time picker converts in both directions. Any change made through
 * the picker or the remove prompt ends with another update so the list reflects the stored data.
 */
package com.pridator.drinkwaterreminder;

import android.os.Bundle;
import android.view.View;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.activity.ad.SAdActivity;
import com.velsadex.slib.dialog.STimePickerDlg;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class RemindersActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "RemindersActivity";

    private DataController mDc;
    private List<SListViewItem> mItemList;

    /**
     * Clock of the expanded row, or -1 when none is open; it is kept across reloads so the same
     * row can be expanded again.
     */
    private int mOpenedClock = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        adActivityClass = SAdActivity.class;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reminders);

        mDc = DataController.getInstance(this);

        findViewById(R.id.sib_rmds_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        update();
    }

    private void update() {
        // Without a DataController the list is shown empty and no handlers are attached.
        if (mDc == null) {
            mItemList = new ArrayList<>();
        } else {
            mItemList = mDc.getReminderList();
            setupEventHandler();
        }
        ((SListView)findViewById(R.id.slv_rmds_list)).init(mItemList, ReminderItem.getLayoutResMap());
    }

    private void setupEventHandler() {
        final SListView slv = findViewById(R.id.slv_rmds_list);
        for (SListViewItem item : mItemList) {
            final ReminderItem ritem = (ReminderItem) item;
            // Restores the expanded state after a reload, because getReminderList yields new items
            // whose full flag is not kept.
            if (mOpenedClock >= 0 && ritem.clock == mOpenedClock)
                ritem.full = true;
            ritem.setEventHandler(new ReminderItem.EventHandler() {
                @Override
                public void onFlagsChanged(ReminderItem item, int newFlags) {
                    // The same clock is passed as old and new value, so only the flags change.
                    mDc.updateReminder(item.clock, item.clock, newFlags);
                }

                @Override
                public void onClockClick(ReminderItem item) {
                    addUpdateNewItem(item);
                }

                @Override
                public void onRemoveClick(ReminderItem item) {
                    askRemoveItem(item);
                }

                @Override
                public void onMoreLessClick(ReminderItem item, boolean wasOpened) {
                    // Tapping an open row collapses it; tapping a closed row first collapses any
                    // other open row, so only one is ever expanded.
                    if (wasOpened) {
                        closeAllItems(slv);
                    } else {
                        if (mOpenedClock >= 0)
                            closeAllItems(slv);
                        mOpenedClock = item.clock;
                        item.full = true;
                        slv.notifyDataChanged(item.position);
                    }
                }

                @Override
                public void onNewClick(ReminderItem item) {
                    // The tapped item is ignored and null is passed, which makes addUpdateNewItem
                    // add a reminder instead of editing one.
                    addUpdateNewItem(null);
                }
            });
        }
    }

    private void closeAllItems(SListView slv) {
        for (SListViewItem item : mItemList) {
            ReminderItem ritem = (ReminderItem) item;
            // Items with a negative clock are never collapsed here, and mOpenedClock is reset only
            // when an expanded row is actually found.
            if (ritem.clock >= 0 && ritem.full) {
                ritem.full = false;
                mOpenedClock = -1;
                slv.notifyDataChanged(ritem.position);
            }
        }
    }

    private void addUpdateNewItem(final ReminderItem item) {
        // Editing starts the picker at the item's time; adding starts it at the current time of
        // day.
        int lastClock = (item != null) ? item.clock : -1;
        if (lastClock < 0) {
            lastClock = SDateTime.getClock(SDateTime.getEpochTime());
        }
        // A clock of 870 opens the picker at 870 / 60 = 14 and 870 % 60 = 30, that is 14:30.
        STimePickerDlg.showDialog(this, lastClock / 60, lastClock % 60, new STimePickerDlg.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minite) {
                // Converts back to minutes, e.g. 14:30 gives 14 * 60 + 30 = 870.
                int newClock = hour * 60 + minite;
                if (item == null) {
                    mDc.addReminder(newClock);
                } else {
                    // The old clock identifies the reminder, and its current flags are kept.
                    mDc.updateReminder(item.clock, newClock, item.flags);
                }
                update();
            }
        });
    }

    private void askRemoveItem(final ReminderItem item) {
        SPromptWindow window = new SPromptWindow(this);
        window.setupButtons(
                getString(R.string.slib_ok), SPromptWindow.BUTTON_DIMMED,
                getString(R.string.slib_cancel), SPromptWindow.BUTTON_DIMMED
        );
        window.setOnWindowClosed(new SOnWindowClosed() {
            @Override
            public void onClosed(int action) {
                // Only the first (OK) button removes; cancel or any other close does nothing.
                if (action == SPromptWindow.ANSWER_BUTTON1) {
                    // Clears the expansion first so update does not try to reopen the deleted
                    // clock.
                    mOpenedClock = -1;
                    mDc.removeReminder(item.clock);
                    update();
                }
            }
        });
        window.open(SPromptWindow.TYPE_SIMPLE, getString(R.string.remove_reminder_question), null);
    }

    private static void log(String s) {
    }
}
