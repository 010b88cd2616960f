/*
 * Lets the user choose what to upload, or shows a file, a directory or a list of files named by
 * the launching intent, previews it and hands it to an upload service. onCreate reads the intent
 * extras into filePath, isDirectory and isMultipleFiles. Those flags then decide which views are
 * visible and whether the browse menu is inflated. While no path is set, gaining window focus
 * opens a picker, at most twice. The picker's result comes back in onActivityResult, which turns
 * the returned URI into a file path and refreshes the preview and file details. upload() passes
 * the path or path array, uuid, parent directory and passphrase to the service, then closes this
 * screen.
 */
package com.ixdetor.android.ixdetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetor.android.ixdetor.components.services.VideoUploadServiceTardisCloud;
import com.ixdetor.android.ixdetor.util.Util;

import java.io.File;
import java.util.Date;

import us.zaped.android.util.log.L;

public class ActivityVideoChooser extends Activity  {

	/**
	 * Bundle key used by onSaveInstanceState to save filePath and by onCreate to restore it.
	 */
	public static final String KEY_PATH = "path";
	
	/**
	 * Request code for the picker used before KitKat; its result is resolved later through
	 * updateDataOnTheScreen.
	 */
	private static final int PICK_VIDEO = 1;


	private static final int EDIT_PHOTO = 2;
	/**
	 * Request code for the ACTION_OPEN_DOCUMENT picker on KitKat and later; its result is resolved
	 * at once with Util.getPath.
	 */
	private static final int GALLERY_KITKAT_INTENT_CALLED = 234;

	/**
	 * URI from the latest picker result, read later by the runnable that updateDataOnTheScreen
	 * posts.
	 */
	private Uri selectedImageUri;
	private ImageView mResultImageView;
	/**
	 * Single chosen file or directory; while it is null or empty, focus gains reopen the picker
	 * and upload refuses unless a path array extra exists.
	 */
	private String filePath;
	private boolean isDirectory = false;
	/**
	 * Set when EXTRA_FILE_PATH holds a String array instead of a single String.
	 */
	private boolean isMultipleFiles = false;
	/**
	 * Counts focus gains while no path is set, so the picker opens automatically at most twice.
	 */
	private int cancelCounter = 0;

	private SharedPreferences sp;

	public static final String EXTRA_UUID = "uuid";
	public static final String EXTRA_PARENT_NAME = "parentName";
	public static final String EXTRA_PARENT_DIRECTORY = "parentDirectory";
	/**
	 * The same key carries either one path String or a String array of paths; the code reads it
	 * both ways.
	 */
	public static final String EXTRA_FILE_PATH = "filepath";
	public static final String EXTRA_FILE_CHOOSEN = "extra_fileChosen_proceeddirectlyto_upload";
	public static final String EXTRA_PASSPHRASE = "passphrase";
	public static final String EXTRA_ENCRYPT = "extra_encrypt";
	
