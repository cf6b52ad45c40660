package fs.classes;

import fs.Solution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.Credentials;
import jcifs.config.BaseConfiguration;
import jcifs.context.BaseContext;
import jcifs.context.CIFSContextCredentialWrapper;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scanner {
    /**
     * smbFiles is filled once all iterations have run; errorFiles gathers the URLs and paths that
     * failed along the way.
     */
    public static class ScanResult {
        public List<SmbFile> smbFiles;
        public List<String> errorFiles = new ArrayList<>();
    }

    private static final Logger logger = LoggerFactory.getLogger(Scanner.class);

    /**
     * Counts every entry offered to the listing filter, across all scans by this instance, and
     * drives a progress log line every 1000 entries.
     */
    final AtomicInteger statistic_file_scanned = new AtomicInteger(0);

    MainProps mainProps;
    HostProps hostProps;

    public Scanner(MainProps mainProps, HostProps hostProps) {
        this.mainProps = mainProps;
        this.hostProps = hostProps;
    }

    /**
     * Scan and get all files from Shared Folder for HostProps
     */
    public ScanResult scan() {
        logger.info("scan start. Hostname: {}. {}", hostProps.hostname, hostProps);

        ScanResult scanResult = new ScanResult();

        // Each credential falls back on its own, so a host may override only the user, for
        // example.
        String domain = hostProps.domain != null ? hostProps.domain : mainProps.domain;
        String user = hostProps.user != null ? hostProps.user : mainProps.user;
        String password = hostProps.password != null ? hostProps.password : mainProps.password;
        String hostname = hostProps.hostname;

        BaseConfiguration configuration = null;

        try {
            configuration = new BaseConfiguration(true);
        } catch (CIFSException e) {
            logger.error("Cannot create Samba Configuration {}", e.getMessage());
            // Returns null instead of a ScanResult when the jcifs configuration cannot be built,
            // so callers must handle both.
            return null;
        }
        Credentials creds = new NtlmPasswordAuthenticator(domain, user, password);
        CIFSContextCredentialWrapper wrapper = new CIFSContextCredentialWrapper(new BaseContext(configuration), creds);

        // collect files of every disk iteration
        List<SmbFile> files = new LinkedList<>();
        if (hostProps != null && hostProps.disks != null) {
            for (Disk disk : hostProps.disks) {
                if (disk.iterations != null) {
                    for (Iteration iteration : disk.iterations) {
                        String url = hostname + "/" + disk.name + "$/" + iteration.target + "/";
                        url = cleanSmbUrl(url);
                        try {
                            // The same cleaned URL is passed as both startTarget and path, so
                            // ignore rules resolve against the iteration root.
                            files.addAll(getFilesFromDir(url, url, wrapper, iteration, scanResult));
                        } catch (Exception e) {
                            // Reached when a connection failure is rethrown from the walk: that
                            // iteration's files are dropped and its URL is recorded, but the next
                            // iteration still runs.
                            logger.error("getFilesFromDir Exception {}", e.getMessage());
                            scanResult.errorFiles.add(url);
                        }
                    }
                }
            }
        }

        if (files.size() > 0)
            logger.info("scan ended. Hostname: {}. Files count={}. {}", hostProps.hostname, files.size(), hostProps);
        else
            logger.warn("scan ended. Hostname: {}. Files count=0 !!!. {}", hostProps.hostname, hostProps);

        scanResult.smbFiles = files;

        return scanResult;
    }

    /**
     * Recursive scan directories
     */
    private List<SmbFile> getFilesFromDir(String startTarget, String path, CIFSContext cifsContext, Iteration iteration, ScanResult scanResult) throws Exception {
        try {

            // Throttles before opening the remote entry; the same wait is repeated in the filter
            // and in the loop below.
            checkMaxOfThreadsAndWait();
            SmbFile baseDir = new SmbFile(path, cifsContext);

            // If it is not a directory return single file
            if (!baseDir.isDirectory()) {
                // A target that names a file still carries the '/' appended in scan, so the last
                // character is dropped to address the file itself.
                if (baseDir.toString().endsWith("/"))
                    baseDir = new SmbFile(path.replaceAll(".$", ""), cifsContext);
                return new LinkedList<>(Arrays.asList(baseDir));
            }

            // Get files by filter
            SmbFile[] files = baseDir.listFiles(smbFile -> {
                int scannedCount = statistic_file_scanned.incrementAndGet();
                if (scannedCount % 1000 == 0)
                    logger.info("{} - {} files scanned", hostProps.hostname, scannedCount);

                checkMaxOfThreadsAndWait();
                if (!iteration.isFitForExtension(smbFile))
                    return false;
                return !iteration.isIgnored(startTarget, smbFile);
            });

            // Recursively scan subdirectories
            List<SmbFile> results = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                SmbFile smbFile = files[i];
                checkMaxOfThreadsAndWait();
                try {
                    if (smbFile.isDirectory()) {
                        // Recursion shares startTarget, the context and scanResult; each level
                        // returns its own list, which is appended here.
                        results.addAll(getFilesFromDir(startTarget, smbFile.getPath(), cifsContext, iteration, scanResult));
                    } else {
                        results.add(smbFile);
                    }
                } catch (SmbException e) {
                    // A failing child is recorded and skipped, unless the message is exactly
                    // 'Failed to connect to server'. In that case it is rethrown so the whole walk
                    // for this iteration unwinds, and each enclosing directory is recorded on the
                    // way out.
                    logger.warn("Exception: {}. For file: {}", e.getMessage(), smbFile.getPath());
                    scanResult.errorFiles.add(smbFile.getPath());
                    if (e.getMessage().equals("Failed to connect to server")) {
                        throw new Exception("Failed to connect to server");
                    }
                }
            }
            return results;
        } catch (Exception e) {
            // Any other failure for this directory, such as a listing or isDirectory error,
            // records the path and returns an empty list, so siblings still get scanned.
            logger.warn("Exception: {}. For dir: {}", e.getMessage(), path);
            scanResult.errorFiles.add(path);
            if (e.getMessage().equals("Failed to connect to server")) {
                throw new Exception("Failed to connect to server");
            }
            return new ArrayList<>();
        }
    }

    /**
     * Waits while more than Solution.MAX_THREADS_WHEN_SAMBA_DIR_SCAN threads are alive
     */
    public static void checkMaxOfThreadsAndWait() {
        // Thread.activeCount estimates the live threads in the caller's thread group; the loop
        // polls every 100 ms until that count is at most the limit.
        while (Thread.activeCount() > Solution.MAX_THREADS_WHEN_SAMBA_DIR_SCAN) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting, so an interrupted caller proceeds
                // without the limit.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * clean urls like smb: // hostname/${c$}/dir/
     */
    public static String cleanSmbUrl(String smbUrl) {
        logger.trace("cleanSmbUrl {}", smbUrl);
        if (smbUrl == null) {
            logger.warn("smbUrl is null");
            return null;
        }

        if (smbUrl.toLowerCase().startsWith("smb://"))
            smbUrl = smbUrl.substring("smb://".length());

        // The pattern matches a single backslash, turning Windows-style separators into '/'.
        smbUrl = smbUrl.replaceAll("\\\\", "/");
        smbUrl = smbUrl.replaceAll("/+", "/");
        smbUrl = "smb://" + smbUrl;

        logger.trace("cleanSmbUrl result={}", smbUrl);
        return smbUrl;
    }
}
