/*
 * Seeds CloudServer with one account that holds a Music folder with an MP3 and a text file beside
 * it. It then walks the app from its launcher intent through at most twelve activities. Each step
 * builds the activity named by the pending intent, lets the main looper and background work
 * settle, and renders its decor view to a PNG named by step number and class. It then takes
 * whatever activity that screen started. When nothing was started, answer() fills in sign-in or
 * presses a visible OK button, and the step settles again before the next intent is read.
 */
package com.ixdetor.android.ixdetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubs.server.CloudServer;

/**
 * Starts the app as a person would, not a test: the server stand-ins start, then the manifest's
 * launcher activity under Robolectric; the splash and the routing run, each notice is answered
 * with its OK button and sign-in with the account given, and every screen reached is saved as a
 * picture in target/screens/. Run it with the README's command.
 */
@RunWith(StubRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        String[] account = System.getProperty("app.user", "user.one@mail.example:PASSWORD_PLACEHOLDER").split(":", 2);
        CloudServer server = CloudServer.get();
        // addUser returns the new user's id, which every later server call uses as the owner.
        String user = server.addUser(account[0], account[1]);
        // The inner addFolder call returns the new Music folder's id, which then serves as the
        // MP3's parent; "0" is the same parent the other tests list as the root.
        server.addFile(user, server.addFolder(user, "0", "Music"), "song.mp3", "audio/mpeg", new byte[]{1}, null);
        server.addFile(user, "0", "notes.txt", "text/plain", "hello".getBytes(), null);

        File screens = new File("target/screens");
        screens.mkdirs();
        // Built from the manifest's launcher entry; if it is null the loop below never runs and no
        // screen is saved.
        Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The cap of twelve ends the walk even when screens keep starting one another.
        for (int n = 1; next != null && n <= 12; n++) {
            // asSubclass throws if the intent names a class that is not an Activity; setup()
            // drives the activity through create, start and resume before it is drawn.
            Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            settle();
            View root = activity.getWindow().getDecorView();
            String name = n + "-" + activity.getClass().getSimpleName();
            save(root, new File(screens, name + ".png"));
            System.out.println("screen " + name);
            // Reading the next started intent also removes it from the shadow's queue, so each
            // intent is used once.
            next = shadowOf(activity).getNextStartedActivity();
            // The screen is answered only when it did not move on by itself; a false answer leaves
            // next null and ends the loop.
            if (next == null && answer(root, account)) {
                settle();
                next = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    /** Lets timers, tasks and server calls finish. */
    private static void settle() throws InterruptedException {
        // Twenty rounds advance the looper clock by 10 seconds in all but take about 2 seconds of
        // real time. Each round runs tasks due within 500 ms, sleeps so worker threads can post
        // their results, then runs what they posted.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Fills in the sign-in form, or presses an OK button; false when the screen has neither. */
    private static boolean answer(View root, String[] account) {
        // The sign-in form wins over an OK button; isShown is false when the field or any parent
        // is hidden.
        View email = root.findViewById(R.id.email);
        if (email instanceof EditText && email.isShown()) {
            ((EditText) email).setText(account[0]);
            ((EditText) root.findViewById(R.id.password)).setText(account[1]);
            // The password field and the sign-in button are expected on the same screen as the
            // email field. performClick is true only when a click listener ran.
            return root.findViewById(R.id.buttonSignIn).performClick();
        }
        Button ok = find(root, "OK");
        return ok != null && ok.performClick();
    }

    /**
     * Depth-first search that returns the first shown Button whose text equals the given text
     * exactly; contentEquals also accepts styled text.
     */
    private static Button find(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText()) && v.isShown()) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Exact 480 by 800 measure specs give every picture the same size whatever display Robolectric
     * reports. The class's NATIVE graphics mode is what makes draw() produce real pixels; PNG is
     * lossless, so the quality argument has no effect.
     */
    private static void save(View root, File file) throws Exception {
        int w = 480, h = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
