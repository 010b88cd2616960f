package com.ixdetor.android.ixdetor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import com.ixdetor.android.tardisboxnet.TardisNetworkClient;
import com.ixdetor.android.tardisboxnet.model.File;
import com.ixdetor.android.tardisboxnet.model.UserData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.CloudServer;

/**
 * Test helper for the home screen's jobs: a user signed in as sign-in leaves them (id, stored
 * credentials, user data; the notices already seen), files on the server stand-in and on the
 * phone, and the home screen driven through its list rows, menus and dialogs.
 */
final class HomeSession {
    static final CloudServer server = CloudServer.get();
    final App app = (App) RuntimeEnvironment.getApplication();
    final String email = "home" + System.nanoTime() + "@mail.example";
    final String user = server.addUser(email, "secret");

    HomeSession() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(App.PREF_UID, user)
                .putString("com.ixdetor.android.tardisboxtb800.USERNAME", email)
                .putString("com.ixdetor.android.tardisboxtb800.PASSWORD", "secret")
                .putBoolean(ActivityHome.KEY_INFO_CHANGES20160510, true).putBoolean(ActivityHome.KEY_FACEBOOK_LIKE, true).commit();
        app.getModel().setUserData(new UserData(new TardisNetworkClient().login(email, "secret")));
        // the click sounds, and room on the phone
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    /** Opens home on the root and waits for its listing. */
    ActivityHome open() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        Wait.until(() -> list(home).getAdapter() != null);
        return home;
    }

    static ListView list(ActivityHome home) {
        return (ListView) home.findViewById(R.id.listView2);
    }

    /** The names shown, folders and files. */
    static List<String> names(ActivityHome home) {
        List<String> names = new ArrayList<>();
        Adapter a = list(home).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) names.add(name((File) a.getItem(i)));
        return names;
    }

    static File row(ActivityHome home, String name) {
        Adapter a = list(home).getAdapter();
        for (int i = 0; i < a.getCount(); i++) if (name.equals(name((File) a.getItem(i)))) return (File) a.getItem(i);
        throw new AssertionError("no row " + name + " in " + names(home));
    }

    private static String name(File f) {
        return f.isFolder() ? f.getDirectoryName() : f.getOriginalName();
    }

    /** The row as the list draws it. */
    static View view(ActivityHome home, String name) {
        ListView list = list(home);
        int i = names(home).indexOf(name);
        assertTrue("no row " + name + " in " + names(home), i >= 0);
        return list.getAdapter().getView(i, null, list);
    }

    /** A tap on the row. */
    static void tap(ActivityHome home, String name) {
        ListView list = list(home);
        int i = names(home).indexOf(name);
        list.performItemClick(view(home, name), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a folder, then its listing. */
    static void enter(ActivityHome home, String folder) {
        Adapter before = list(home).getAdapter();
        tap(home, folder);
        Wait.until(() -> list(home).getAdapter() != before);
    }

    /** The row's "more" button, then the action of its menu. */
    static void more(ActivityHome home, String name, String action) {
        view(home, name).findViewById(R.id.more_button).performClick();
        choose(action);
    }

    /** Picks the item shown with this text in the latest list dialog. */
    static void choose(String item) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            View title = v.findViewById(R.id.textTitle);
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))
                    || title != null && item.contentEquals(((android.widget.TextView) title).getText())) {
                list.performItemClick(v, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** An item of the toolbar's menu, as a tap on it. */
    static boolean menu(ActivityHome home, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        assertNotNull("no menu item", toolbar.getMenu().findItem(id));
        boolean done = toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    /** The latest dialog's button with this text, clicked. */
    static void press(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("no button " + text, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the latest dialog's text field. */
    static void type(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.EditText) first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class)).setText(text);
    }

    private static View first(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown view with this text under root, or null. */
    static View find(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the service with the intent the app sent; it works on its own thread. */
    static <T extends Service> T run(Class<T> service, Intent intent) {
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** A file on the phone's storage. */
    static java.io.File local(String path, byte[] bytes) throws Exception {
        java.io.File f = new java.io.File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }
}
