/*
 * Loads all XML configuration once into a lazily created singleton. When getInstance first builds
 * the instance, the field initialisers read the main file and then every .xml file in the hosts
 * directory. Each location is tried under the source-tree prefix first and then relative to the
 * working directory. A file that fails to unmarshal ends the process with status 1 instead of
 * yielding null.
 */
package fs.classes;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Properties {
    private static final Logger logger = LoggerFactory.getLogger(Properties.class);

    private static final String PROPS_DIR = "src/main/java/fs/";
    private static final String MAIN_PROPS_FILE = "config/mainprorps.xml";
    private static final String HOSTS_PROPS_DIR = "config/hosts/";

    private static Properties instance = null;
    /**
     * Field initialisers run during construction in declaration order, so getInstance hands out an
     * object whose main and host settings are already loaded.
     */
    private MainProps mainProps = readMainProps();
    private Set<HostProps> hostPropsSet = readHostPropsSet();

    public MainProps getMainProps() {
        return mainProps;
    }

    public Set<HostProps> getHostPropsSet() {
        return hostPropsSet;
    }

    private Properties() {}

    /**
     * Synchronized so that concurrent first calls build the instance and read the XML only once.
     */
    public synchronized static Properties getInstance() {
        if (instance == null)
            instance = new Properties();
        return instance;
    }

    private MainProps readMainProps() {
        File file = new File(PROPS_DIR + MAIN_PROPS_FILE);
        if (!file.exists())
            file = new File(MAIN_PROPS_FILE);

        return (MainProps) loadPropFile(file, MainProps.class);
    }

    private Set<HostProps> readHostPropsSet() {
        Set<HostProps> toReturn = new LinkedHashSet<>();

        for (File file : getHostPropFiles()) {
            HostProps hostProps = (HostProps) loadPropFile(file, HostProps.class);
            // The host name comes from the file name with its last extension removed:
            // 'server1.xml' becomes 'server1'. HostProps does not override equals, so each file
            // adds its own entry to the set.
            hostProps.hostdirectory = file.getName().replaceFirst("[.][^.]+$", "");
            toReturn.add(hostProps);
        }
        return toReturn;
    }

    /**
     * Read  xml file and cast to class
     */
    private Object loadPropFile(File file, Class<?> clazz) {
        logger.trace("loadProperties. File: {}", file.getAbsolutePath());
        try {
            JAXBContext context = JAXBContext.newInstance(clazz);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            return unmarshaller.unmarshal(file);
        } catch (Exception e) {
            logger.error(e.toString());
            e.printStackTrace();
            // An unreadable or invalid file terminates the JVM with status 1.
            System.exit(1);
        }
        return null;
    }

    private Set<File> getHostPropFiles() {
        logger.trace("getHostPropFiles");
        File dir = new File(PROPS_DIR + HOSTS_PROPS_DIR);
        if (!dir.exists())
            dir = new File(HOSTS_PROPS_DIR);
        logger.debug("File: {}", dir);

        // Only regular files whose name ends in '.xml', in any case, are kept. The LinkedHashSet
        // keeps the order returned by listFiles, which is also the order of the host set.
        return new LinkedHashSet<>(Arrays.asList(dir.listFiles(pathname -> {
            logger.debug("Try filter file: {}", pathname);
            boolean res = pathname.isFile() && pathname.toString().toLowerCase().endsWith(".xml");
            logger.debug("Filter file result: {} ({})", res, pathname);
            return res;
        })));
    }
}
