/*
 * Shows a debug screen with a text listing of the files under the app's internal files directory
 * and, if it exists, an image read from a fixed external-storage path. list() builds the text in
 * two passes. The first is a recursive walk that writes each file's size and absolute path. The
 * second covers only the top-level entries, writing files as size and name and directories as "d:"
 * with name and path.
 */
package com.ixdetor.android.ixdetor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import us.zaped.android.util.log.L;

public class ActivityDebug extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        TextView t = (TextView) findViewById(R.id.debug);
        t.setText(list().toString());

        // The image is decoded and shown only when this file exists; otherwise the ImageView keeps
        // whatever the layout gives it.
        File imgFile = new  File("/mnt/sdcard/path/e2e5fa5c-d39d-43ff-b104-8c26d86e6e97.png");

        if(imgFile.exists()){

            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            ImageView myImage = (ImageView) findViewById(R.id.imageView1);

            myImage.setImageBitmap(myBitmap);

        }
    }


    StringBuilder list() {
        L.d(toString(), "list()");
        StringBuilder sb=new StringBuilder();
        String appPath = getApplication().getApplicationContext().getFilesDir().getAbsolutePath();
        L.d(toString(), "list() appPath" + appPath);
        // The recursive pass writes into sb first, so each top-level file shows up twice: once
        // with its absolute path here, and once with its bare name below.
        list(appPath,sb);

        File dir = new File(appPath);
        String[] l = dir.list();
        for (int i = 0; i < l.length; i++) {
            File f = new File(appPath + File.separator + l[i]);
                if (f.isFile()) {
                    sb.append(f.length() + " " + f.getName());
                    sb.append('\n');

                } else {
                    sb.append("d: " + f.getName() + " " + f.getAbsolutePath());
                    sb.append('\n');
            }
            // Every top-level entry ends with an extra newline, so entries in this second pass are
            // separated by blank lines.
            sb.append('\n');
            }
        return sb;
    }
    /**
     * Depth-first walk that appends one "size path" line per file. Directories add no line of
     * their own, only their contents. If listFiles() returns null, nothing is added for that path.
     */
    public void list(String path,StringBuilder sb){
        File root=new File(path);
        File[] list=root.listFiles();
        if(list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    list(f.getAbsolutePath(),sb);
                }
                else{
                    sb.append(f.length()+" "+f.getAbsoluteFile()+"\n");
                    L.d(toString(), "File:" + f.getAbsoluteFile());
                }

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_debug, menu);
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }
}
