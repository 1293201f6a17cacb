/*
 * Runs an app-supplied EventHandler each time the system starts a periodic job. schedule stores
 * the handler in a static field and registers the job, and the service callbacks forward to
 * whatever handler is stored at that moment.
 */
package com.velsadex.slib.android;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * A periodic job run by the system's JobScheduler. Subclasses name the job and add nothing else;
 * the work is the EventHandler given to schedule.
 */
public abstract class SJobServiceBase extends JobService {

    public interface EventHandler {
        void onStart(Context context);

        void onStop();
    }

    // Static, because the system makes the service instance. It is null when the process was
    // restarted and the job runs before schedule is called again.
    private static EventHandler sEventHandler;

    // The shortest period the system allows (JobInfo.getMinPeriodMillis, API 24+).
    private static final long PERIOD_MILLIS = 15 * 60 * 1000L;

    /**
     * Schedules (or reschedules) job jobId to run cls periodically, as often as the system allows.
     * Returns true when scheduled.
     */
    protected static boolean schedule(Context context, int jobId, Class<? extends SJobServiceBase> cls,
                                      EventHandler handler) {
        // Stored before the scheduler lookup, so the handler is set even when scheduling fails. A
        // later schedule call replaces it for every job of every subclass.
        sEventHandler = handler;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return false;
        // Scheduling with an id that is already in use replaces that job, so repeated calls do not
        // add jobs.
        JobInfo info = new JobInfo.Builder(jobId, new ComponentName(context, cls))
                .setPeriodic(PERIOD_MILLIS)
                .build();
        return scheduler.schedule(info) == JobScheduler.RESULT_SUCCESS;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        EventHandler handler = sEventHandler;
        if (handler != null) handler.onStart(this);
        // The work is done here, so the job is finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        EventHandler handler = sEventHandler;
        if (handler != null) handler.onStop();
        // False asks the system not to retry this run; the periodic schedule goes on.
        return false;
    }
}
