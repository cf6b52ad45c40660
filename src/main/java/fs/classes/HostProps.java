/*
 * JAXB root for one host's XML config: connection credentials, storage directory, a schedule and
 * the disks to back up. Scanner falls back to MainProps for domain, user or password when any of
 * them is null here. isTime decides whether a moment matches the schedule. The day-of-month and
 * day-of-week lists act as filters only when non-empty, and the 'HH:MM' time must match to the
 * minute.
 */
package fs.classes;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "hostprops")
public class HostProps {
    private static final Logger logger = LoggerFactory.getLogger(HostProps.class);

    /**
     * Properties sets this from the config file's name without its extension, replacing any value
     * read from XML.
     */
    public String hostdirectory;
    public String hostname;
    public String domain;
    public String user;
    public String password;
    public String storage_directory;

    @XmlElementWrapper(name="days_of_month")
    @XmlElement(name = "day")
    public List<Integer> days_of_month;

    @XmlElementWrapper(name="days_of_week")
    @XmlElement(name = "day")
    public List<Integer> days_of_week;

    public String time;
    public Boolean retry_on_error;
    public Integer min_before_retry;

    @XmlElement(name = "disk")
    public List<Disk> disks;

    @Override
    public String toString() {
        // The password is printed as asterisks, so this string can be passed to the log calls that
        // print HostProps.
        return "HostProps{" +
                "hostdirectory='" + hostdirectory + '\'' +
                ", hostname='" + hostname + '\'' +
                ", domain='" + domain + '\'' +
                ", user='" + user + '\'' +
                ", password='*****'" +
                ", days_of_month=" + days_of_month +
                ", days_of_week=" + days_of_week +
                ", time='" + time + '\'' +
                ", retry_on_error=" + retry_on_error +
                ", min_before_retry=" + min_before_retry +
                ", disks=" + disks +
                '}';
    }

    //'23:25'
    public boolean isTime(Date date) {
        try {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);

            //check day
            if (days_of_month != null && days_of_month.size() > 0) {
                // DAY_OF_MONTH is 1-based, so configured values run from 1 to 31.
                int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);

                boolean result = false;
                for (Integer integer : days_of_month)
                    if (integer.equals(day_of_month)) {
                        result = true;
                        break;
                    }
                // A non-empty list with no match rejects the date; a missing or empty list allows
                // every day.
                if (!result)
                    return false;
            }
            //check day_of_week
            if (days_of_week != null && days_of_week.size() > 0) {
                // Calendar numbers Sunday as 1, so subtracting 1 puts the config on a scale from
                // Sunday=0 to Saturday=6.
                int day_of_week = calendar.get(Calendar.DAY_OF_WEEK) - 1;

                boolean result = false;
                for (Integer integer : days_of_week)
                    if (integer.equals(day_of_week)) {
                        result = true;
                        break;
                    }
                if (!result)
                    return false;
            }
            //check time
            if (time == null || time.equals("")) {
                // With no time configured the schedule never fires, even when both day filters
                // pass.
                return false;
            }

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            String[] timeSplitted = time.split(":");

            // Seconds are ignored: with time '23:25', any moment from 23:25:00 to 23:25:59 gives
            // true, and 23:26 gives false.
            return (Integer.parseInt(timeSplitted[0]) == hour)
                    && (Integer.parseInt(timeSplitted[1]) == minute);
        } catch (Exception e) {
            // A malformed time such as '2325' with no colon throws on indexing or parsing and ends
            // here as false.
            logger.error("Error on time declaratoin in xml: {}", hostdirectory + ".xml");
            return false;
        }
    }
}
