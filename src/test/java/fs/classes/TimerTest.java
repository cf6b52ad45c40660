/*
 * Tests the schedule check on host properties, the Timer thread that queues backups, and loading
 * of the shipped configuration. isTime is given fixed dates to show that it matches a single
 * minute, that days of month and days of week narrow the match when set, and that an empty or
 * malformed time never matches. The timer test runs a real Timer against the local share, waits
 * for the host's backup to finish, then checks that exactly one job was queued. The properties
 * test compares the singleton with the XML host files on disk.
 */
package fs.classes;

import static fs.classes.TestHost.host;
import static fs.classes.TestHost.iteration;
import static fs.classes.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fs.Solution;
import fs.classes.jobs.BackupJob;
import fs.classes.jobs.Job;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class TimerTest {
    @Test
    public void isTimeMatchesTheMinuteAndTheDays() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 2026-12-13 is a Sunday
        Date sunday = format.parse("2026-12-13 10:30:59");
        HostProps hostProps = new HostProps();
        hostProps.time = "10:30";
        // 10:30:59 still falls in the 10:30 minute while 10:31:00 does not, so only hour and
        // minute are compared.
        assertTrue(hostProps.isTime(sunday));
        assertFalse(hostProps.isTime(format.parse("2026-12-13 10:31:00")));
        assertFalse(hostProps.isTime(format.parse("2026-12-13 11:30:00")));

        hostProps.days_of_month = List.of(13);
        hostProps.days_of_week = List.of(0);
        // The Sunday date matches day-of-week 0, so 0 stands for Sunday here.
        assertTrue(hostProps.isTime(sunday));
        // Nov 13 2026 is 30 days before Dec 13, and 30 mod 7 = 2, so it is a Friday: the day of
        // month matches but the weekday fails.
        assertFalse(hostProps.isTime(format.parse("2026-11-13 10:30:00")));
        hostProps.days_of_month = List.of(14);
        // Both lists must match, so the right weekday with day 14 fails.
        assertFalse(hostProps.isTime(sunday));

        hostProps.days_of_month = null;
        hostProps.days_of_week = null;
        hostProps.time = "";
        assertFalse(hostProps.isTime(sunday));
        hostProps.time = "10-30";
        assertFalse(hostProps.isTime(sunday));
    }

    @Test
    public void timerQueuesOneBackupJobForAHostWhoseMinuteIsNow() throws Exception {
        String dir = "timer" + System.nanoTime();
        write(TestHost.SHARE, dir + "/a.txt", "a", 1600000000000L);
        HostProps hostProps = host("timer", iteration(dir, null, null));
        // Holding the second at 50 or below leaves about ten seconds of the current minute, so the
        // timer sees the configured minute before it passes.
        while (LocalTime.now().getSecond() > 50)
            Thread.sleep(1000);
        hostProps.time = new SimpleDateFormat("HH:mm").format(new Date());
        Solution solution = new Solution();
        // The host goes into the shared properties set, and finally removes it so the count in the
        // properties test stays equal to the number of XML files.
        solution.getProperties().getHostPropsSet().add(hostProps);
        Thread timer = new Thread(new Timer(solution));
        try {
            timer.start();
            long end = System.currentTimeMillis() + 20000;
            // Polls for up to 20 seconds until a job was activated today and none for this host is
            // still incomplete.
            while (System.currentTimeMillis() < end && (!BackupJob.isTodayActivatingBackupJobExist(hostProps)
                    || BackupJob.isNotCompleteBackupJobExist(hostProps)))
                Thread.sleep(100);
            // The extra wait gives the timer more ticks within the same minute, so a duplicate job
            // would show up in the count below.
            Thread.sleep(2500);

            // Job.jobs is a shared static list, so jobs are matched by identity of this host
            // object.
            List<Job> queued = Job.jobs.stream().filter(job -> job instanceof BackupJob
                    && ((BackupJob) job).hostProps == hostProps).collect(Collectors.toList());
            assertEquals(1, queued.size());
            assertEquals(Job.JobStatus.DONE_SUCCESS, queued.get(0).getJobStatus());
            // The output lands under the storage directory in the folder named by hostdirectory.
            assertTrue(new File(hostProps.storage_directory, "timer").list().length > 0);
        } finally {
            timer.interrupt();
            solution.service.shutdownNow();
            solution.getProperties().getHostPropsSet().remove(hostProps);
        }
    }

    @Test
    public void propertiesReadTheShippedMainPropsAndEveryHostFile() {
        Properties properties = Properties.getInstance();
        assertEquals("backup", properties.getMainProps().user);
        assertEquals("storage", properties.getMainProps().storage_directory);
        String[] hostFiles = new File("src/main/java/fs/config/hosts").list((dir, name) -> name.endsWith(".xml"));
        assertEquals(hostFiles.length, properties.getHostPropsSet().size());
        HostProps local = properties.getHostPropsSet().stream()
                .filter(hostProps -> "local".equals(hostProps.hostdirectory)).findFirst().get();
        assertEquals("localhost:4445", local.hostname);
        assertEquals("c", local.disks.get(0).name);
        assertEquals("/Temp", local.disks.get(0).iterations.get(0).ignoreChilds.get(0));
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6), local.days_of_week);
    }
}
