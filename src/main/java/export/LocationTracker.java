/*
 * Start and stop of location recording.
 */
package export;

/**
 * Records fixes while tracking runs.
 */
public interface LocationTracker {

    void start();

    void stop();
}
