/*
 * Stand-in for the analytics service that HelpActivity reports its page views to. The service
 * itself is not rebuilt: events are only written to the log.
 */
package analytics;

import android.os.Bundle;
import android.util.Log;

public class Analytics {
    public void logEvent(String name, Bundle params) {
        Log.d("Analytics", name + " " + params);
    }
}
