/*
 * Checks several standalone screens and utilities through Robolectric. ActivityDebug lists files
 * under the app's files directory, and ZoomableImageView clamps its scale and follows a drag. The
 * video player gets its URI from an extra, ActivityWebView hands back a downloaded file, and
 * ActivityWebViewGD finishes only on its redirect. UpdateChecker is compared against the server's
 * minimum version. Each test builds its activity with setup() and reads state back through
 * shadows; the update test restores the minimum version in finally.
 */
package com.ixdetor.android.ixdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixdetor.android.ixdetor.googledrive.ActivityWebViewGD;
import com.ixdetor.android.ixdetor.tests.ActivityTestImageZoom;
import com.ixdetor.android.ixdetor.util.UpdateChecker;
import com.ixdetor.android.ixdetor.util.ZoomableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.CloudServer;
import us.zaped.media.player.ZapAppPlayActivity;

/** The debug list, the zoom screen, the video player, the web page download and the update check. */
@RunWith(StubRunner.class)
public class SmallScreensTest {

    @Test
    public void debugListsThePrivateFiles() throws Exception {
        // A 5-byte file in a subdirectory, so the listing must show the size 5 before the file's
        // path and the directory with a d: prefix.
        File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "cache1");
        dir.mkdirs();
        Files.write(new File(dir, "song.mp3").toPath(), "12345".getBytes(StandardCharsets.UTF_8));
        Activity a = Robolectric.buildActivity(ActivityDebug.class).setup().get();
        String text = ((TextView) a.findViewById(R.id.debug)).getText().toString();
        assertTrue(text, text.contains("5 " + new File(dir, "song.mp3").getAbsolutePath()));
        assertTrue(text, text.contains("d: cache1 "));
    }

    /**
     * Reads the horizontal scale from the nine values of the image matrix.
     */
    private static float scale(ZoomableImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void zoomScreenShowsThePictureAndZoomsWithinItsLimits() {
        Activity a = Robolectric.buildActivity(ActivityTestImageZoom.class).setup().get();
        ZoomableImageView image = (ZoomableImageView) a.findViewById(R.id.imageView);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        // Scales outside the limits are clamped: after a factor of 10 the scale sits at MAX_SCALE,
        // and after 0.01 it sits at MIN_SCALE.
        image.zoom(2f, 0, 0);
        assertEquals(2f, scale(image), 0.01f);
        image.zoom(10f, 0, 0);
        assertEquals(ZoomableImageView.MAX_SCALE, scale(image), 0.01f);
        image.zoom(0.01f, 0, 0);
        assertEquals(ZoomableImageView.MIN_SCALE, scale(image), 0.01f);

        // A down at (10,10) and then a move to (40,30) drag the image by (30,20), which must show
        // as the matrix translation.
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertEquals(30f, values[Matrix.MTRANS_X], 0.01f);
        assertEquals(20f, values[Matrix.MTRANS_Y], 0.01f);
    }

    @Test
    public void playerPlaysTheVideoAtItsPath() {
        // The path extra is set on the VideoView, which must also be started.
        Activity a = Robolectric.buildActivity(ZapAppPlayActivity.class,
                new Intent().putExtra("path", "rtsp://127.0.0.1/video.mp4")).setup().get();
        ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.videoView));
        assertEquals("rtsp://127.0.0.1/video.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void webPageHandsBackTheFileItDownloads() throws Exception {
        // A local file opened through a file: URI, so the download reads real bytes without a
        // network.
        File source = File.createTempFile("page", ".torrent");
        Files.write(source.toPath(), "d4:infoe".getBytes(StandardCharsets.UTF_8));
        String url = source.toURI().toString();
        Activity a = Robolectric.buildActivity(ActivityWebView.class, new Intent().putExtra("url", url)).setup().get();
        WebView web = (WebView) a.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // Fires the WebView's download listener by hand with the page url, a torrent mime type and
        // a length of 8. The activity must then save the file, finish with RESULT_OK and put the
        // saved path under filepath, holding the same bytes.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/x-bittorrent", 8);
        Wait.until(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        File saved = new File(shadowOf(a).getResultIntent().getStringExtra("filepath"));
        assertEquals("d4:infoe", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void driveWebPageHandsBackOnlyItsRedirect() {
        String redirect = "https://app.example/oauth2callback";
        Activity a = Robolectric.buildActivity(ActivityWebViewGD.class, new Intent().putExtra(ActivityWebViewGD.EXTRA_REDIRECT, redirect)
                .putExtra(ActivityWebViewGD.EXTRA_URL_TO_OPEN, "https://accounts.example/signin")).setup().get();
        WebView web = (WebView) a.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A page other than the redirect leaves the screen open. The redirect with a query string
        // finishes it and returns the full URL under data.
        client.shouldOverrideUrlLoading(web, "https://app.example/help");
        assertFalse(a.isFinishing());
        client.shouldOverrideUrlLoading(web, redirect + "?code=42");
        assertTrue(a.isFinishing());
        assertEquals(redirect + "?code=42", shadowOf(a).getResultIntent().getStringExtra("data"));
    }

    @Test
    public void updateCheckAsksTheServersMinimumVersion() {
        try {
            // With minimum 1.10, version 1.9 needs an update while 1.10 and 2.0 do not. The
            // asserts therefore expect a numeric comparison per part, since as text 1.9 would sort
            // after 1.10.
            CloudServer.get().setMinimumAppVersion("1.10");
            assertTrue(new UpdateChecker().webCheckForUpdate("1.9"));
            assertFalse(new UpdateChecker().webCheckForUpdate("1.10"));
            assertFalse(new UpdateChecker().webCheckForUpdate("2.0"));
        } finally {
            // Put back even when an assert fails, so later tests see the minimum of 1.0 again.
            CloudServer.get().setMinimumAppVersion("1.0");
        }

        Activity update = Robolectric.buildActivity(ActivityUpdateGooglePlay.class).setup().get();
        update.findViewById(R.id.buttonUpdate).performClick();
        // The update button must open the market link for this app's package.
        assertEquals("market://details?id=com.ixdetor.android.ixdetor",
                shadowOf(update).getNextStartedActivity().getDataString());
    }
}
