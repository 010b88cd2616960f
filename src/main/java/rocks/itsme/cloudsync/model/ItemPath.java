package rocks.itsme.cloudsync.model;

/**
 * A folder the sync observes; active is 1 while it is watched.
 */
public class ItemPath {
    private int id;
    private String path;
    private int active;

    public ItemPath(int id, String path, int active) {
        this.id = id;
        this.path = path;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public int getActive() {
        return active;
    }
}
