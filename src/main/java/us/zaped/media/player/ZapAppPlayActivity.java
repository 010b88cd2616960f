package us.zaped.media.player;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ixdetor.android.ixdetor.R;

import us.zaped.android.util.log.L;

/**
 * The video player: plays the video (a file path or a stream URL) given in the "path" extra,
 * with the media controls.
 */
public class ZapAppPlayActivity extends Activity {
    public static final String EXTRA_PATH = "path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zap_app_play);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        L.d("ZapAppPlayActivity", "play " + path);
        VideoView video = (VideoView) findViewById(R.id.videoView);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(Uri.parse(path));
        video.requestFocus();
        video.start();
    }
}
