/*
 * Turns a list of Option rows into views built from one layout resource. Each view gets the row's
 * name, its detail text, and a folder icon (for folders and the parent link) or a file icon. The
 * mode decides whether a row's selected flag shows as a background colour.
 */
package filechooser;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdetor.android.ixdetor.R;

import java.util.List;

/**
 * The file chooser's rows: icon, name and detail line of each Option. In the multi-file mode a
 * picked row is highlighted.
 */
public class FileArrayAdapter extends ArrayAdapter<Option> {

    /**
     * Layout resource for every row, the same one passed to ArrayAdapter.
     */
    private final int id;
    private final int mode;

    public FileArrayAdapter(Context context, int textViewResourceId, List<Option> objects, int mode) {
        super(context, textViewResourceId, objects);
        this.id = textViewResourceId;
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused; a new one is inflated only when none is given. attachToRoot
        // is false because the list attaches the row itself.
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(id, parent, false);
        }
        Option o = getItem(position);
        ((TextView) v.findViewById(R.id.fileName)).setText(o.getName());
        ((TextView) v.findViewById(R.id.fileData)).setText(o.getData());
        ((ImageView) v.findViewById(R.id.fileIcon)).setImageResource(o.isFolder() || o.isParent()
                ? R.drawable.ic_filechooser_folder : R.drawable.ic_filechooser_file);
        // The background is set on every call, transparent when not highlighted, so a recycled
        // view does not keep the highlight of the row it showed before.
        v.setBackgroundColor(mode == FileChooser.MODE_CUSTOM_FILES && o.isSelected()
                ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);
        return v;
    }
}
