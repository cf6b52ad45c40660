/*
 * Shared XML defaults: Scanner uses these credentials when HostProps leaves them null.
 */
package fs.classes;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "mainprorps")
public class MainProps {
    public String domain;
    public String user;
    public String password;
    public String storage_directory;
}