	/**
	 * Prefixes matched against EXTRA_PARENT_NAME in addType to choose the MIME type and media
	 * collection.
	 */
	public static final String VIDEOS = "Video"; 
	public static final String PICTURES = "Pictures";
	public static final String MUSIC = "Music";

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_chooser);


		// Only a launching intent with this flag set may name a path; otherwise the file details
		// panel stays hidden.
		if (getIntent().getBooleanExtra(EXTRA_FILE_CHOOSEN, false)) {
			filePath=null;
			try {
				// When the extra holds a String array, Bundle's type check makes getStringExtra
				// return null, so filePath stays null and the array branch below takes over.
				filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);
			} catch (Exception e) {
				// maybe only one file
			}

			if (filePath!=null) {
				// decodeFile yields null for anything that is not a decodable image, and
				// updatePreview then leaves the preview as it was.
				updatePreview(decodeFile(filePath));
				updateFileName(filePath);
			}

			try {
				// A directory hides the single-file views and lists its entries in the directory
				// panel instead.
				if (filePath!=null && new  File(filePath).isDirectory()) {
					TextView aboutTextView = (TextView) findViewById(R.id.aboutUsText);
					aboutTextView.setText(R.string.lbl_selected_a_directory);
					isDirectory=true;
					updateFilesNameFromDirectory(filePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Each path goes on its own line, so {"a", "b"} is shown as "a\nb\n" in a multi-line
			// fileName view.
			if (getIntent().getStringArrayExtra(EXTRA_FILE_PATH)!=null) {
				isMultipleFiles=true;
				TextView aboutTextView = (TextView) findViewById(R.id.aboutUsText);
				aboutTextView.setText(R.string.lbl_selected_files);

				String[] files = getIntent().getStringArrayExtra(EXTRA_FILE_PATH);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < files.length; i++) {
					sb.append(files[i]);
					sb.append("\n");
				}
				TextView fileNameTv = (TextView)findViewById(R.id.fileName);
				fileNameTv.setSingleLine(false);
				updateFileName(sb.toString());

			}
		}

		// A saved path from recreation, such as a rotation, replaces any path taken from the
		// intent.
		if (savedInstanceState!=null) {
			filePath = savedInstanceState.getString(KEY_PATH);
			if (!TextUtils.isEmpty(filePath)) {
				updatePreview(decodeFile(filePath));
			}
		}

		// sp must be set before checkEncryptionPhraseSet and upload, which both read from it.
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		if (getIntent().getBooleanExtra(EXTRA_ENCRYPT, false)) {
			if (!checkEncryptionPhraseSet()) {
				showEnterEncryptionTaskDialog();
			} 
			Toast.makeText(this, R.string.inf_encryption_phrase_set, Toast.LENGTH_LONG).show();
		}
		
		findViewById(R.id.photo_edit_container).setVisibility(View.GONE);
		
		// A directory hides the name line; several files hide the grid and show the joined list;
		// with no chosen file the details panel is hidden.
		if (getIntent().getBooleanExtra(EXTRA_FILE_CHOOSEN, false)) {

			if (isDirectory) {
				findViewById(R.id.fileName).setVisibility(View.GONE);
			}else {
				findViewById(R.id.fileName).setVisibility(View.VISIBLE);
			}

			if (isMultipleFiles) {
				findViewById(R.id.fileDetails).setVisibility(View.VISIBLE);
				findViewById(R.id.gridView1).setVisibility(View.GONE);
				findViewById(R.id.fileName).setVisibility(View.VISIBLE);

			}else {
				findViewById(R.id.fileDetails).setVisibility(View.VISIBLE);					
			}

		}else {
			findViewById(R.id.fileDetails).setVisibility(View.GONE);
		}

		// Rebuilds the options menu with the flags now set, so onCreateOptionsMenu leaves the
		// browse item out.
		if (isDirectory || isMultipleFiles) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * show dialog to enter the encryption passphrase
	 * and store it in the preferences
	 */
	private void showEnterEncryptionTaskDialog() {

		// OK stores the typed text under the passphrase key with a synchronous commit; Cancel
		// stores nothing, so checkEncryptionPhraseSet stays false.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.lbl_encrypt_item);
		alert.setMessage(R.string.inf_how_to_encrypt);

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(R.string.lbl_action_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String passPhrase = input.getText().toString();
				sp.edit().putString("com.ixdetor.android.tardisboxtb800.PASSPHRASE", passPhrase).commit();		  
			}
		});

		alert.setNegativeButton(R.string.lbl_cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		alert.show();
	}
	/**
	 * True once any value has been stored under the passphrase key by the dialog's OK button.
	 */
	boolean checkEncryptionPhraseSet() {
		return sp.contains("com.ixdetor.android.tardisboxtb800.PASSPHRASE");
		
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		L.v(toString(), "MediaChooser onWindowFocusChanged: "+hasFocus);

		// Thanks to short-circuiting, cancelCounter only grows on focus gains with no path: 0<2
		// and 1<2 open the picker, 2<2 stops it, for example after the user cancels twice.
		if (hasFocus && TextUtils.isEmpty(filePath) && cancelCounter++ < 2 ) {

			// A path array means the selection is already made, so no picker is opened.
			if ( getIntent().getStringArrayExtra(EXTRA_FILE_PATH)==null) {
				browse(null);
			}	
		}
		
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PATH, filePath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (!isDirectory && !isMultipleFiles)
			getMenuInflater().inflate(R.menu.activity_video_chooser, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// The browse item reopens the picker; any other item goes to the default handling.
		switch (item.getItemId()) {

		case R.id.action_browse:
			browse(null);
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		L.v(toString(), "MediaChooser onPause: "+filePath);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		L.v(toString(), "MediaChooser onRestart: "+filePath);
		super.onRestart();
	}

	@Override
	protected void onResume() {
		L.v(toString(), "MediaChooser onResume: "+filePath);
		super.onResume();
	}

	private void updatePreview(Bitmap b) {
		if (b!=null) {
			ImageView preview = (ImageView) findViewById(R.id.preview);
			if (preview!=null) {
				preview.setImageBitmap(b);
			}
		}
	}

	/**
	 * A path array extra takes priority over filePath, and the service gets it under the same
	 * "imageFilePath" key as a single path.
	 */
	public void upload(View target) {
		if (filePath==null && getIntent().getStringArrayExtra(EXTRA_FILE_PATH)==null) {
			Toast.makeText(getApplicationContext(), "Please select something to upload!", Toast.LENGTH_LONG).show();
		} else {
			Intent i = new Intent(this, VideoUploadServiceTardisCloud.class);
			if ( getIntent().getStringArrayExtra(EXTRA_FILE_PATH)!=null) {
				i.putExtra("imageFilePath", getIntent().getStringArrayExtra(EXTRA_FILE_PATH));
			}else {
				i.putExtra("imageFilePath", filePath);
			}

			i.putExtra("uuid", getIntent().getStringExtra(EXTRA_UUID));
			i.putExtra("parentDirectory", getIntent().getStringExtra(EXTRA_PARENT_DIRECTORY));
			// Sends "" when the encrypt box was not ticked or no passphrase was ever stored.
			i.putExtra("passphrase", getIntent().getBooleanExtra(EXTRA_ENCRYPT, false) ? sp.getString("com.ixdetor.android.tardisboxtb800.PASSPHRASE", "") : "");

			// The service carries on with the upload after finish() closes this screen.
			startService(i);

			L.d(toString(), "upload started: url: "+getIntent().getStringExtra("apiUrl")+" filePath: "+filePath + " uuid"+ getIntent().getStringExtra(EXTRA_UUID)+" parentDir "+ getIntent().getStringExtra(EXTRA_PARENT_DIRECTORY));
			Toast.makeText(getApplicationContext(), "Upload started!", Toast.LENGTH_LONG).show();

			finish();
		}
	}



	public String addType(Intent intent) {

		String type = "*";
		try {
			String directoryName = getIntent().getExtras().getString(EXTRA_PARENT_NAME);
			
			if (directoryName.startsWith(VIDEOS)) {
				type = "video/*";
				intent.setData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			}else if (directoryName.startsWith(PICTURES)) {
				type = "image/*";
				intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}else if (directoryName.startsWith(MUSIC)) {
				type = "audio/*";
				intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			}
		} catch (Exception e) {
			// no parent name given, accept any type
		}
		intent.setType(type);
		return type;

	}
	
	
	/**
	 * Opens a picker for the file to upload.
	 */
	@SuppressLint("NewApi")
	public void browse(View t) {
		// KitKat and later use the document picker. Older versions use ACTION_PICK for images and
		// video, which relies on the collection URI addType set, and ACTION_GET_CONTENT for
		// everything else, through a chooser. On older versions any exception while building or
		// starting the intent is shown as a toast and logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			addType(intent);
			startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);

		} else {
			try {
				
				Intent intent = new Intent();
				String type = addType(intent);
				
				if ("image/*".equals(type) || "video/*".equals(type)) {
					intent.setAction(Intent.ACTION_PICK);
				} else {
					intent.setAction(Intent.ACTION_GET_CONTENT);
				}
				startActivityForResult(Intent.createChooser(intent, "Select a file"),PICK_VIDEO);

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				L.e(toString(), e.getMessage(), e);
			}
		}
	}


	@SuppressLint("All")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled result leaves filePath unchanged, so a later focus gain may open the picker
		// again within the cancelCounter limit. An unknown request code closes the activity.
		switch (requestCode) {

		case EDIT_PHOTO:
			break;

		case PICK_VIDEO:
			if (resultCode == RESULT_OK) {
				// Resolution is deferred to a posted runnable that tries the media store query
				// before falling back to the URI itself.
				selectedImageUri = data.getData();

				updateDataOnTheScreen();

			}
			break;

		case GALLERY_KITKAT_INTENT_CALLED:
			if (resultCode == RESULT_OK) { 
				selectedImageUri = data.getData();
				new Util();
				filePath = Util.getPath(this, selectedImageUri);
				updatePreview(decodeFile(filePath));
				updateFileName(filePath);
			}
			break;


		default:
			finish();
		}

	}

	/**
	 * Returns File.renameTo's result, or false if it throws.
	 */
	private boolean renameAviaryFile(String absPath, String newName) {
		boolean result=false;
		try {
			File from = new File(absPath);
			File to = new File(newName);
			result = from.renameTo(to);
		} catch (Exception e) {
			L.e(ActivityVideoChooser.class.toString(), ActivityVideoChooser.class.toString()+" ", e);
			result=false;
		}

		return result;
	}

	/**
	 * The Handler is bound to the calling thread's looper, here the main thread from
	 * onActivityResult, so the runnable runs there after the current callback. The resolved path
	 * is preferred; failing that, the URI path is used, and if both are null a toast is shown. Any
	 * other exception is reported as an internal error toast.
	 */
	public void updateDataOnTheScreen() {

		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {

				try {
					L.d(ActivityVideoChooser.class.toString(), "uri: "+selectedImageUri.toString());
					String filemanagerstring;
					String selectedImagePath;

					// getPath throws when the content URI has no DATA column or the query gives no
					// cursor. The fallback uses the raw URI string. If renaming "aviary" to
					// "ixdetor" in it succeeds, the renamed path is used.
					try {
						filemanagerstring = selectedImageUri.getPath();
						selectedImagePath = getPath(selectedImageUri);	
					} catch (Exception e) {	
						filemanagerstring = selectedImageUri.toString();
						String newFile = filemanagerstring.replaceAll("aviary", "ixdetor");
						boolean renamed = renameAviaryFile( filemanagerstring, newFile);

						if (renamed) {
							selectedImagePath = newFile;
						}else {
							selectedImagePath = filemanagerstring;
						}
					}
					L.d(ActivityVideoChooser.class.toString(), "selectedImagePath: "+selectedImagePath);

					if (selectedImagePath != null) {

						filePath = selectedImagePath;
						updatePreview(decodeFile(filePath));
						updateFileName(selectedImagePath);
					}
					else if (filemanagerstring != null) {

						filePath = filemanagerstring;
						updatePreview(decodeFile(filePath));
						updateFileName(filemanagerstring);
					}
					else {
						Toast.makeText(getApplicationContext(), "Unknown path", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Internal error " + e.getMessage(), Toast.LENGTH_LONG).show();
				}	
			}
		});
	}


	/**
	 * loadInBackground is called directly, so the query runs synchronously on the calling thread.
	 * moveToFirst's result is not checked, so an empty cursor makes getString throw, and
	 * updateDataOnTheScreen catches that. The cursor is closed only when the read succeeds.
	 */
	private String getPath(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(this, contentUri, proj, null,
				null, null);
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}

	/**
	 * First pass reads only the bounds. Second pass decodes with a power-of-two sample size that
	 * brings both sides under 1024. For a 3000x2000 image: 3000 gives scale 2 at 1500x1000, 1500
	 * gives scale 4 at 750x500, then the loop stops. When the bounds cannot be read, outWidth is
	 * -1, scale stays 1 and the decode returns null.
	 */
	public Bitmap decodeFile(String filePath) {

		int scale = 1;

		// Decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		int width_tmp = options.outWidth;
		int height_tmp = options.outHeight;
		scale = 1;
		while (true) {
			if (width_tmp >= 1024 || height_tmp >= 1024) {
				scale *= 2;
				width_tmp /= 2;
				height_tmp /= 2;
			} else {
				break;
			}
		}

		// Decode bitmap with inSampleSize set
		final BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
		scaledOptions.inSampleSize = scale;
		return BitmapFactory.decodeFile(filePath, scaledOptions);
	}

	/**
	 * Only IndexOutOfBoundsException is caught here; it hides the details panel. updateFileDetails
	 * handles its own failures.
	 */
	public void updateFileName(String filePath) {
		try {
			TextView fileNameTv = (TextView)findViewById(R.id.fileName);
			fileNameTv.setText(filePath);
			updateFileDetails(filePath);	
		} catch (IndexOutOfBoundsException  e) {
			e.printStackTrace();
			findViewById(R.id.fileDetails).setVisibility(View.GONE);
		}


	}

	/**
	 * Entries are listed as "- name\n" lines in the order File.list returns them.
	 */
	public void updateFilesNameFromDirectory(String directoryPath) {
		findViewById(R.id.directoryDetails).setVisibility(View.VISIBLE);	
		findViewById(R.id.gridView1).setVisibility(View.GONE);
		findViewById(R.id.fileName).setVisibility(View.GONE);
		findViewById(R.id.preview).setVisibility(View.GONE);
		Log.d(toString(), "updateFilesNameFromDirectory: " + directoryPath);
		TextView dirNameTv = (TextView)findViewById(R.id.dirName);
		dirNameTv.setText(directoryPath);

		StringBuilder sb = new StringBuilder();

		try {
			File f = new File(directoryPath);	
			String[] files = f.list();
			for (int i = 0; i < files.length; i++) {
				sb.append("- "+files[i]+"\n");
			}
			Log.d(toString(), "updateFilesNameFromDirectory: " + sb.toString());
			TextView fileHeaders = (TextView)findViewById(R.id.fileLists);
			fileHeaders.setText(sb.toString());
			fileHeaders.setSingleLine(false);
		} catch (IndexOutOfBoundsException e) {
			findViewById(R.id.fileDetails).setVisibility(View.GONE);
		}


	}

	/**
	 * Fills size via ActivityHome.readableFileSize, name and last-modified date from the File. Any
	 * exception hides the details panel instead.
	 */
	private void updateFileDetails(String filePath) {

		try {
			File f = new File(filePath);

			TextView fileSizeTv = (TextView)findViewById(R.id.size);
			fileSizeTv.setText( ActivityHome.readableFileSize(f.length()));

			TextView fileNameTv = (TextView)findViewById(R.id.name);
			fileNameTv.setText(""+f.getName());

			TextView fileDateTv = (TextView)findViewById(R.id.date);
			fileDateTv.setText(new Date(f.lastModified()).toLocaleString());

			findViewById(R.id.fileDetails).setVisibility(View.VISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
			findViewById(R.id.fileDetails).setVisibility(View.GONE);
		}

	}


}
