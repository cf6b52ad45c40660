/*
 * Runs one backup for one host: it scans the remote host, passes the scanned files to storage for
 * copying, records the outcome as the job status, and writes a summary text file into the backup's
 * time-stamped directory. Each instance adds itself to the shared jobs queue from Job when it is
 * built. The two static checks search that queue by host object, to tell whether a host already
 * has a pending job or one activated today. When the scan gives null or storage throws, the host's
 * retry_on_error flag chooses between a plain error status and a retry scheduled min_before_retry
 * minutes ahead, which defaults to 60.
 */
package fs.classes.jobs;

import fs.classes.HostProps;
import fs.classes.Properties;
import fs.classes.Scanner;
import fs.classes.Storage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupJob extends Job
{
    private static final Logger logger = LoggerFactory.getLogger(BackupJob.class);

    /**
     * Main settings are read through this shared instance when run executes, so the scanner and
     * the storage get the same main props.
     */
    private Properties properties = Properties.getInstance();

    public HostProps hostProps;

    /**
     * @param hostProps - хост для которого делаем бэкап
     */
    public BackupJob(HostProps hostProps, boolean isInQueue)
    {
        logger.debug("Created BackupJob for {}", hostProps);
        this.hostProps = hostProps;
        // Without this the status stays NONE, which isNotCompleteBackupJobExist does not count as
        // pending.
        if (isInQueue) setJobStatus(JobStatus.IN_QUEUE);
        // Registration happens in the constructor and this class never removes the job, so the
        // static checks below also see finished jobs.
        jobs.add(this);
    }

    @Override
    public void run()
    {
        logger.info("JobStatus.RUNNING for BackupJob for {}", hostProps);
        setJobStatus(JobStatus.RUNNING);
        // A null result stands for a failed scan; a non-null result carries errorFiles, which the
        // report later adds to the copy errors.
        Scanner.ScanResult scanResult = new Scanner(properties.getMainProps(), hostProps).scan();
        if (scanResult == null)
        {
            logger.warn("BackupJob returned NULL for {}", hostProps.hostdirectory);
            if (hostProps.retry_on_error != null && hostProps.retry_on_error)
            {
                setJobStatus(JobStatus.DONE_ERROR_AND_MUST_RETRY);
                // doRetryAfterMins accepts only 1 to 1000 minutes. A value such as 5000 makes it
                // replace the status set on the previous line with DONE_ERROR and clear the retry
                // time.
                int min_before_retry = (hostProps.min_before_retry == null) ? 60 : hostProps.min_before_retry;
                doRetryAfterMins(min_before_retry);
                logger.info("JobStatus.DONE_ERROR_AND_MUST_RETRY after {} min, for BackupJob for {}", min_before_retry, hostProps);
            }
            else
            {
                setJobStatus(JobStatus.DONE_ERROR);
                logger.info("JobStatus.DONE_ERROR, for BackupJob for {}", hostProps);
            }
            // Returning here skips storage and the report, because there are no scanned files to
            // copy.
            return;
        }
        Storage storage = new Storage(properties.getMainProps(), hostProps);
        // This stays null when doBackup throws, and that is what stops the report below from being
        // written.
        Storage.DoBackupResult backupResult = null;
        try
        {
            backupResult = storage.doBackup(scanResult.smbFiles);
            // DONE_SUCCESS is reached only after doBackup returns without throwing.
            setJobStatus(JobStatus.DONE_SUCCESS);
            logger.info("JobStatus.DONE_SUCCESS, for BackupJob for {}", hostProps);
        }
        catch (Exception e)
        {
            logger.error("BackupJob error for {}", hostProps.hostdirectory);
            if (hostProps.retry_on_error != null && hostProps.retry_on_error)
            {
                setJobStatus(JobStatus.DONE_ERROR_AND_MUST_RETRY);
                int min_before_retry = (hostProps.min_before_retry == null) ? 60 : hostProps.min_before_retry;
                doRetryAfterMins(min_before_retry);
                logger.info("JobStatus.DONE_ERROR_AND_MUST_RETRY after {} min, for BackupJob for {}", min_before_retry, hostProps);
            }
            else
            {
                setJobStatus(JobStatus.DONE_ERROR);
                logger.info("JobStatus.DONE_ERROR, for BackupJob for {}", hostProps);
            }
        }
        if (backupResult != null)
        {
            // Passing false truncates any existing result.txt in that directory instead of
            // appending to it.
            try (FileWriter writer = new FileWriter(backupResult.hostCurrentTimeDir + File.separator + "result.txt", false))
            {
                writer.write("Бакап выполнялся с\n");
                writer.write(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(backupResult.start));
                writer.write("\nпо\n");
                writer.write(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(backupResult.finish));
                writer.write("\nВсего прочитанно файлов на удаленном хосте: " + backupResult.smbFilesForBackup.size());
                writer.write("\nИз них:");
                writer.write("\nСкопированно " + backupResult.copied.size());
                writer.write("\nПропущенно " + backupResult.skipped.size());
                // The total adds files that failed during the scan to files that failed during the
                // copy.
                writer.write("\nПроизошло ошибок: " + (backupResult.error.size() + scanResult.errorFiles.size()));
                writer.write("\n---------------------------------------------------------");
                // The error section lists scan failures first, then copy failures by their remote
                // file.
                if (backupResult.error.size() + scanResult.errorFiles.size() > 0)
                {
                    writer.write("\nФайлы с ошибками:");
                    for (String s : scanResult.errorFiles)
                    {
                        writer.write("\n" + s);
                    }
                    for (Map.Entry<String, Storage.CopyToStorageResult> entry : backupResult.error.entrySet())
                    {
                        writer.write("\n" + entry.getValue().remoteFile);
                    }
                    writer.write("\n---------------------------------------------------------");
                }
                if (backupResult.skipped.size() > 0)
                {
                    writer.write("\nПропущенные файлы и ссылки на них в предыдущих бакапах:");
                    for (Map.Entry<String, Storage.CopyToStorageResult> entry : backupResult.skipped.entrySet())
                    {
                        // Each skipped entry pairs its map key with the absolute path of the
                        // matching local file.
                        writer.write("\n" + entry.getKey() + " -equals-: " + entry.getValue().localFile.getAbsolutePath());
                    }
                    writer.write("\n---------------------------------------------------------");
                }
                if (backupResult.copied.size() > 0)
                {
                    writer.write("\nСкопированные:");
                    for (Map.Entry<String, Storage.CopyToStorageResult> entry : backupResult.copied.entrySet())
                    {
                        writer.write("\n" + entry.getKey());
                    }
                    writer.write("\n---------------------------------------------------------");
                }
                writer.write("\nEnd.");
                writer.flush();
            }
            catch (IOException e)
            {
                // A failed report write is only logged, and the job status set earlier is kept,
                // for example DONE_SUCCESS.
                logger.error("Cannot create result.txt file in dir: {}. {}", backupResult.hostCurrentTimeDir, e.getMessage());
            }
        }
    }

    /**
     * Есть ща задача для этого хоста, которая еще не завершена (ожидает, выполняется или ждет ретрая)
     */
    public static synchronized boolean isNotCompleteBackupJobExist(HostProps hostProps)
    {
        // An AtomicBoolean is used because the lambda cannot assign a local variable. The queue's
        // forEach does not block concurrent additions.
        AtomicBoolean toReturn = new AtomicBoolean(false);
        jobs.forEach(job ->
        {
            // Hosts match by reference (==), so only the same HostProps object counts, not an
            // equal copy.
            if (job instanceof BackupJob)
                if (((BackupJob) job).hostProps == hostProps)
                    if (job.getJobStatus() == JobStatus.IN_QUEUE ||
                            job.getJobStatus() == JobStatus.RUNNING ||
                            job.getJobStatus() == JobStatus.DONE_ERROR_AND_MUST_RETRY)
                        toReturn.set(true);
        });
        return toReturn.get();
    }

    /**
     * Есть задача для этого хоста акивированная в этот день
     */
    public static synchronized boolean isTodayActivatingBackupJobExist(HostProps hostProps)
    {
        AtomicBoolean toReturn = new AtomicBoolean(false);
        jobs.forEach(job ->
        {
            // Days are compared by formatting both dates as yyyy.MM.dd in the default time zone. A
            // job in any status counts, including finished ones.
            if (job instanceof BackupJob)
                if (((BackupJob) job).hostProps == hostProps)
                    if (new SimpleDateFormat("yyyy.MM.dd").format(job.activation).equals(new SimpleDateFormat("yyyy.MM.dd").format(new Date())))
                        toReturn.set(true);
        });
        return toReturn.get();
    }
}
