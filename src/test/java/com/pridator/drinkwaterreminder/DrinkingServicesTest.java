/*
 * Covers two background paths: the main screen scheduling a job whose service posts a reminder
 * notification, and ServiceActivity handing straight off to MainService. Each test loads Configs
 * from the test application before it builds any component.
 */
package com.pridator.drinkwaterreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velsadex.slib.utils.SDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The job MainActivity schedules, and the trampoline that starts MainService.
 */
@RunWith(RobolectricTestRunner.class)
public class DrinkingServicesTest {

    @Test
    public void theJobFromTheMainScreenChecksRemindersWhileTheServiceIsNotRunning() {
        Application app = RuntimeEnvironment.getApplication();
        Configs.load(app);
        Robolectric.buildActivity(MainActivity.class).create();
        // Creating the activity alone must leave a job pending under id 30000 with the scheduler,
        // and that job must name NotifyJobService.
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(30000);
        assertEquals(NotifyJobService.class.getName(), job.getService().getClassName());

        // The reminder is set at the current minute of the day, so the job started next has one
        // due at once.
        DataController.getInstance(app).addReminder(SDateTime.getClock(SDateTime.getEpochTime()));
        // onStartJob is called directly with null parameters, not through the scheduler. The first
        // posted notification must then carry the default phrase as its text.
        Robolectric.buildService(NotifyJobService.class).create().get().onStartJob(null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.def_notify_phrase),
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void theTrampolineStartsTheServiceAndFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        Configs.load(app);
        // With the notification window off before the activity starts, the test expects only a
        // started MainService and a finishing activity.
        Configs.setNotificationWindowOn(false);
        ActivityController<ServiceActivity> controller = Robolectric.buildActivity(ServiceActivity.class).setup();
        // Idling the main looper runs anything the activity posted before the started-service
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
