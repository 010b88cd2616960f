package rocks.itsme.cloudsync.model;

/**
 * One row of the observer's start/stop log; start is 1 for a start, 0 for a stop.
 */
public class ItemDebugStartStop {
    private int id;
    private String date;
    private int start;

    public ItemDebugStartStop(int id, String date, int start) {
        this.id = id;
        this.date = date;
        this.start = start;
    }

    public String getDate() {
        return date;
    }

    public int getStart() {
        return start;
    }

    @Override
    public String toString() {
        return date + (start == 1 ? " started" : " stopped");
    }
}
