package filechooser;

import com.ixdetor.android.tardisboxnet.model.FileOption;

/**
 * One row of the file chooser: a FileOption that also remembers whether it is picked in the
 * multi-file mode.
 */
public class Option extends FileOption {

    private boolean selected;

    public Option(String name, String data, String path, boolean folder, boolean parent) {
        super(name, data, path, folder, parent);
    }

    public Option(String name, String data, String path, boolean folder, boolean parent, long size) {
        super(name, data, path, folder, parent, size);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
