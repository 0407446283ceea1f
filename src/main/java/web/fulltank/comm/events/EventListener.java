/*
 * Callback that EventTracker.submit fires at most once per registration.
 */
package web.fulltank.comm.events;

public interface EventListener {
    abstract public void onSubmitted();
}
