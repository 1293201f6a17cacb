/*
 * Checks the statistics screen's weekly and monthly pages against records added through
 * DataController: totals, averages, achieved days, titles, arrow visibility, image sharing and
 * StatInfo's kilolitre format. Each test adds its records first, then builds the screen with
 * start(), which also waits for the pager set up after onCreate. text() reads a TextView of the
 * current screen.
 */
package com.pridator.drinkwaterreminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.utils.SDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StatActivityTest {
    private DataController mDc;
    private int mToday;
    private StatActivity mActivity;

    @Before
    public void setUp() {
        mDc = DataController.getInstance(RuntimeEnvironment.getApplication());
        mToday = SDateTime.getDepoch(0);
    }

    @Test
    public void weeklyChartTotalAverageAndAchievedDays() {
        int dayBegin = SDateTime.getDayBeginEpoch(mToday);
        // Both records fall on today. 6000 + 6345 = 12345 ml shows as 12.3 litres, averages over
        // seven days to 1763 ml, and makes one day above its 2000 goal.
        mDc.addRecord(dayBegin + 60, 0, 6000, 2000);
        mDc.addRecord(dayBegin + 120, 1, 6345, 2000);
        // Eight days back lies outside this week.
        mDc.addRecord(dayBegin - 8 * 86400, 1, 900, 2000);
        start();

        assertEquals("12.3" + mActivity.getString(R.string.unit_litre), text(R.id.tv_swk_total));
        assertEquals((12345 / 7) + mActivity.getString(R.string.unit_ml), text(R.id.tv_swk_avg));
        assertEquals("1" + mActivity.getString(R.string.slib_unit_day), text(R.id.tv_swk_acc));
        assertEquals("1" + mActivity.getString(R.string.slib_unit_day), text(R.id.tv_stat_cur_combo));
        // Prev shows because of the older record; next hides on the current week.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.sib_swk_prev).getVisibility());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.sib_swk_next).getVisibility());
    }

    @Test
    public void nextReachesAWeekOrMonthStartingOnTheLastDayWithData() {
        int weekStart = mToday - SDateTime.getDepochWeekday(mToday);
        // The only record is one minute into the first day of next week, so the next arrow must
        // reach a week with data even though it lies ahead.
        mDc.addRecord(SDateTime.getDayBeginEpoch(weekStart + 7) + 60, 0, 700, 2000);
        start();
        mActivity.findViewById(R.id.sib_swk_next).performClick();
        assertEquals("700" + mActivity.getString(R.string.unit_ml), text(R.id.tv_swk_total));

        mDc.removeAllRecords();
        Calendar c = Calendar.getInstance();
        // Calendar is lenient, so December plus one rolls into January of the next year. The time
        // is one minute past midnight on the first of next month.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 1, 0, 1, 0);
        mDc.addRecord((int) (c.getTimeInMillis() / 1000), 0, 800, 2000);
        // A fresh screen, so the month page loads after the records were cleared and replaced.
        start();
        mActivity.findViewById(R.id.sib_smt_next).performClick();
        assertEquals("800" + mActivity.getString(R.string.unit_ml), text(R.id.tv_smt_total));
    }

    @Test
    public void weekTitlesCountWithinTheShownWeeksYear() {
        Calendar c = Calendar.getInstance();
        // Mid-June of last year, far enough back that many prev clicks are needed.
        c.set(c.get(Calendar.YEAR) - 1, Calendar.JUNE, 15, 12, 0, 0);
        int epoch = (int) (c.getTimeInMillis() / 1000);
        mDc.addRecord(epoch, 0, 500, 2000);
        start();

        int target = SDateTime.getDepoch(epoch);
        int weekStart = target - SDateTime.getDepochWeekday(target);
        int thisWeekStart = mToday - SDateTime.getDepochWeekday(mToday);
        // Both values are week starts, so their difference is a whole number of weeks.
        for (int i = 0; i < (thisWeekStart - weekStart) / 7; i++)
            mActivity.findViewById(R.id.sib_swk_prev).performClick();

        // Weeks start on the weekday of weekStart, and week 1 holds 1 January.
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(SDateTime.getDayBeginEpoch(weekStart) * 1000L);
        c.setFirstDayOfWeek(first.get(Calendar.DAY_OF_WEEK));
        c.setMinimalDaysInFirstWeek(1);
        // The week-number string has an X placeholder that takes the number.
        String weekNo = mActivity.getString(R.string.slib_week_no).replace("X", "" + c.get(Calendar.WEEK_OF_YEAR));
        assertEquals(c.get(Calendar.YEAR) + " " + weekNo, text(R.id.tv_swk_title));
        assertEquals("500" + mActivity.getString(R.string.unit_ml), text(R.id.tv_swk_total));
        // The shown week holds the oldest record, so prev hides.
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.sib_swk_prev).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theShareButtonSharesTheStatisticsAsAnImage() {
        // The share path writes the image to external storage, so the permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The image is expected at media row 1; the bytes written there are captured for decoding.
        shadowOf(mActivity.getContentResolver()).registerOutputStream(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), image);

        mActivity.findViewById(R.id.sib_stat_share).performClick();

        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(mActivity.getString(R.string.share_image_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Bitmap shared = BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size());
        View body = mActivity.findViewById(R.id.lay_stat_body);
        // The statistics body with room for the watermark below it.
        assertEquals(body.getWidth(), shared.getWidth());
        // For a body of 1080 by 1500 px, the image is 1080 by 1600.
        assertEquals(body.getHeight() + 100, shared.getHeight());
    }

    @Test
    public void kilolitreTotalsKeepTwoDecimals() {
        String kl = RuntimeEnvironment.getApplication().getString(R.string.unit_kl);
        // 1050000 ml is 1.05 kl. 2345678 ml shows as 2.34, not 2.35, so digits past the second are
        // cut rather than rounded.
        assertEquals("1.05" + kl, StatInfo.getCapacityString(RuntimeEnvironment.getApplication(), 1050000));
        assertEquals("2.34" + kl, StatInfo.getCapacityString(RuntimeEnvironment.getApplication(), 2345678));
    }

    private void start() {
        mActivity = Robolectric.setupActivity(StatActivity.class);
        // The pager is set up 10 ms after onCreate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }
}
