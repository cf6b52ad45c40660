/*
 * Builds an in-memory index of the backups already stored locally for one host, so that a remote
 * file can be compared with its latest stored copy. The constructor runs scanAll once. Storage
 * supplies the host's time directories, and each one becomes a TreeMap key (its name) that maps
 * lower-cased relative paths to local Files. checkIsFileExists then walks the keys from greatest
 * to least, and only the newest directory that holds the path decides the answer.
 */
package fs.classes;

import java.io.File;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeMap;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostLocalStorage {
    private static final Logger logger = LoggerFactory.getLogger(HostLocalStorage.class);
    private Storage storage;
    private HostProps hostProps;
    /**
     * Keys sort as strings, so the descending walk treats the lexicographically greatest directory
     * name as the latest.
     */
    public final TreeMap<String, HashMap<String, File>> timeDirectoryNamesMap;

    public HostLocalStorage(Storage storage) {
        this.storage = storage;
        this.hostProps = storage.getHostProps();
        this.timeDirectoryNamesMap = scanAll(storage);
    }

    /**
     * Scan all time dirs for HostProps in 1 thread
     */
    public TreeMap<String, HashMap<String, File>> scanAll(Storage storage) {
        logger.info("start scan HostLocalStorage for {}", hostProps.hostdirectory);
        TreeMap<String, HashMap<String, File>> timeDirectoryNamesMap = new TreeMap<>();
        SortedSet<File> hostTimeDirs = storage.getHostTimeDirs(hostProps);
        // A null set from Storage and an empty set both give an empty index, so checkIsFileExists
        // then returns null for every file.
        if (hostTimeDirs == null) {
            logger.error("rescanAll. Can not getHostTimeDirs  {}", hostProps.hostdirectory);
            return new TreeMap<>();
        } else if (hostTimeDirs.size() == 0) {
            logger.debug("No backups in storage yet for {}", hostProps.hostdirectory);
            return new TreeMap<>();
        } else {
            for (File hostTimeDir : hostTimeDirs) {
                HashMap<String, File> files = rescanTimeDir(hostTimeDir);
                timeDirectoryNamesMap.put(hostTimeDir.getName(), files);
            }
        }
        logger.info("end scan HostLocalStorage for {} directories count {}", hostProps.hostdirectory, timeDirectoryNamesMap.size());
        return timeDirectoryNamesMap;
    }

    public HashMap<String, File> rescanTimeDir(File hostTimeDir) {
        logger.trace("start rescanTimeDir for {}", hostTimeDir);
        HashMap<String, File> files = new HashMap<>();
        for (File file : Storage.getAllFilesInDir(hostTimeDir)) {
            // Relativizing against the time directory's URI gives, for example, 'docs/a.txt' for
            // <dir>/Docs/A.txt. Lower-casing makes lookups case-insensitive, and two names that
            // differ only in case keep whichever File is put last.
            String relative = hostTimeDir.toURI().relativize(file.toURI()).getPath().toLowerCase();
            files.put(relative, file);
        }
        logger.trace("end rescanTimeDir. count={} for {}", files.size(), hostTimeDir);
        return files;
    }

    /**
     * Check is file already backuped in some latest time dir
     */
    public File checkIsFileExists(SmbFile smbFile, String pathFile) {
        logger.trace("checkIsFileExists pathFile: {} smbFile: {}", pathFile, smbFile);
        // The caller's path must have the same relative form as rescanTimeDir's keys; it is
        // lower-cased here to match them.
        pathFile = pathFile.toLowerCase();
        // The first (newest) directory containing the path ends the search: if its copy differs,
        // null is returned without looking at older directories.
        for (String key : timeDirectoryNamesMap.descendingKeySet())
            if (timeDirectoryNamesMap.get(key).containsKey(pathFile)) {
                File lastLocalFile = timeDirectoryNamesMap.get(key).get(pathFile);
                try {
                    // A match needs the same modification time, as judged by Storage, and the same
                    // byte length; an SmbException while reading the remote file also yields null.
                    if (storage.isLastModifiedEquils(lastLocalFile, smbFile) && lastLocalFile.length() == smbFile.length()) {
                        logger.debug("Last backup of {} is equiles. {}", pathFile, lastLocalFile);
                        return lastLocalFile;
                    }
                } catch (SmbException e) {
                    return null;
                }
                logger.debug("Last backup of {} is different. {}", pathFile, lastLocalFile);
                return null;
            }
        return null;
    }
}
