/*
 * Builds FileChooser over Robolectric's external storage, which the @Before method fills, and
 * reads the result the chooser sets before it finishes. start() adds EXTRA_MODE only when one is
 * given, then idles the main looper so the first listing is loaded. rows() reads the Option names
 * in adapter order, and tap() clicks the row at the index of the given name, so the name must be
 * on screen. One test calls ExternalStorageReader directly with a context whose second volume is
 * missing.
 */
package filechooser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.StubRunner;
import com.ixdetor.android.tardisboxnet.ExternalStorageReader;
import com.ixdetor.android.tardisboxnet.model.util.StorageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The local file chooser in its three modes: one file, a folder, several files. */
@RunWith(StubRunner.class)
public class FileChooserTest {

    private File root;

    @Before
    public void storage() throws Exception {
        // External storage is reported as mounted, then Docs and four files are created, including
        // a hidden dot-file and one file inside Docs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        new File(root, "Docs").mkdirs();
        for (String name : new String[]{"b.txt", "a.txt", ".hidden", "Docs/c.txt"}) {
            new File(root, name).createNewFile();
        }
    }

    private FileChooser start(Integer mode) {
        // An intent built against a plain throwaway Activity names FileChooser as its component.
        Intent i = new Intent(Robolectric.buildActivity(Activity.class).get(), FileChooser.class);
        if (mode != null) i.putExtra(FileChooser.EXTRA_MODE, mode);
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return chooser;
    }

    private List<String> rows(FileChooser chooser) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < chooser.getListAdapter().getCount(); i++) {
            names.add(((Option) chooser.getListAdapter().getItem(i)).getName());
        }
        return names;
    }

    private void tap(FileChooser chooser, String name) {
        ListView list = chooser.getListView();
        list.performItemClick(null, rows(chooser).indexOf(name), 0);
    }

    @Test
    public void singleFileModeOffersTheStorageRootsAndHandsBackTheTappedFile() {
        FileChooser chooser = start(FileChooser.MODE_SINGLE_FILE);
        // In single-file mode a dialog of storage roots comes first; each item ends with ": " and
        // a path, and the first item is the mounted root.
        ShadowAlertDialog roots = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Resource Location", roots.getTitle());
        assertTrue(roots.getItems()[0].toString().endsWith(": " + root.getPath()));
        roots.clickOnItem(0);

        // folders first, then files by name; the parent link on top; hidden files left out
        assertEquals(Arrays.asList("..", "Docs", "a.txt", "b.txt"), rows(chooser));
        // A menu from a PopupMenu is handed to onCreateOptionsMenu so its items can be checked;
        // single-file mode adds no select-dir action.
        Menu menu = new PopupMenu(chooser, null).getMenu();
        chooser.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_select_dir));

        tap(chooser, "Docs");
        // Inside Docs, only the parent link and c.txt are listed.
        assertEquals(Arrays.asList("..", "c.txt"), rows(chooser));
        tap(chooser, "c.txt");
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(new File(root, "Docs/c.txt").getAbsolutePath(),
                shadowOf(chooser).getResultIntent().getStringExtra(FileChooser.EXTRA_FILE_SELECTED));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void anUnmountedSecondVolumeIsLeftOutOfTheStorageList() {
        // Android gives null in getExternalFilesDirs for a volume that is not available, so this
        // context reports one present volume and one absent one.
        Context c = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{new File(root, "Android/data/x/files"), null};
            }
        };
        List<StorageInfo> storages = ExternalStorageReader.getStorageList(c);
        assertEquals(1, storages.size());
        // The entry holds the storage root, not the app files path that the context returned.
        assertEquals(root.getAbsolutePath(), storages.get(0).path);
    }

    @Test
    public void folderModeHandsBackTheCurrentFolderAndIgnoresFileTaps() {
        FileChooser chooser = start(FileChooser.MODE_SINGLE_DIR);
        // In folder mode, tapping a file neither selects it nor finishes the chooser; the
        // select-dir menu item hands back the folder being shown.
        tap(chooser, "a.txt");
        assertFalse(chooser.isFinishing());
        tap(chooser, "Docs");
        shadowOf(chooser).clickMenuItem(R.id.action_select_dir);
        assertEquals(new File(root, "Docs").getAbsolutePath(),
                shadowOf(chooser).getResultIntent().getStringExtra(FileChooser.EXTRA_FILE_SELECTED));
    }

    @Test
    public void multiFileModeIsTheDefaultAndHandsBackEveryPickAcrossFolders() {
        // With no EXTRA_MODE, the chooser works in multi-file mode.
        FileChooser chooser = start(null);
        tap(chooser, "a.txt");
        tap(chooser, "b.txt");
        // A second tap on a.txt drops it from the picks, and the picks are kept when moving into
        // Docs, so the result holds b.txt and Docs/c.txt.
        tap(chooser, "a.txt");
        tap(chooser, "Docs");
        tap(chooser, "c.txt");
        shadowOf(chooser).clickMenuItem(R.id.action_select_dir);
        String[] picked = shadowOf(chooser).getResultIntent().getStringArrayExtra(FileChooser.EXTRA_FILE_SELECTED);
        // Sorting makes the check independent of pick order; uppercase D sorts before b, so
        // Docs/c.txt comes first.
        Arrays.sort(picked);
        assertArrayEquals(new String[]{new File(root, "Docs/c.txt").getAbsolutePath(), new File(root, "b.txt").getAbsolutePath()}, picked);
    }
}
