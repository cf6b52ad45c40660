package fs.classes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Hosts on the local Samba of samba.sh, with files of their own in its share c$ and a storage
 * folder of their own.
 */
public class TestHost {
    public static final File SHARE = new File(System.getenv().getOrDefault("SMB_DIR", "/tmp/filescaner-smb"), "c");

    public static HostProps host(String hostdirectory, Iteration... iterations) throws IOException {
        HostProps hostProps = new HostProps();
        hostProps.hostdirectory = hostdirectory;
        hostProps.hostname = "localhost:4445";
        hostProps.storage_directory = Files.createTempDirectory("storage").toString();
        Disk disk = new Disk();
        disk.name = "c";
        disk.iterations = Arrays.asList(iterations);
        hostProps.disks = List.of(disk);
        return hostProps;
    }

    public static Iteration iteration(String target, String only, String not, String... ignoreChilds) {
        Iteration iteration = new Iteration();
        iteration.target = target;
        iteration.backup_only_this_extensions = only;
        iteration.do_not_backup_this_extensions = not;
        iteration.ignoreChilds = Arrays.asList(ignoreChilds);
        return iteration;
    }

    /**
     * Writes the file under root with the given modification time
     */
    public static File write(File root, String path, String text, long lastModified) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        file.setLastModified(lastModified);
        return file;
    }
}
