/*
 * Entry point: main creates a Solution, which loads the Properties singleton as it is constructed,
 * and init submits one Timer, given this instance, to a fixed pool of three threads.
 */
package fs;

import fs.classes.Properties;
import fs.classes.Timer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Solution {
    private static final Logger logger = LoggerFactory.getLogger(Solution.class);
    public static final int MAX_THREADS_WHEN_SAMBA_DIR_SCAN = 100;
    public final ExecutorService service = Executors.newFixedThreadPool(3);
    private final Properties properties = Properties.getInstance();

    public static void main(String[] args) {
        logger.trace("FileScaner Initialize");
        Solution solution = new Solution();
        solution.init();
    }

    public void init() {
        // submit returns at once, so init finishes while the Timer runs on a pool thread.
        service.submit(new Timer(this));
        System.out.println("FileScaner Initializing ended");
    }

    public Properties getProperties() {
        return properties;
    }
}
