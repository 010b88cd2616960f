/*
 * A queued sync job. The short constructor starts it at status 0, and id stays 0 until setId gives
 * it a value. Status is the only field that changes after construction, through setStatus, and
 * toString shows all four fields for the debug list.
 */
package rocks.itsme.cloudsync.model;

/**
 * One queued sync job: body is "CREATE:<path>"; status 0 waits, 1 is being sent.
 */
public class ItemToSend {
    private int id;
    private String body;
    private int priority;
    private int status;

    public ItemToSend(String body, int priority) {
        this(body, priority, 0);
    }

    public ItemToSend(String body, int priority, int status) {
        this.body = body;
        this.priority = priority;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public int getPriority() {
        return priority;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // This is the text each row shows in the send-queue list.
        return id + " " + body + " priority: " + priority + " status: " + status;
    }
}
