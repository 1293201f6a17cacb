/*
 * Drives two of the library's dialogs on a bare SActivityBase host under Robolectric. For
 * SOptionMenu it checks the title and row count, and that tapping a row reports its index and the
 * item's string id and closes the dialog. For SDatePicker it checks the opening date and that the
 * positive button reports the picked date. It also checks that a start date below the minimum
 * opens on the minimum. The main looper is idled after every show and click so the work those
 * calls trigger runs before the assertions.
 */
package com.velsadex.slib.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    public static class Host extends SActivityBase {
    }

    @Test
    public void optionMenuReportsThePickedRowAndCloses() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // One-element slots let the anonymous listener hand results back; -1 means it was never
        // called.
        final int[] picked = {-1, -1};
        SOptionMenu.showDialog(host, "Share to",
                Arrays.asList(new SOptionMenu.Item(android.R.string.ok), new SOptionMenu.Item(android.R.string.cancel)),
                0, new SOptionMenu.OnEventListener() {
                    @Override
                    public void onClick(int index, int id) {
                        picked[0] = index;
                        picked[1] = id;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Share to", ((TextView) dialog.findViewById(R.id.slib_dlg_om_tv_title)).getText().toString());
        RecyclerView list = dialog.findViewById(R.id.slib_dlg_om_slv_list);
        assertEquals(2, list.getAdapter().getItemCount());

        // A RecyclerView creates its row views only after measure and layout; without these two
        // calls getChildAt(1) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1000);
        TextView second = list.getChildAt(1).findViewById(R.id.slib_iv_item_title);
        assertEquals(host.getString(android.R.string.cancel), second.getText().toString());
        // The click goes to the row's option view, not to its title text.
        list.getChildAt(1).findViewById(R.id.slib_item_option).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, picked[0]);
        // The id reported is the string resource the Item was built with.
        assertEquals(android.R.string.cancel, picked[1]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void datePickerStartsAtTheDateWithinItsBoundsAndReturnsThePick() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        final int[] got = new int[3];
        SDatePicker.OnDateSetListener listener = new SDatePicker.OnDateSetListener() {
            @Override
            public void onDateSet(int year, int month, int day) {
                got[0] = year;
                got[1] = month;
                got[2] = day;
            }
        };

        // Dates are yyyy-MM-dd strings, in the order start, minimum, maximum.
        SDatePicker.showDialog(host, "2024-02-10", "2024-01-01", "2024-12-31", listener);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        assertEquals(2024, picker.getYear());
        // DatePicker months count from zero, so February is 1.
        assertEquals(1, picker.getMonth());
        assertEquals(10, picker.getDayOfMonth());

        picker.updateDate(2024, 5, 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2024, got[0]);
        // The listener gets the picker's zero-based month unchanged: 5 set, 5 reported.
        assertEquals(5, got[1]);
        assertEquals(30, got[2]);

        // a start date before the minimum opens on the minimum
        SDatePicker.showDialog(host, "2020-05-05", "2024-01-01", "", listener);
        shadowOf(Looper.getMainLooper()).idle();
        picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(2024, picker.getYear());
        // 2020-05-05 is before the 2024-01-01 minimum, so the picker opens on 1 January (month 0).
        assertEquals(0, picker.getMonth());
        assertEquals(1, picker.getDayOfMonth());
    }
}
