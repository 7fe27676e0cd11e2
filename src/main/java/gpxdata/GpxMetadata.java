/*
 * Carries a document's name and Joda-Time timestamp; both stay null until assigned.
 */
package gpxdata;

import org.joda.time.DateTime;

/** The metadata element of a GPX file. */
public class GpxMetadata {
    public String name;
    public DateTime time;

    public String getName() {
        return name;
    }

    public DateTime getTime() {
        return time;
    }
}
