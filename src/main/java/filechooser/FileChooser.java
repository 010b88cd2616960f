/*
 * Activity that lets the user browse local storage and pick one file, one directory or a set of
 * files, sending the choice back in the result Intent under EXTRA_FILE_SELECTED. onCreate reads an
 * optional extension filter and the mode, lists the external storage directory when it is mounted
 * (otherwise the data directory), and then opens a dialog of storage roots. fill rebuilds the list
 * and adapter for a directory every time the user opens a folder, taps "..", presses back or picks
 * a root. Single-file mode returns on the first file tap. Custom-files mode gathers taps in
 * selectedPaths and returns them as a String array from the select action, and single-dir mode
 * returns the current directory.
 */
package filechooser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.tardisboxnet.ExternalStorageReader;
import com.ixdetor.android.tardisboxnet.model.util.StorageInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import us.zaped.android.util.log.L;

public class FileChooser extends ActionBarActivity{
    /**
     * Result key; its value is a String path in single-file and single-dir modes and a String
     * array in custom-files mode.
     */
    public static final String EXTRA_FILE_SELECTED = "fileSelected";
    /**
     * Read as an ArrayList of strings; entries must include the dot, such as ".txt", because they
     * are compared with the name's suffix from the last dot.
     */
    private static final String EXTRA_FILTER_FILE_EXTENSION = "filterFileExtension";
    public static final String EXTRA_MODE = "extra_mode";
    public static final int MODE_SINGLE_FILE = 1;
    public static final int MODE_SINGLE_DIR = 2;
    public static final int MODE_CUSTOM_FILES = 3;

    private static final String TAG = "StorageUtils";
    private ListView mListView;
    private File currentDir;
    private FileArrayAdapter adapter;
    private ArrayList<String> extensions;
    private FileFilter fileFilter;
    /**
     * Replaced in onCreate, where a missing EXTRA_MODE gives MODE_CUSTOM_FILES rather than this
     * default.
     */
    private int mode = MODE_SINGLE_FILE;
    private File fileSelected;

