/*
 * Holds one usage event with its type, name and start and end times, all set once by the
 * constructor and only read back through the getters.
 */
package web.fulltank.comm.events;

/**
 * One recorded usage event of the session.
 */
public class EventRecord {
    private final String type;
    private final String name;
    private final long startTime;
    private final long endTime;

    public EventRecord(String type, String name, long startTime, long endTime) {
        this.type = type;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
