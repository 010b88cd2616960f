/*
 * Displays one gallery image. The fragment takes a file record from its arguments and shows its
 * name, then downloads the file to a local path inside the model's directory and decodes it scaled
 * to the screen. The nested AsyncTask runs the download off the main thread, writes percent
 * progress into a text view and holds a partial wake lock while it runs. On success it hides the
 * progress indicator and sets the bitmap. onStop clears the shown image and onStart reruns the
 * whole load when one had been showing, which skips the network when the local file already
 * matches the expected size.
 */
package com.ixdetor.android.ixdetor.imagegallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.model.ModelUtils;
import com.ixdetor.android.ixdetor.util.StorageHelper;
import com.ixdetor.android.tardisboxnet.model.File;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import us.zaped.android.util.log.L;

public class PlaceholderFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_SECTION_ELEMENT = "section_element";
    private View rootView;
    /**
     * Set by onStop when it removed a shown image, and read by onStart to decide whether to load
     * again.
     */
    private boolean imageDropped;

    /**
     * Packs the page number and the file record into the arguments bundle, so both survive the
     * system recreating the fragment.
     */
    public static PlaceholderFragment newInstance(int sectionNumber, File element) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putParcelable(ARG_SECTION_ELEMENT, element);
        fragment.setArguments(args);
        return fragment;
    }

    public PlaceholderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_activity_image_view_pager, container, false);
        TextView textView = (TextView) rootView.findViewById(R.id.section_label);
        textView.setText(((File)getArguments().getParcelable(ARG_SECTION_ELEMENT)).getOriginalName());
        downloadImageAndUpdateView();
        return rootView;
    }

    /**
     * Builds the local path from the app's local file folder, then the model's directory path,
     * then the file's original name. It starts the download task with url, local path, type and
     * size as its four arguments, in that order.
     */
    private void downloadImageAndUpdateView(){
        imageDropped = false;
        File file = getArguments().getParcelable(ARG_SECTION_ELEMENT);
        String url = file.getFileURL();
        String originalFileName = file.getOriginalName();
        String fileType = file.getFileType();
        String filesize = file.getFileSize();
        L.d(getActivity().toString(), String.format("url: %s", url));
        String directory = new ModelUtils().getLocalFilePath(getActivity()) + java.io.File.separator + ((App) getActivity().getApplication()).getModel().getDirectoryPath();
        String localPath = directory + java.io.File.separator + originalFileName;
        // An original name such as "../x.jpg" resolves outside the directory, so nothing is
        // downloaded and the page keeps its progress indicator.
        if (!isInsideDirectory(new java.io.File(directory), new java.io.File(localPath))) {
            L.d(getActivity().toString(), "file name outside of directory: " + originalFileName);
            return;
        }
        DownloadImageTask downloadImageTask = new DownloadImageTask(getActivity());
        downloadImageTask.execute(url, localPath, fileType, filesize);

    }

    private static boolean isInsideDirectory(java.io.File directory, java.io.File file) {
        try {
            // Canonical paths resolve "..", "." and symbolic links before the comparison, so only
            // the real location counts.
            String base = directory.getCanonicalPath();
            // Appending a separator stops a sibling such as /data/pics2/a.jpg from matching the
            // base /data/pics.
            if (!base.endsWith(java.io.File.separator)) {
                base = base + java.io.File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }
    public class DownloadImageTask extends AsyncTask<String, Integer, String> {
        private PowerManager.WakeLock mWakeLock;
        /**
         * Keeps the arguments so onPostExecute can find the saved file at index 1.
         */
        private String[] urls;
        public DownloadImageTask(Context context) {
        }

        @Override
        protected String doInBackground(String... sUrl) {
            this.urls = sUrl;
            boolean useSDCard = true;
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                String path = "";
                long memorysize = 0;
                // Chooses which volume's free space is checked: external storage when it is
                // writable, otherwise the data directory.
                useSDCard = new StorageHelper().isExternalStorageAvailableAndWriteable();
                if (useSDCard) {
                    StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                    memorysize = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
                } else {
                    path = Environment.getDataDirectory().getPath();
                    StatFs statFs = new StatFs(path);
                    memorysize = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
                }
                // sUrl[3] is the expected size in bytes; a value that is not a number throws, and
                // the catch turns that into the returned message.
                if (memorysize < Long.parseLong(sUrl[3]))
                    return "You haven't enough space on your " + (useSDCard ? "sd card." : "device.");
                java.io.File f = new java.io.File(sUrl[1]);
                // A file already on disk whose length equals the expected size is reused without
                // contacting the server; the two are compared as decimal strings.
                if (f != null && f.exists() && String.valueOf(f.length()).equals(sUrl[3])) {
                    L.d(getActivity().toString(), "DownloadTask.doInbackground() " + sUrl[1] + " file downloaded returning");
                    return "success";
                }
                if (f != null && !f.exists()) {
                    // Creates the parent folders, taken as everything before the last separator of
                    // the target path.
                    java.io.File pathToCreate = new java.io.File(f.toString().substring(0, f.toString().lastIndexOf(java.io.File.separator)));
                    pathToCreate.mkdirs();
                }
                L.d(getActivity().toString(), "DownloadTask.doInbackground() downloading url: " + sUrl[0] + " to file: " + sUrl[1]);
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // Any status other than 200 ends the task with the code and message as its result.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                if (useSDCard) {
                    output = new FileOutputStream(sUrl[1]);
                } else {
                    output = new FileOutputStream(sUrl[1]);
                }
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Cancelling stops the copy between chunks and yields null.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // Progress is only published when the server sent a length; for example, 2048
                    // of 8192 bytes reports 25.
                    if (fileLength > 0) {
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, such as a bad URL or a read error, returns the exception's text as
                // the result.
                return e.toString();
            } finally {
                // The streams are closed and the connection dropped on every exit path, including
                // the early returns inside the try.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            return "success";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running during the download even if the screen
            // turns off; onPostExecute releases it.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            TextView textViewPercentage = (TextView) rootView.findViewById(R.id.textView);
            textViewPercentage.setText("" + progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Released first, so every outcome gives up the lock, including one where the code
            // below throws.
            mWakeLock.release();
            try {
                // There are three outcomes: null, the literal "success", or any other string,
                // which is shown to the user as the failure reason.
                if (result == null) {
                        Toast.makeText(getActivity(), "Something went wrong. Empty result -3!", Toast.LENGTH_LONG).show();
                } else if ("success".equals(result)) {
                    L.d(getActivity().toString(), "DownloadImageTask.doInbackground() result: " + result);
                    rootView.findViewById(R.id.progressIndicator).setVisibility(View.GONE);
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    int screenWidth = display.getWidth();  // deprecated
                    int screenHeight = display.getHeight();  // deprecated
                    ImageView im = (ImageView) rootView.findViewById(R.id.imageView);
                    Bitmap bmp = decodeFile(new java.io.File(urls[1]), screenWidth, screenHeight);
                    im.setImageBitmap(bmp);

                } else {
                    rootView.findViewById(R.id.progressIndicator).setVisibility(View.GONE);
                    Toast.makeText(getActivity(), String.format("Your file was not downloaded! (%s)", result), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Decodes twice: first only the bounds to learn the image size, then the pixels at a
         * power-of-two sample size. The scale doubles while half the scaled width or height still
         * reaches the target. A 4000x3000 image for a 1080x1920 screen gets scale 2 (2000>=1080;
         * then 1000 and 750 both fall short) and decodes to 2000x1500. Returns null if the file
         * cannot be read.
         */
        public Bitmap decodeFile(java.io.File f, int requiredWidth, int requiredHeight){
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                FileInputStream in = new FileInputStream(f);
                BitmapFactory.decodeStream(in, null, o);
                in.close();
                L.d(getActivity().toString(), "cdecodeFile: " + requiredWidth + " " + requiredHeight);

                int scale=1;
                while(o.outWidth/scale/2>=requiredWidth || o.outHeight/scale/2>=requiredHeight)
                    scale*=2;
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize=scale;
                L.d(getActivity().toString(), "calculated size: scale: " + scale + " " + o.outWidth/scale + " " + o.outHeight/scale);
                in = new FileInputStream(f);
                bitmap = BitmapFactory.decodeStream(in, null, o2);
                in.close();
            } catch (IOException e) {}
            return bitmap;
        }
    }

    /**
     * Picks the rounded ratio of raw to requested size on the side with the smaller ratio, and 1
     * when the image already fits. For a 4000x3000 image and a 1000x1000 request, the ratios are 4
     * and 3, so it returns 3; the result need not be a power of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Rounded ratios of the raw size to the requested size
            final int heightRatio = Math.round((float)height / reqHeight);
            final int widthRatio = Math.round((float)width / reqWidth);

            // Choose the smaller ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * A page whose image onStop dropped, and whose view was kept, shows it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (imageDropped) {
            downloadImageAndUpdateView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Records whether an image was showing before clearing it, so onStart only reloads
            // pages that had one; any exception here is swallowed.
            imageDropped = ((ImageView) rootView.findViewById(R.id.imageView)).getDrawable() != null;
            ((ImageView) rootView.findViewById(R.id.imageView)).setImageDrawable(null);
            L.d(getActivity().toString(), "im view set to null");
        }catch(Exception e){}
    }
}