    public FileChooser() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filelister_fileselector);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getStringArrayList(EXTRA_FILTER_FILE_EXTENSION)!=null) {
            extensions = extras.getStringArrayList(EXTRA_FILTER_FILE_EXTENSION);
            // names with an extension must match one of the allowed extensions; others are always shown
            fileFilter = new FileFilter(){
                public boolean accept(File file) {
                    if (file.getName().contains(".") ){
                        // For "notes.TXT" the suffix is ".TXT", and matching is case-sensitive.
                        // The filter also applies to directories, so a folder with a dot in its
                        // name is hidden unless its suffix is an allowed extension.
                        return extensions.contains(file.getName().substring(file.getName().lastIndexOf(".")));
                    }else{
                        return true;
                    }
                }
            };
        }

        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_CUSTOM_FILES);

        // Falls back to the internal data directory when no external storage is mounted.
        currentDir = Environment.getDataDirectory();
        if (getExternalStoragePath()!=null && isSdPresent()){
            currentDir = new File(getExternalStoragePath());
        }
        // Filling first means a listing is already behind the root dialog if the user dismisses
        // it.
        fill(currentDir);

        showRootChooser();
    }

    public void showRootChooser(){
        // Converted to an array so the dialog's click position indexes straight into the same
        // storages.
        List<StorageInfo> storages = ExternalStorageReader.getStorageListCompat(this);
        showRootChooser(storages.toArray(new StorageInfo[storages.size()]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_filelister, menu);
        // In single-file mode the first item titled with menu_select is removed and the menu is
        // shown without calling super.
        if (this.mode == MODE_SINGLE_FILE){
            String selectIt[] = new String[menu.size()];
            for (int i = 0; i < menu.size(); i++) {
                if (getString(R.string.menu_select).equals(menu.getItem(i).getTitle())){
                    menu.removeItem(menu.getItem(i).getItemId());
                    return true;
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Also hides the select item here, and returns true in single-file mode whether or not the
        // item was found.
        if (this.mode == MODE_SINGLE_FILE){
            String selectIt[] = new String[menu.size()];
            for (int i = 0; i < menu.size(); i++) {
                if (getString(R.string.menu_select).equals(menu.getItem(i).getTitle())){
                    menu.getItem(i).setVisible(false);
                    return true;
                }
            }
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_chooseroot) {
            showRootChooser();
            return true;
        }
        // Single-dir mode returns the directory now shown. Every other mode returns selectedPaths
        // as an array, which is empty when nothing was tapped.
        if (id == R.id.action_select_dir) {
            if (this.mode == MODE_SINGLE_DIR) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_FILE_SELECTED, currentDir.getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
            }else{
                Intent intent = new Intent();
                intent.putExtra(EXTRA_FILE_SELECTED, selectedPaths.toArray(new String[selectedPaths.size()]));
                setResult(RESULT_OK, intent);
                L.d(TAG, "selected directory: "+selectedPaths.toString());
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the list once and attaches the click listener on first use; setListAdapter goes
     * through here, so the first fill wires up clicks.
     */
    protected ListView getListView() {
        if (mListView == null) {
            mListView = (ListView) findViewById(android.R.id.list);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the adapter from the latest fill, so positions match the rows on
                    // screen, with ".." at position 0 when present.
                    Option option = adapter.getItem(position);

                    // The ".." row is built with isParent set and the parent's path, so tapping it
                    // goes up one level.
                    if (option.isFolder() || option.isParent()){
                        currentDir = new File(option.getPath());
                        fill(currentDir);
                    }else{
                        if (mode == MODE_SINGLE_FILE){
                            fileSelected = new File(option.getPath());
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_FILE_SELECTED, fileSelected.getAbsolutePath());
                            setResult(RESULT_OK, intent);
                            finish();
                        }else if (mode == MODE_CUSTOM_FILES){
                            // Each tap toggles the path in selectedPaths. The set outlives navigation, so
                            // picks from several directories are returned together.
                            if (selectedPaths.contains(option.getPath())){
                                selectedPaths.remove(option.getPath());
                            }else {
                                selectedPaths.add(option.getPath());
                            }

                            // The Option's flag lasts only until the next fill builds new Options,
                            // while selectedPaths keeps the path across directories.
                            option.setSelected(!option.isSelected());
                            adapter.notifyDataSetChanged();
                        }

                    }
                }

            });
        }
        return mListView;
    }

    /**
     * Back moves up one level and reports the key as unhandled. It closes the chooser when the
     * directory's name is exactly "sdcard" or it has no parent. In fill, by contrast, any name
     * containing "sdcard" in any case hides the ".." row.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentDir.getName().equals("sdcard") || currentDir.getParentFile() == null) {
                finish();
                return false;
            }
            currentDir = currentDir.getParentFile();
            fill(currentDir);
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Absolute paths picked in custom-files mode; as a set, each path appears once and the
     * returned order is not fixed.
     */
    HashSet<String> selectedPaths = new HashSet<String>();

    /**
     * Hidden entries are left out. Folders, sorted, come first, then files, sorted, with an
     * optional ".." row on top; the result replaces the adapter.
     */
    private void fill(File dir) {
        File[] dirs;
        if (fileFilter!=null){
            dirs = dir.listFiles(fileFilter);
        }else {
            dirs = dir.listFiles();
        }
        this.setTitle(dir.getAbsolutePath());
        List<Option> dirOptions = new ArrayList<Option>();
        List<Option> fileOptions = new ArrayList<Option>();
        try {
            // listFiles returns null for an unreadable directory, and the resulting exception is
            // swallowed below, so the listing comes out empty instead of crashing.
            for (File ff : dirs) {
                if (ff.isDirectory() && !ff.isHidden()) {
                    dirOptions.add(new Option(ff.getName(), getString(R.string.folder), ff.getAbsolutePath(), true, false));
                }else if (!ff.isHidden()){
                    // The detail line shows the size in bytes, and the raw length is passed on as
                    // well.
                    fileOptions.add(new Option(ff.getName(), getString(R.string.fileSize) + ": " + ff.length(), ff.getAbsolutePath(), false, false, ff.length()));
                }
            }
        } catch (Exception e) {
        }

        Collections.sort(dirOptions);
        Collections.sort(fileOptions);

        dirOptions.addAll(fileOptions);

        // For "/storage/emulated/0" this adds ".." pointing to "/storage/emulated"; the filesystem
        // root gets none.
        if (dir.getName().toLowerCase().indexOf("sdcard") <= -1 && dir.getParentFile() != null) {
            dirOptions.add(0, new Option("..", getString(R.string.parentDirectory), dir.getParent(), false, true));
        }

        // A new adapter each time, so the click listener's adapter field always refers to the
        // current directory's rows.
        adapter = new FileArrayAdapter(FileChooser.this, R.layout.filelister_file_view, dirOptions, mode);

        this.setListAdapter(adapter);
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * Unwraps the adapter when the list wraps it to carry header or footer views.
     */
    protected ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        } else {
            return adapter;
        }
    }

    public void onFileClick(Option o) {
        Toast.makeText(FileChooser.this, "File Clicked: " + o.getName(), Toast.LENGTH_SHORT).show();
    }

    public static boolean isSdPresent() {

        // Only a read-write mount counts; a read-only mount reports a different state and gives
        // false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    }

    public static String getExternalStoragePath() {

        // The trailing slash is harmless because File normalizes the path when it is wrapped.
        return Environment.getExternalStorageDirectory().getPath() + "/";

    }

    @Override
    protected void onPause() {
        // The root dialog is dismissed when the activity pauses, so it is never left showing over
        // a paused screen.
        if (dialog != null){
           dialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Holds only the most recently shown root dialog.
     */
    private AlertDialog dialog;

    public void showRootChooser(final StorageInfo[] paths){
        // Labels come from each StorageInfo's toString in the same order as paths, so the clicked
        // index maps back to its storage.
        String[] resources = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            resources[i] = paths[i].toString();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Resource Location").setItems(resources,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showContent(paths[which]);
                }
            }
        );
        dialog = builder.create();
        dialog.show();
    }

    private void showContent(StorageInfo storageInfo) {
        // Jumps straight to the chosen root; back navigation then climbs up from there.
        currentDir = new File(storageInfo.path);
        fill(currentDir);
    }

}
