/*
 * Runs backups from the local Samba share into temporary storage and checks what is copied,
 * skipped and reported. Each test writes under a folder named with nanoTime, so runs do not
 * collide in the shared share. The first test prepares an earlier backup folder holding one
 * unchanged copy and one stale copy. It then checks that only new or changed files passing each
 * iteration's filters land in a new time folder, and that result.txt reports the counts. The other
 * tests cover a file removed between scan and copy, and how retry_on_error and min_before_retry
 * set the status after a failure.
 */
package fs.classes.jobs;

import static fs.classes.TestHost.SHARE;
import static fs.classes.TestHost.host;
import static fs.classes.TestHost.iteration;
import static fs.classes.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fs.classes.HostProps;
import fs.classes.Properties;
import fs.classes.Scanner;
import fs.classes.Storage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.junit.Test;

public class BackupJobTest {
    /**
     * The same modification time is written to source files and earlier copies, so only content
     * tells a.txt and b.txt apart from their copies.
     */
    private static final long TIME = 1600000000000L;

    @Test
    public void backupCopiesNewAndChangedFilesAndSkipsUnchanged() throws Exception {
        String dir = "job" + System.nanoTime();
        write(SHARE, dir + "/docs/a.txt", "same", TIME);
        write(SHARE, dir + "/docs/b.txt", "changed", TIME);
        write(SHARE, dir + "/docs/deep/c.txt", "new", TIME);
        write(SHARE, dir + "/docs/d.tmp", "dropped", TIME);
        write(SHARE, dir + "/docs/skip/deep/e.txt", "ignored", TIME);
        write(SHARE, dir + "/pics/x.jpg", "only", TIME);
        write(SHARE, dir + "/pics/y.png", "not only", TIME);
        // The first iteration drops .tmp files and the /skip/ subtree, and the second keeps only
        // jpg files.
        HostProps hostProps = host("host", iteration(dir + "/docs", null, ".tmp", "/skip/"),
                iteration(dir + "/pics", "jpg", null));
        File hostDir = new File(hostProps.storage_directory, "host");
        // The earlier backup folder uses the same yyyy.MM.dd HH-mm naming as a run: a.txt equals
        // the source, and b.txt holds older content.
        File earlier = write(hostDir, "2000.01.01 00-00/c$/" + dir + "/docs/a.txt", "same", TIME);
        write(hostDir, "2000.01.01 00-00/c$/" + dir + "/docs/b.txt", "old", TIME);

        BackupJob job = new BackupJob(hostProps, true);
        job.run();

        assertEquals(Job.JobStatus.DONE_SUCCESS, job.getJobStatus());
        // Leaving out the 2000 folder leaves only the time folder this run made.
        File[] timeDirs = hostDir.listFiles((d, name) -> !name.startsWith("2000"));
        assertEquals(1, timeDirs.length);
        File copy = new File(timeDirs[0], "c$/" + dir);
        assertFalse(new File(copy, "docs/a.txt").exists());
        assertEquals("changed", Files.readString(new File(copy, "docs/b.txt").toPath()));
        // The copy keeps the source modification time.
        assertEquals(TIME, new File(copy, "docs/b.txt").lastModified());
        assertTrue(new File(copy, "docs/deep/c.txt").exists());
        assertFalse(new File(copy, "docs/d.tmp").exists());
        assertFalse(new File(copy, "docs/skip").exists());
        assertTrue(new File(copy, "pics/x.jpg").exists());
        assertFalse(new File(copy, "pics/y.png").exists());
        String result = Files.readString(new File(timeDirs[0], "result.txt").toPath(), Charset.defaultCharset());
        // Four files are read (a, b, c and x), since d.tmp, e.txt and y.png are filtered out
        // first: b, c and x are copied, and a is skipped as unchanged.
        assertTrue(result, result.contains("Всего прочитанно файлов на удаленном хосте: 4\nИз них:\nСкопированно 3\nПропущенно 1\nПроизошло ошибок: 0"));
        // Each skipped file is listed together with the earlier copy it equals.
        assertTrue(result, result.contains("c$/" + dir + "/docs/a.txt -equals-: " + earlier.getAbsolutePath()));
    }

