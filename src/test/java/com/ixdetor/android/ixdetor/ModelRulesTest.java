/*
 * Robolectric tests of the data rules: plan validity in UserData, the order that
 * ModelUtils.doSorting and File.sortFoldersUp give a fixed four-entry listing, how File tells a
 * folder, and what happens when a failed listing reply is parsed. Each listing is parsed anew from
 * JSON, so every check starts from the same unsorted order.
 */
package com.ixdetor.android.ixdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixdetor.android.ixdetor.model.Model;
import com.ixdetor.android.ixdetor.model.ModelUtils;
import com.ixdetor.android.tardisboxnet.TardisDataParser;
import com.ixdetor.android.tardisboxnet.model.File;
import com.ixdetor.android.tardisboxnet.model.UserData;
import com.ixdetor.android.tardisboxnet.model.UserFiles;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** The rules the app rests on: plans, sorting, folders. */
@RunWith(StubRunner.class)
public class ModelRulesTest {

    private static UserData user(String planId, String planEndDate) {
        // The two values are spliced into the JSON text without escaping, so they must not contain
        // quotes or backslashes.
        return new UserData("{\"success\":true,\"user_data\":{\"planId\":\"" + planId + "\",\"planEndDate\":\"" + planEndDate + "\"}}");
    }

    /**
     * Plan 7 with no end date counts as eternal and usable. Plan 4 with no end date is usable.
     * Plan 2 is usable with an end far in the future but not with one long past, and is never
     * eternal. An empty plan and an empty date are usable too.
     */
    @Test
    public void planChecks() throws Exception {
        assertTrue(user("7", "").isPlanEternal());
        assertTrue(user("7", "").isUserGoodToUseTheApp());
        assertTrue(user("4", "").isUserGoodToUseTheApp());
        assertTrue(user("2", "2999-01-01 00:00:00").isUserGoodToUseTheApp());
        assertFalse(user("2", "2001-01-01 00:00:00").isPlanEternal());
        assertFalse(user("2", "2001-01-01 00:00:00").isUserGoodToUseTheApp());
        assertTrue(user("", "").isUserGoodToUseTheApp());
    }

    /** A listing of: file "b.txt" (5 bytes, newest), folder "Zoo", file "A.txt" (9 bytes), folder "apple". */
    private static UserFiles listing() throws Exception {
        // Entries with directoryName are folders. The fileSize and dateInMilis values are all
        // distinct, so each sort by size or date has one right answer.
        return new UserFiles("0", new JSONObject("{\"success\":true,\"files\":["
                + "{\"fileName\":\"b.txt\",\"originalName\":\"b.txt\",\"fileSize\":\"5\",\"dateInMilis\":3},"
                + "{\"directoryName\":\"Zoo\",\"directoryId\":\"1\",\"dateInMilis\":2},"
                + "{\"fileName\":\"A.txt\",\"originalName\":\"A.txt\",\"fileSize\":\"9\",\"dateInMilis\":1},"
                + "{\"directoryName\":\"apple\",\"directoryId\":\"2\",\"dateInMilis\":4}]}"));
    }

    private static List<String> names(UserFiles files) {
        List<String> names = new ArrayList<>();
        for (File f : files.getUserFiles()) names.add(f.getName());
        return names;
    }

    /**
     * A fresh listing per call keeps each sort independent of the ones before it.
     */
    private static List<String> sorted(Model.Sorting sorting) throws Exception {
        UserFiles files = listing();
        new ModelUtils().doSorting(sorting, files);
        return names(files);
    }

    /**
     * Folders come first in every order. By date descending the folders are apple (4) then Zoo
     * (2), and the files b.txt (3) then A.txt (1). By size ascending the files are b.txt (5) then
     * A.txt (9). A to Z ignores case, putting apple before Zoo and A.txt before b.txt. The default
     * order here matches Z to A.
     */
    @Test
    public void doSortingPutsFoldersFirst() throws Exception {
        assertEquals(List.of("Zoo", "apple", "b.txt", "A.txt"), sorted(Model.Sorting.SORTING_DEFAULT));
        assertEquals(List.of("apple", "Zoo", "A.txt", "b.txt"), sorted(Model.Sorting.SORTING_A_Z));
        assertEquals(List.of("Zoo", "apple", "b.txt", "A.txt"), sorted(Model.Sorting.SORTING_Z_A));
        assertEquals(List.of("apple", "Zoo", "b.txt", "A.txt"), sorted(Model.Sorting.SORTING_BY_DATE_DESC));
        assertEquals(List.of("Zoo", "apple", "A.txt", "b.txt"), sorted(Model.Sorting.SORTING_BY_DATE_ASC));
        assertEquals(List.of("apple", "Zoo", "b.txt", "A.txt"), sorted(Model.Sorting.SORTING_BY_SIZE_ASC));
        assertEquals(List.of("apple", "Zoo", "A.txt", "b.txt"), sorted(Model.Sorting.SORTING_BY_SIZE_DESC));
    }

    @Test
    public void sortFoldersUpAndIsFolder() throws Exception {
        UserFiles files = listing();
        // Folders move ahead of files. Here each group ends in plain character order, where
        // capitals precede lower case: Zoo before apple, and A.txt before b.txt.
        File.sortFoldersUp(files);
        assertEquals(List.of("Zoo", "apple", "A.txt", "b.txt"), names(files));
        assertTrue(files.getUserFiles().get(0).isFolder());
        assertFalse(files.getUserFiles().get(2).isFolder());
        // A directoryId alone does not make a folder: this entry also has a fileName and counts as
        // a file.
        assertFalse(new File(new JSONObject("{\"directoryId\":\"7\",\"fileName\":\"x\"}")).isFolder());
    }

    @Test
    public void aListWithoutFilesIsAParseError() {
        // A reply with success false and no files array must throw JSONException rather than give
        // an empty listing.
        assertThrows(JSONException.class, () -> new TardisDataParser().getUserFiles("{\"success\":false,\"error\":\"No such folder\"}"));
    }
}
