/*
 * Shows the drawable bg_main in a ZoomableImageView so that zooming on a full-size bitmap can be
 * tried by hand.
 */
package com.ixdetor.android.ixdetor.tests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.util.ZoomableImageView;

public class ActivityTestImageZoom extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_activity_test_image_zoom);

        // decodeResource loads the entire resource into memory at full decoded size.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.bg_main);

        ZoomableImageView touch = (ZoomableImageView) findViewById(R.id.imageView);
        touch.setImageBitmap(bitmap);
    }
}
