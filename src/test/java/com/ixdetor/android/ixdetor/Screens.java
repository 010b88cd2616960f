package com.ixdetor.android.ixdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Test helper: follows the screens the app opens, letting its timers, tasks and server calls run. */
final class Screens {
    private Screens() {
    }

    /** The next screen the app opened, waited for while the clock moves on. */
    static Intent opened() {
        Intent[] next = new Intent[1];
        Wait.until(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return (next[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    /** Starts the next screen the app opened, which must be the given one. */
    static <T extends Activity> T follow(Class<T> expected) {
        Intent next = opened();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Clicks the shown view with the given text. */
    static void click(Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(a.getString(text), 1, found.size());
        assertTrue(found.get(0).performClick());
    }
}
