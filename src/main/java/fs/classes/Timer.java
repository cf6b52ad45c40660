/*
 * Once a second, for each configured host whose schedule matches the current time, submits a new
 * BackupJob to the solution's executor unless one was already activated today or an unfinished one
 * exists; then requeues failed jobs whose retry time has come. Runs until its thread is
 * interrupted during the sleep.
 */
package fs.classes;

import fs.Solution;
import fs.classes.jobs.BackupJob;
import fs.classes.jobs.Job;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Timer implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(Timer.class);

    private Solution solution;
    /**
     * Set only by the InterruptedException handler; the current pass still finishes and the loop
     * exits at the next check.
     */
    private boolean interrupted;

    public Timer(Solution solution) {
        this.solution = solution;
    }

    @Override
    public void run() {
        logger.info("Start timer");
        while (true) {
            if (interrupted) break;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                interrupted = true;
            }

            for (HostProps hostProps : solution.getProperties().getHostPropsSet()) {
                if (hostProps.isTime(new Date())) {
                    // A job activated today blocks a second one for the whole day even while
                    // isTime stays true on later ticks.
                    if (!BackupJob.isTodayActivatingBackupJobExist(hostProps)) {
                        logger.info("Host is time for backup. {}", hostProps);
                        if (!BackupJob.isNotCompleteBackupJobExist(hostProps)) {
                            logger.info("Job for {} added to queue", hostProps.hostdirectory);
                            solution.service.submit(new BackupJob(hostProps, true));
                        } else {
                            logger.info("Cannot add job for {} because not complete job exist!", hostProps.hostdirectory);
                        }
                    }
                }
            }
            // повторно ставим в очередь задачи, завершившиеся с ошибкой, когда пришло время перезапуска
            Job.jobs.forEach(job -> {
                if (job.getJobStatus() == Job.JobStatus.DONE_ERROR_AND_MUST_RETRY && job.isTimeToRetry()) {
                    // Moving the job to IN_QUEUE before submitting keeps the next tick from
                    // requeueing it while it waits.
                    job.setJobStatus(Job.JobStatus.IN_QUEUE);
                    solution.service.submit(job);
                    logger.info("Job with status DONE_ERROR_AND_MUST_RETRY  added to queue again");
                }
            });
        }
    }

}
