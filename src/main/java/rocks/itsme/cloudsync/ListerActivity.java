/*
 * Reads one list from DatabaseSendItem, chosen by the intent's "mode" extra, and shows each row's
 * toString in a plain one-line list.
 */
package rocks.itsme.cloudsync;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Mode 1 lists the send queue; without a mode, the observer's start/stop log.
 */
public class ListerActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DatabaseSendItem db = new DatabaseSendItem(this);
        // Copied into a List<Object> so that either row type fits one ArrayAdapter<Object>; a
        // missing extra reads as 0 and so picks the start/stop log.
        List<Object> rows = new ArrayList<Object>(getIntent().getIntExtra("mode", 0) == 1
                ? db.getItemsToSendAll() : db.getItemsDebugStartStop());
        setListAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1, rows));
    }
}
