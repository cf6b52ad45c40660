/*
 * Base class for runnable jobs. It holds a static concurrent queue shared by all jobs, plus a
 * status, a creation time and an optional retry time for each job. Status and retry time are
 * volatile and also guarded by the instance lock. doRetryAfterMins sets the retry time that
 * isTimeToRetry later compares with the current clock.
 */
package fs.classes.jobs;

import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class Job implements Runnable
{
    /**
     * One queue is shared by every subclass. Subclasses add their own instances, as BackupJob does
     * in its constructor.
     */
    public static ConcurrentLinkedQueue<Job> jobs = new ConcurrentLinkedQueue<>();

    private volatile JobStatus jobStatus = JobStatus.NONE;

    private volatile Date timeForRetry;

    /**
     * This is set when the object is constructed and is used for the per-day check in BackupJob.
     */
    public final Date activation = new Date();

    @Override
    public abstract void run();

    public synchronized JobStatus getJobStatus()
    {
        return jobStatus;
    }

    public synchronized void setJobStatus(JobStatus jobStatus)
    {
        this.jobStatus = jobStatus;
    }

    public synchronized void doRetryAfterMins(int minutes)
    {
        // For 60 minutes the retry time is now plus 3,600,000 ms. The upper limit of 1000 keeps
        // minutes * 60 * 1000 within int range. Outside the range the retry time is cleared and
        // the status becomes DONE_ERROR, so isTimeToRetry returns false.
        if (minutes >= 1 && minutes <= 1000)
            this.timeForRetry = new Date(new Date().getTime() + (minutes * 60 * 1000));
        else
        {
            this.timeForRetry = null;
            this.jobStatus = JobStatus.DONE_ERROR;
        }
    }

    public synchronized boolean isTimeToRetry()
    {
        try
        {
            // True once the retry time is reached. A null retry time ends in the catch and yields
            // false.
            return !new Date().before(this.timeForRetry);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public enum JobStatus
    {
        NONE,

        IN_QUEUE,

        RUNNING,

        DONE_SUCCESS,

        DONE_ERROR,

        DONE_ERROR_AND_MUST_RETRY

    }
}
