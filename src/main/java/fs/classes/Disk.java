/*
 * JAXB-bound disk entry of a host config: the name attribute plus iteration elements, which
 * Scanner walks under the share named by name followed by '$'.
 */
package fs.classes;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class Disk {
    @XmlAttribute(name = "name")
    public String name;
    @XmlElement(name = "iteration")
    public List<Iteration> iterations;

    @Override
    public String toString() {
        return "Disk{" +
                "name='" + name + '\'' +
                ", iterations=" + iterations +
                '}';
    }
}