    @Test
    public void fileDeletedAfterTheScanIsAnErrorAndTheOthersAreCopied() throws Exception {
        String dir = "gone" + System.nanoTime();
        File gone = write(SHARE, dir + "/a.txt", "a", TIME);
        write(SHARE, dir + "/b.txt", "b", TIME);
        HostProps hostProps = host("host", iteration(dir, null, null));
        Scanner.ScanResult scanResult = new Scanner(Properties.getInstance().getMainProps(), hostProps).scan();
        // The file is deleted after the scan, so the copy step meets a file that was listed but is
        // gone.
        gone.delete();
        Thread.sleep(5100);    // past jcifs-ng's attribute cache, so the file is looked up again

        Storage.DoBackupResult result = new Storage(Properties.getInstance().getMainProps(), hostProps)
                .doBackup(scanResult.smbFiles);

        assertEquals(Set.of("c$/" + dir + "/a.txt"), result.error.keySet());
        assertEquals(Set.of("c$/" + dir + "/b.txt"), result.copied.keySet());
    }

    @Test
    public void failedBackupIsRetriedOnlyWhenTheHostAsksForIt() throws Exception {
        String dir = "retry" + System.nanoTime();
        write(SHARE, dir + "/a.txt", "a", TIME);

        // A min_before_retry of 5 should put the next attempt about five minutes ahead.
        BackupJob retried = failingJob(dir, true, 5);
        assertEquals(Job.JobStatus.DONE_ERROR_AND_MUST_RETRY, retried.getJobStatus());
        assertFalse(retried.isTimeToRetry());
        // timeForRetry is private, so reflection is used to read and move it.
        Field timeForRetry = Job.class.getDeclaredField("timeForRetry");
        timeForRetry.setAccessible(true);
        long ahead = ((Date) timeForRetry.get(retried)).getTime() - System.currentTimeMillis();
        // The window from 4 to 5 minutes allows for the time the run itself took.
        assertTrue(ahead > 4 * 60000 && ahead <= 5 * 60000);
        // Moving the retry time two minutes into the past makes the job due.
        timeForRetry.set(retried, new Date(System.currentTimeMillis() - 2 * 60000));
        assertTrue(retried.isTimeToRetry());

        // 1001 minutes is outside the range accepted for retries, so the failure is final.
        BackupJob outOfRange = failingJob(dir, true, 1001);
        assertEquals(Job.JobStatus.DONE_ERROR, outOfRange.getJobStatus());
        assertFalse(outOfRange.isTimeToRetry());

        // A null retry_on_error gives no retry.
        assertEquals(Job.JobStatus.DONE_ERROR, failingJob(dir, null, 5).getJobStatus());

        HostProps unwritable = host("host", iteration(dir, null, null));
        unwritable.retry_on_error = true;
        // The storage path points below a regular file, so its folders cannot be made; with retry
        // on, this also ends in DONE_ERROR_AND_MUST_RETRY.
        unwritable.storage_directory = write(new File(unwritable.storage_directory), "file", "", TIME) + "/storage";
        BackupJob storageNotMade = new BackupJob(unwritable, true);
        storageNotMade.run();
        assertEquals(Job.JobStatus.DONE_ERROR_AND_MUST_RETRY, storageNotMade.getJobStatus());
    }

    /**
     * Runs a backup whose time folder can't be made, as a regular file already stands there
     */
    private BackupJob failingJob(String dir, Boolean retryOnError, int minBeforeRetry) throws Exception {
        HostProps hostProps = host("host", iteration(dir, null, null));
        hostProps.retry_on_error = retryOnError;
        hostProps.min_before_retry = minBeforeRetry;
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH-mm");
        File hostDir = new File(hostProps.storage_directory, "host");
        // Regular files named after this minute and the next block the time folder even if the job
        // starts after the minute rolls over.
        write(hostDir, format.format(new Date()), "", TIME);
        write(hostDir, format.format(new Date(System.currentTimeMillis() + 60000)), "", TIME);
        BackupJob job = new BackupJob(hostProps, true);
        job.run();
        return job;
    }
}
