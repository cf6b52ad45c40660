/*
 * JAXB-bound rule set for one backup target on a disk: the target path, comma-separated include
 * and exclude extension lists, and child paths to skip. Scanner's listing filter calls
 * isFitForExtension and then isIgnored for every entry, and isHaveExtension serves the first.
 * Directories always pass the extension test, so the walk can descend into them, while isIgnored
 * applies to files and directories alike.
 */
package fs.classes;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Iteration {
    private static final Logger logger = LoggerFactory.getLogger(Iteration.class);

    public String backup_only_this_extensions;
    public String do_not_backup_this_extensions;
    public String target;
    @XmlElementWrapper(name = "ignore_childs")
    @XmlElement(name = "path")
    public List<String> ignoreChilds;

    @Override
    public String toString() {
        return "Iteration{" +
                "backup_only_this_extensions='" + backup_only_this_extensions + '\'' +
                ", do_not_backup_this_extensions='" + do_not_backup_this_extensions + '\'' +
                ", target='" + target + '\'' +
                ", ignoreChilds=" + ignoreChilds +
                '}';
    }


    /**
     * check if file will be collected by rools of "target" declaration in xml
     */
    public boolean isFitForExtension(SmbFile smbFile) throws SmbException {
        logger.trace("call isFitForExtension. file: {}", smbFile);
        // Starts true and either rule can only turn it false, so with both lists empty every file
        // passes.
        boolean result = true;

        if (smbFile.isFile()) {
            // Include rule: a non-empty include list rejects files whose name ends with none of
            // its entries.
            if (   backup_only_this_extensions != null
                    && !backup_only_this_extensions.equals("")
                    && !isHaveExtension(smbFile, backup_only_this_extensions)) {
                result = false;
            }

            // The exclude rule is checked after the include rule, so a file that matches both
            // lists is rejected.
            if (   do_not_backup_this_extensions != null
                    && !do_not_backup_this_extensions.equals("")
                    && isHaveExtension(smbFile, do_not_backup_this_extensions)) {
                result = false;
            }
        }

        logger.trace("result isFitForExtension={}. file: {}, include: {}, exclude: {}",
                result, smbFile, backup_only_this_extensions, do_not_backup_this_extensions);

        return result;
    }

    /**
     * extensionsArray ex: "php,js,jsp,asp,ch,csv,jar,sql,vm"
     */
    public boolean isHaveExtension(SmbFile smbFile, String extensions) throws SmbException {
        logger.trace("call isHaveExtension. file: {} extensions: {}", smbFile, extensions);
        boolean result = false;

        if (smbFile.isFile()) {
            // Each entry is compared as a case-insensitive suffix of the name, with no dot added
            // and no spaces trimmed. For example, 'report.SQL' matches 'sql', and so would a file
            // named 'mysql' that has no dot.
            String[] extensionsArray = extensions.split(",");
            for (String ext : extensionsArray)
                if (smbFile.getName().toLowerCase().endsWith(ext.toLowerCase())) {
                    result = true;
                }
        } else {
            // Directories never match; isFitForExtension calls this only for files.
            logger.warn("isHaveExtension. Directory checked: {}", smbFile);
        }

        logger.trace("result isHaveExtension={}. file: {} extensions: {}", result, smbFile, extensions);
        return result;
    }

    /**
     * check if file is in "ignoreChilds" declaration in xml
     */
    public boolean isIgnored(String startTarget, SmbFile smbFile) throws SmbException {
        logger.trace("call isIgnored. file: {}", smbFile);
        boolean result = false;

        if (ignoreChilds != null)
            for (String ignoreChild : ignoreChilds) {
                String checked = Scanner.cleanSmbUrl(smbFile.getPath());
                String rule = Scanner.cleanSmbUrl(startTarget + ignoreChild);

                //clean last '/'
                checked = checked.toLowerCase().replaceAll("(/*)$","");
                rule = rule.toLowerCase().replaceAll("(/*)$","");

                if (checked.equals(rule)) {
                    result = true;
                    break;
                }
            }

        logger.trace("result isIgnored={}. file: {}, ignore list: {}", result, smbFile, ignoreChilds == null ? "No ignoreChilds" : ignoreChilds.toString());
        return result;
    }
}
