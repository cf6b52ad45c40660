/*
 * Tests the Samba scanner against the local share. A scan with a wrong password must report only
 * the share root URL as an error and return no files. The thread gate must block its caller while
 * the live thread count is above MAX_THREADS_WHEN_SAMBA_DIR_SCAN, and return once those threads
 * end.
 */
package fs.classes;

import static fs.classes.TestHost.host;
import static fs.classes.TestHost.iteration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fs.Solution;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ScannerTest {
    @Test
    public void wrongPasswordListsTheShareUrlAsErrorAndNoFiles() throws Exception {
        HostProps hostProps = host("wrong", iteration("/", null, null));
        hostProps.password = "wrong";

        Scanner.ScanResult result = new Scanner(Properties.getInstance().getMainProps(), hostProps).scan();

        // The expected URL is built from hostname localhost:4445, disk c as share c$, and
        // iteration target /.
        assertEquals(List.of("smb://localhost:4445/c$/"), result.errorFiles);
        assertTrue(result.smbFiles.isEmpty());
    }

    @Test
    public void waitsWhileTooManyThreadsAreAlive() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        List<Thread> threads = new ArrayList<>();
        // Filler threads are started until Thread.activeCount passes the limit, and each blocks on
        // the latch so it stays alive.
        while (Thread.activeCount() <= Solution.MAX_THREADS_WHEN_SAMBA_DIR_SCAN) {
            Thread thread = new Thread(() -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
            thread.start();
            threads.add(thread);
        }
        Thread waiting = new Thread(Scanner::checkMaxOfThreadsAndWait);
        waiting.start();
        waiting.join(500);
        // After half a second a gate that did not block would long have returned.
        assertTrue(waiting.isAlive());

        // Opening the latch lets every filler thread end, so the count falls back under the limit
        // and the gate should let go.
        release.countDown();
        for (Thread thread : threads)
            thread.join();
        waiting.join(5000);
        assertFalse(waiting.isAlive());
    }
}
