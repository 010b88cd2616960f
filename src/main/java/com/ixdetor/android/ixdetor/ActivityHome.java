package com.ixdetor.android.ixdetor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.ixdetor.android.ixdetor.components.services.DownloadFilesTardisCloud;
import com.ixdetor.android.ixdetor.imagegallery.ActivityImageViewPager;
import com.ixdetor.android.ixdetor.imagegallery.ParcelableArrayList;
import com.ixdetor.android.ixdetor.model.Model;
import com.ixdetor.android.ixdetor.model.ModelUtils;
import com.ixdetor.android.ixdetor.mp3.ActivityLocalAudioFiles;
import com.ixdetor.android.ixdetor.mp3.ActivitySongPlayerLister2;
import com.ixdetor.android.ixdetor.mp3.Song;
import com.ixdetor.android.ixdetor.payments.ActivityChoosePayment;
import com.ixdetor.android.ixdetor.settings.ActivitySettingsViewPager;
import com.ixdetor.android.ixdetor.tests.ActivitynavDrawyer;
import com.ixdetor.android.ixdetor.util.StorageHelper;
import com.ixdetor.android.tardisboxnet.Playlists;
import com.ixdetor.android.tardisboxnet.StorageReaderHelper;
import com.ixdetor.android.tardisboxnet.TardisNetworkClient;
import com.ixdetor.android.tardisboxnet.model.BasicData;
import com.ixdetor.android.tardisboxnet.model.File;
import com.ixdetor.android.tardisboxnet.model.Playlist;
import com.ixdetor.android.tardisboxnet.model.PlaylistData;
import com.ixdetor.android.tardisboxnet.model.UserData;
import com.ixdetor.android.tardisboxnet.model.UserFiles;

import filechooser.FileChooser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;
import us.zaped.media.player.ZapAppPlayActivity;

public class ActivityHome extends ActivitynavDrawyer {
	/**
	 * Player shared with the Player task, which sets its source and starts it; each call of
	 * playAudioStreamMPAsync replaces it with a fresh instance.
	 */
	private MediaPlayer	mediaPlayer;
	private Button		btn;
	private boolean		playPause;
	/**
	 * Cleared by Player.onPostExecute once asynchronous preparation has been requested for the
	 * current stream.
	 */
	private boolean		intialStage	= true;

	final CharSequence[]	library			= {"Video Channel 1", "Video Channel 2", "My Video 1", "My Video 2"};

	/**
	 * Request code for the system content pickers; their result is resolved by getPath and stored
	 * as the model's file path.
	 */
	private static final int	FILE_SELECT_CODE							= 0;
	/**
	 * Request code for the web view opened by openBrowser; a non-empty "filepath" extra in its
	 * result is stored in the model and offered to send through displayAsk.
	 */
	public static final int		REQUEST_DOWNLOAD_TORRENT					= 3300;
	public static final int		REQUEST_CODE_FETCH_TORRENTS_Y				= 3301;
	public static final int		REQUEST_CODE_CHOOSE_TORRENTS_Y				= 3302;
	/**
	 * Request code whose result closes this screen when the returned intent carries
	 * EXTRA_FINISH_ACTIVITY, whatever the result code.
	 */
	public static final int		REQUEST_CODE_ACCOUNT_SETTINGS_ACCOUNT		= 8;
	public static final String	EXTRA_FINISH_ACTIVITY						= "EXTRA_FINISH_HOME_ACTIVITY";

	public static final String	TAG											= "ActivityHome";
	/**
	 * Request code for the in-app FileChooser launched from the upload dialog; its result is
	 * handed to ActivityVideoChooser, which uploads into the open folder.
	 */
	private static final int	FILECHOOSER_RESULTCODE						= 7;

	/**
	 * Default shared preferences, assigned in initActivity; silentLogin reads the stored
	 * credentials and writes the login result through it, so initActivity must run before
	 * silentLogin.
	 */
	private SharedPreferences	sp;

	/**
	 * Preference flag set once the user picks OK or never-ask in the like dialog; while it is
	 * false, checkFBLike offers that dialog again on each start.
	 */
	public static final String	KEY_FACEBOOK_LIKE							= "com.ixdetor.android.ixdetor.fblike";

	private static final String	FACEBOOK_PAGE_ID							= "YOUR_FACEBOOK_PAGE_ID";
	private static final String	FACEBOOK_PAGE_ADDRESS						= "https://www.facebook.com/examplepage";

	/**
	 * Preference flags for one-time notices: each becomes true when the user presses OK on the
	 * matching dialog, after which that notice is not shown again.
	 */
	public static final String	KEY_INFO_CHANGES20150521					= "com.ixdetor.android.ixdetor.changes20150521";
	public static final String	KEY_INFO_CHANGES201501005					= "com.ixdetor.android.ixdetor.changes20151005";
	public static final String	KEY_INFO_CHANGES201501007					= "com.ixdetor.android.ixdetor.changes20151007";
	public static final String	KEY_INFO_BACKUP_FEATURE_PROMO				= "com.ixdetor.android.ixdetor.backupFeaturePromo";
	public static final String	KEY_INFO_CHANGES20160312					= "com.ixdetor.android.ixdetor.changes20160312";
	public static final String	KEY_INFO_CHANGES20160510					= "com.ixdetor.android.ixdetor.changes20160510";

	/**
	 * Shared download progress dialog, created lazily by getProgressDialog and set to null in
	 * onPause after dismissal, so code must go through getProgressDialog or check for null before
	 * using it.
	 */
	private ProgressDialog		mProgressDialog;

	/**
	 * Action labels that are shown in the item menu and also serve as dispatch keys: moreClicked
	 * compares the picked label with them and MenuAdapterItem picks the icon by them, so changing
	 * a value changes both the text and the branch taken.
	 */
	private static final String	ACTION_PLAYALL								= "Play All";
	public static final String	ACTION_OPEN									= "Open";
	public static final String	ACTION_DOWNLOAD								= "Download";
	public static final String	ACTION_MOVE									= "Move";
	public static final String	ACTION_COPY									= "Copy";
	public static final String	ACTION_RENAME								= "Rename";
	public static final String	ACTION_SHARE								= "Share";
	public static final String	ACTION_DELETE								= "Delete";
	public static final String	ACTION_NONE									= "NONE";
	public static final String	ACTION_DOWNLOAD_FOLDER						= "Download Folder";
	public static final String	ACTION_ADD_TO_PLAYLIST						= "Add to Playlist";
	/**
	 * Id of the top-level directory; comparing against it decides the "true"/"false" root flag
	 * sent with listing and folder-creation requests, and it marks items whose folder actions are
	 * restricted in moreClicked.
	 */
	public static final String	ROOT_FOLDER_ID								= "0";
	private static final String	ACTION_PASTE								= "Paste";

	/**
	 * Options menu kept from onCreateOptionsMenu so parseData can show or hide the Play All item
	 * after every listing; it stays null until the menu is first built, and parseData skips that
	 * step meanwhile.
	 */
	private Menu				currentMenu;
	/**
	 * Encryption type values compared with a file's type in live; only DEFAULT makes the download
	 * ask for a pass phrase and use the encrypted download task.
	 */
	private static final String	ENCRYPTION_TYPE_VALUE_NONE					= "NONE";
	private static final String	ENCRYPTION_TYPE_VALUE_DEFAULT				= "DEFAULT";
	/**
	 * Encrypt checkbox state captured when a FileChooser is launched and read back in
	 * onActivityResult, because the upload dialog is already dismissed by the time the chooser
	 * returns.
	 */
	private boolean				encrypt										= false;
	/**
	 * Prefix to which a shared item's sharedFileUUID is appended in displayAskToShare to form the
	 * link that is sent.
	 */
	private static final String	HTTP_SHARE_BASE_URL_FOLDER					= "https://cloudfiles.example/shared-folder/";

	/**
	 * Receives the refresh broadcast registered in onResume; the changed directory id arrives in
	 * the "parentDirectory" extra and is compared with the top of the key stack, which is the
	 * folder currently on screen.
	 */
	private BroadcastReceiver	refreshReceiver								= new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			L.d(toString(), "refreshReceiver intent: " + intent);
			L.d(toString(), "refreshReceiver intent extras: " + intent.getExtras());
			try {
				// With an empty key stack the index is -1 and get throws; the catch below absorbs
				// it, so no refresh happens before the first listing has been requested.
				final String dirId = ((App) getApplication()).getModel().getKeys()
						.get(((App) getApplication()).getModel().getKeys().size() - 1);
				// refresh only when the changed directory is the one shown
				if (dirId != null && dirId.equals(intent.getStringExtra("parentDirectory"))) {
					// refreshContent pops the top key and fetches that folder again, leaving the
					// stack depth as it was.
					refreshContent();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitynav_drawyer);

		// The drawer toggle and the layout must exist before initActivity, which installs the
		// action bar spinner and reads views from this layout.
		setUpScreen();

		setTitle(R.string.app_name);

		initActivity();
	}

	@Override
	protected void setUpScreen() {
		super.setUpScreen();

		// Clicks on the navigation icon go through onBackPressed, so while a folder is open the
		// back arrow shown by getData moves one level up just like the Back key.
		toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// called every time the navigation icon is pressed
				onBackPressed();
			}
		});
	}

	@Override
	public void setSupportProgressBarIndeterminateVisibility(final boolean visible) {
		// Shows or hides the indeterminate ProgressBar that initActivity installs as the action
		// bar's custom view; the background tasks call it in onPreExecute and onPostExecute to
		// mark a request in flight.
		getSupportActionBar().getCustomView().setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Installs the action bar spinner, draws the cached listing or fetches the root, restores the
	 * stored sign-in, schedules the one-time notices and starts the delayed silent sign-in;
	 * onNewIntent runs all of it again.
	 */
	public void initActivity() {

		final ProgressBar progressBar = new ProgressBar(this);
		progressBar.setVisibility(View.GONE);
		progressBar.setIndeterminate(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(progressBar);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		findViewById(R.id.debug).setVisibility(View.GONE);

		setSupportProgressBarIndeterminateVisibility(false);

		// check if cache is available and ready

		final UserFiles cache = ((App) getApplication()).getModel().getCacheUserFiles().getCache().get(ROOT_FOLDER_ID);

		// A cached root entry means a listing was already parsed in this process, so the list is
		// redrawn from the "last" cache entry without a network call; otherwise getData pushes the
		// root id and fetches it.
		if (cache != null) {
			setUpList();
		} else {
			getData(ROOT_FOLDER_ID, null);
		}

		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		// Builds the shared dialog now so the download tasks find it non-null in onPreExecute.
		getProgressDialog();

		// Raw sign-in response saved by silentLogin; it is empty when nothing has been saved yet,
		// in which case the model keeps whatever user data it already holds.
		final String loginResult = sp.getString("com.ixdetor.android.tardisboxtb800.LOGINRESULT", "");
		L.d(this.toString(), "login result stored: " + !TextUtils.isEmpty(loginResult));
		// after a restart the stored sign-in holds the user until the silent sign-in renews it
		if (!TextUtils.isEmpty(loginResult) && ((App) getApplication()).getModel().getUserData() == null) {
			((App) getApplication()).getModel().setUserData(new UserData(loginResult));
		}

		showInformationMessagesAndWarnings();

		// Runs last so the stored user data above is already in the model when the renewed sign-in
		// replaces it five seconds later.
		silentLogin();
	}

	/**
	 * Offers the newest release notice until it is acknowledged; only once the flag is set does
	 * the like prompt get scheduled, so at most one of the two dialogs is queued per call.
	 */
	private void showInformationMessagesAndWarnings() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// New Release
		if (!prefs.getBoolean(ActivityHome.KEY_INFO_CHANGES20160510, false)) {
			final String inf = getString(R.string.inf_message20160510);
			showInformation(inf, ActivityHome.KEY_INFO_CHANGES20160510);
		} else {
			checkFBLike();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent for the running instance re-runs initActivity, which redraws or refetches
		// the list and schedules the notices and the silent sign-in again.
		initActivity();
	}

	private DownloadManager	downloadManager;

	/**
	 * Shows msg in a dialog two seconds later unless key is already true, and pressing OK stores
	 * key as true. The flag is read again when the timer fires, so a notice acknowledged in the
	 * meantime is not shown a second time.
	 */
	private void showInformation(final String msg, final String key) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityHome.this);
				// New Release
				if (!prefs.getBoolean(key, false)) {
					final AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityHome.this);
					dialog.setTitle(R.string.lbl_changes);
					dialog.setMessage(msg);
					dialog.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							// commit writes synchronously, so the flag is stored before the dialog
							// closes.
							PreferenceManager.getDefaultSharedPreferences(ActivityHome.this).edit().putBoolean(key, true).commit();
						}
					});
					dialog.show();
				}
			}
		}, 2000l);
	}

	/**
	 * Same delayed one-shot notice as showInformation, with a warning title and its own fixed
	 * preference key.
	 */
	private void showInformation20151005(final String msg) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityHome.this);
				// New Release
				if (!prefs.getBoolean(KEY_INFO_CHANGES201501005, false)) {
					final AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityHome.this);
					dialog.setTitle(R.string.lbl_warning);
					dialog.setMessage(msg);
					dialog.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							PreferenceManager.getDefaultSharedPreferences(ActivityHome.this).edit().putBoolean(KEY_INFO_CHANGES201501005, true)
									.commit();
						}
					});
					dialog.show();
				}
			}
		}, 2000l);
	}

	/**
	 * Same delayed one-shot notice as showInformation20151005, keyed on the other warning flag.
	 */
	private void showInformation20151007(final String msg) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityHome.this);
				// New Release
				if (!prefs.getBoolean(KEY_INFO_CHANGES201501007, false)) {
					final AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityHome.this);
					dialog.setTitle(R.string.lbl_warning);
					dialog.setMessage(msg);
					dialog.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							PreferenceManager.getDefaultSharedPreferences(ActivityHome.this).edit().putBoolean(KEY_INFO_CHANGES201501007, true)
									.commit();
						}
					});
					dialog.show();
				}
			}
		}, 2000l);
	}

	/**
	 * Same delayed one-shot notice, titled for the image and video backup feature and keyed on the
	 * backup promo flag.
	 */
	private void showInformationBackupPromoFeature(final String msg) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityHome.this);
				// New Release
				if (!prefs.getBoolean(KEY_INFO_BACKUP_FEATURE_PROMO, false)) {
					final AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityHome.this);
					dialog.setTitle(R.string.lbl_images_and_video_backup);
					dialog.setMessage(msg);
					dialog.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							PreferenceManager.getDefaultSharedPreferences(ActivityHome.this).edit().putBoolean(KEY_INFO_BACKUP_FEATURE_PROMO, true)
									.commit();
						}
					});
					dialog.show();
				}
			}
		}, 2000l);
	}

	/**
	 * After two seconds, offers the like dialog unless the flag shows the user already chose OK or
	 * never-ask.
	 */
	private void checkFBLike() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!PreferenceManager.getDefaultSharedPreferences(ActivityHome.this).getBoolean(KEY_FACEBOOK_LIKE, false)) {
					showFBLike(null);

				}
			}
		}, 2000l);
	}

	/**
	 * Credentials are read now, but the sign-in request starts five seconds later on a background
	 * task. An empty result shows a no-connection toast for an IOException and a generic error
	 * otherwise; a successful response is saved, installed in the model and checked for plan
	 * validity; an unsuccessful one opens the sign-in screen and closes this one.
	 */
	private void silentLogin() {
		final String username = sp.getString("com.ixdetor.android.tardisboxtb800.USERNAME", "");
		final String password = sp.getString("com.ixdetor.android.tardisboxtb800.PASSWORD", "");
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					new AsyncTask<Void, Void, String>() {
						Exception	e;

						@Override
						protected String doInBackground(final Void... arg0) {
							final TardisNetworkClient t = new TardisNetworkClient();
							try {
								return t.login(username, password);
							} catch (final IOException e) {
								this.e = e;
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(final String result) {
							super.onPostExecute(result);
							// An empty result covers both a failed request, which leaves e set,
							// and an empty server reply.
							if (TextUtils.isEmpty(result)) {
								if (e != null && e instanceof IOException) {
									Toast.makeText(ActivityHome.this, R.string.inf_no_internet_connection, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(ActivityHome.this, getString(R.string.txt_something_went_wrong), Toast.LENGTH_LONG).show();
								}
							} else {
								final UserData u = new UserData(result);
								if (u.isSuccess()) {
									// Saving the raw response lets initActivity rebuild UserData
									// on a later start before the next silent sign-in completes.
									sp.edit().putString("com.ixdetor.android.tardisboxtb800.LOGINRESULT", result).commit();
									((App) getApplication()).getModel().setUserData(u);
									try {
										// A plan that no longer qualifies closes this screen and
										// opens payment choice with the trial plan hidden and an
										// expiry message; a ParseException from the check is only
										// logged, and the user stays here.
										if (!(((App) getApplication()).getModel().getUserData()).isUserGoodToUseTheApp()) {
											finish();
											final Intent i = new Intent(getApplicationContext(), ActivityChoosePayment.class);
											i.putExtra("removeTrialPlan", true);
											i.putExtra("extraMessage", getString(R.string.inf_plan_period_over));
											startActivity(i);
										} else {
											L.d("ActivityHome", "user is OK to use the app");
										}
									} catch (final ParseException pe) {
										L.d("ActivityHome", "user is OK? ParseException: " + pe.getMessage());
									}
								} else {
									// A response the server marks as unsuccessful sends the user
									// back to sign in and finishes this screen.
									startActivity(new Intent(ActivityHome.this, SigninActivity.class));
									Toast.makeText(ActivityHome.this, R.string.inf_paid_something_wrong_with_user_details, Toast.LENGTH_LONG)
											.show();
									finish();
								}
							}
						}
					}.execute();
				} catch (final Exception e) {

				}

			}

		}, 5000l);

	}

	/**
	 * Lazily builds the shared dialog: horizontal style and indeterminate until a download reports
	 * its first percentage, cancelable so that the cancel listener set in live can stop the
	 * running download.
	 */
	ProgressDialog getProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.lbl_downloading));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);

		}
		return mProgressDialog;
	}

	/**
	 * The three choices are handled by index: 0 stores the flag and opens the page, 1 leaves the
	 * flag unset so checkFBLike asks again on a later start, and 2 only stores the flag.
	 */
	public void showFBLike(final View v) {

		final String[] items = {getString(R.string.lbl_ok), getString(R.string.lbl_not_now), getString(R.string.lbl_never_ask_again)};

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.lbl_like_us_on_facebook)).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				if (which == 0) {
					doNotShowFBLike();
					startActivity(getOpenFacebookIntent(ActivityHome.this));
				} else if (which == 1) {
					// do nothing
				} else if (which == 2) {
					doNotShowFBLike();
				}
			}
		});
		builder.create().show();
	}

	/**
	 * getPackageInfo throws when the page's app package is not installed, and the catch then
	 * returns a view intent for the web address; when the package is present, an app URI built
	 * from FACEBOOK_PAGE_ID is used instead.
	 */
	public Intent getOpenFacebookIntent(final Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + FACEBOOK_PAGE_ID));
		} catch (final Exception e) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_PAGE_ADDRESS));
		}
	}

	/**
	 * Sets the like flag with a synchronous commit so checkFBLike stops offering the dialog.
	 */
	private void doNotShowFBLike() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(KEY_FACEBOOK_LIKE, true).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_home, menu);

		// At the root the key stack holds at most the root id, so Upload is removed there; upload
		// reads its target folder from lastSelected, which is empty at the root.
		if ((((App) getApplication()).getModel().getKeys().size() == 1) || (((App) getApplication()).getModel().getKeys().size() == 0)) {
			menu.removeItem(R.id.action_upload);
		}
		this.currentMenu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Model's pending move or copy file id, set by moveFile and copyFile and cleared by paste;
		// the Paste item exists only while it is non-empty.
		final String moveFile = ((App) getApplication()).getModel().getMoveFile();
		if (TextUtils.isEmpty(moveFile)) {

			final String[] menuItems = new String[menu.size()];

			// Paste is added with id 0 and no resource, so it can only be found by its title; the
			// first match is removed and the method returns at once without calling the inherited
			// preparation.
			for (int i = 0; i < menu.size(); i++) {
				if ("Paste".equals(menu.getItem(i).getTitle().toString())) {
					menu.removeItem(menu.getItem(i).getItemId());
					return true;
				}
			}

			return super.onPrepareOptionsMenu(menu);

		} else {

			final String[] menuItems = new String[menu.size()];
			boolean match = false;
			// Searching first keeps Paste from being added twice when the menu is prepared again.
			for (int i = 0; i < menu.size(); i++) {
				if ("Paste".equals(menu.getItem(i).getTitle().toString())) {
					match = true;
					break;
				}
			}
			if (!match) {
				menu.add(0, 0, 0, "Paste");
			}
			return true;
		}

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		L.d("ActivityHome", "onOptionsItemSelected " + item.getItemId());
		boolean b = false;

		// the Paste item is added at runtime and is matched by its title
		if (item != null && item.getTitle() != null && "Paste".equals(item.getTitle().toString())) {
			paste();
			b = true;
		} else {
			switch (item.getItemId()) {
			// Home is handled only while a folder is open; at the root it is consumed without
			// leaving, unlike the Back key which asks to exit.
			case android.R.id.home:
				// see if we should go somewhere when pressing Back
				if (((App) getApplication()).getModel().getLastSelected().size() > 0) {
					onBackPressed();
				}
				b = true;
				break;
			case R.id.action_settings:
				// Most actions send an analytics event through the inherited tracker next to the
				// call.
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Settings").build());
				showSettings();
				b = true;
				break;
			case R.id.action_upload:
				try {
					mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Upload").build());
					upload();
				} catch (final JSONException e) {
					e.printStackTrace();
				}
				b = true;
				break;
			case R.id.action_playall:
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("PlayAllMusicFiles").build());
				playAllMusicFiles();
				b = true;
				break;
			case R.id.action_new_folder:
				createFolder();
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("NewFolder").build());
				b = true;
				break;
			case R.id.action_sort:
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Sort").build());
				showSettingsSort();
				b = true;
				break;
			case R.id.action_gallery:
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Gallery").build());
				showGallery();
				b = true;
				break;
			case R.id.action_tell_a_friend:
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("TellAFriend").build());
				tellAFriend();
				b = true;
				break;
			default:
				b = super.onOptionsItemSelected(item);
				break;
			}

		}
		return b;
	}

	/**
	 * Collects the image files of the listing cached under "last" and opens them in the image
	 * pager with the open folder's name. Entries that throw while being read are skipped, and with
	 * no images a toast is shown instead. At the root lastSelected is empty, get(-1) throws and
	 * the name stays null.
	 */
	private void showGallery() {
		final UserFiles last = ((App) getApplication()).getModel().getCacheUserFiles().getCache().get("last");
		L.d("ActivityHome", "showGallery() last: " + (last == null ? null : last.getRowData()));
		final ParcelableArrayList images = new ParcelableArrayList();
		for (int i = 0; last != null && i < last.getUserFiles().size(); i++) {
			try {
				final File f = last.getUserFiles().get(i);
				if (f != null && f.isImageFile()) {
					images.getFiles().add(f);
				}
			} catch (final Exception e) {
			}
		}
		String parentDirectoryName = null;
		try {
			parentDirectoryName = new JSONObject(((App) getApplication()).getModel().getLastSelected()
					.get(((App) getApplication()).getModel().getLastSelected().size() - 1)).getString("directoryName");
		} catch (final Exception e) {
			e.printStackTrace();
		}

		if (images.getFiles().size() > 0) {
			final Intent intent = new Intent(this, ActivityImageViewPager.class);
			intent.putExtra("com.ixdetor.android.ixdetor.imagegallery.ActivityImageViewPager.EXTRA_LIST", images);
			intent.putExtra("com.ixdetor.android.ixdetor.imagegallery.ActivityImageViewPager.EXTRA_DIRECTORY_NAME", parentDirectoryName);
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.msg_no_photos_in_the_dir, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Builds a streaming playlist from the "last" listing's streamable audio/mpeg files, each with
	 * a URL made for the user's UUID, and hands it to the player; an empty list is still passed
	 * on.
	 */
	private void playAllMusicFiles() {

		final UserFiles last = ((App) getApplication()).getModel().getCacheUserFiles().getCache().get("last");
		final ArrayList<Song> songs = new ArrayList<Song>();
		for (int i = 0; last != null && i < last.getUserFiles().size(); i++) {
			try {
				final File f = last.getUserFiles().get(i);
				// An entry that throws here, for example a null slot, is skipped by the empty
				// catch, so one bad row does not stop the rest.
				if (f.isStreaming() && "audio/mpeg".equalsIgnoreCase(f.getFileType())) {
					final Song s = new Song(f.getOriginalName(), f.getMediaSoundMp3StreamingUrl(((App) getApplication()).getUserUUID()));
					s.setType("type tardis box");
					songs.add(s);
				}
			} catch (final Exception e) {
			}
		}
		startMusicPlayerActivityStreaming(songs);
	}

	/**
	 * Songs travel as the string list produced by Song.toStringArrayList, the form the player
	 * activity reads from the intent extra.
	 */
	private void startMusicPlayerActivityStreaming(final ArrayList<Song> uris) {
		// send the song to the music player
		final Intent intent = new Intent(this, ActivitySongPlayerLister2.class);
		intent.putStringArrayListExtra("com.ixdetor.android.EXTRA_SONGS_ARRAY_LIST", Song.toStringArrayList(uris));
		intent.putExtra("com.ixdetor.android.FORCETOPLAY", true);
		startActivity(intent);
	}

	/**
	 * The target folder is the directoryId of the last lastSelected row; at the root or with a bad
	 * row the method shows a toast and returns before any dialog appears. The category buttons
	 * open ActivityVideoChooser with a fixed folder name, the other three launch FileChooser in
	 * single-file, multi-file or directory mode, and every path passes the encrypt checkbox state
	 * along.
	 */
	private void upload() throws JSONException {
		// The menu hides Upload unless at least two keys exist, so when reached from the menu this
		// index is valid; the key is only used in the log line.
		final String key = ((App) getApplication()).getModel().getKeys().get(((App) getApplication()).getModel().getKeys().size() - 1);
		L.d(this.toString(), "key: " + key + " data: " + ((App) getApplication()).getModel().getData().get(key));

		String parentDirectory;
		try {
			parentDirectory = new JSONObject(((App) getApplication()).getModel().getLastSelected()
					.get(((App) getApplication()).getModel().getLastSelected().size() - 1)).getString("directoryId");
		} catch (final Exception e1) {
			L.e(TAG, "parentDirectory cannot be obtained!", e1);
			Toast.makeText(this, R.string.err_missing_dir_id, Toast.LENGTH_LONG).show();
			return;

		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(getLayoutInflater().inflate(R.layout.dialog_upload, null));
		final AlertDialog alert = builder.create();
		// findViewById on an AlertDialog finds the inflated views only after show() has built its
		// content, so show comes before the listeners are attached.
		alert.show();
		alert.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				alert.dismiss();
			}
		});
		alert.findViewById(R.id.picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					final String directoryName = "Pictures";
					final Intent i = new Intent(ActivityHome.this, ActivityVideoChooser.class);
					i.putExtra("uuid", ((App) getApplication()).getUserUUID());
					i.putExtra("parentDirectory", parentDirectory);
					i.putExtra("parentName", directoryName);
					i.putExtra("extra_encrypt", ((CheckBox) alert.findViewById(R.id.encrypt)).isChecked());
					startActivity(i);
				} catch (final Exception e) {
					e.printStackTrace();
				}
				alert.dismiss();
			}
		});
		alert.findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					final String directoryName = "Video";
					final Intent i = new Intent(ActivityHome.this, ActivityVideoChooser.class);
					i.putExtra("uuid", ((App) getApplication()).getUserUUID());
					i.putExtra("parentDirectory", parentDirectory);
					i.putExtra("parentName", directoryName);
					i.putExtra("extra_encrypt", ((CheckBox) alert.findViewById(R.id.encrypt)).isChecked());
					startActivity(i);
				} catch (final Exception e) {
					e.printStackTrace();
				}
				alert.dismiss();
			}
		});
		alert.findViewById(R.id.audio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					final String directoryName = "Music";
					final Intent i = new Intent(ActivityHome.this, ActivityVideoChooser.class);
					i.putExtra("uuid", ((App) getApplication()).getUserUUID());
					i.putExtra("parentDirectory", parentDirectory);
					i.putExtra("parentName", directoryName);
					i.putExtra("extra_encrypt", ((CheckBox) alert.findViewById(R.id.encrypt)).isChecked());
					startActivity(i);
				} catch (final Exception e) {
					e.printStackTrace();
				}

				alert.dismiss();
			}
		});

		alert.findViewById(R.id.anyFile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent i = new Intent(ActivityHome.this, FileChooser.class);
				i.putExtra(FileChooser.EXTRA_MODE, FileChooser.MODE_SINGLE_FILE);
				startActivityForResult(i, FILECHOOSER_RESULTCODE);
				// The checkbox is read into the field because the chooser result arrives after
				// this dialog is gone; onActivityResult forwards it as extra_encrypt.
				encrypt = ((CheckBox) alert.findViewById(R.id.encrypt)).isChecked();
				alert.dismiss();
			}
		});

		alert.findViewById(R.id.multipleFiles).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent i = new Intent(ActivityHome.this, FileChooser.class);
				i.putExtra(FileChooser.EXTRA_MODE, FileChooser.MODE_CUSTOM_FILES);
				startActivityForResult(i, FILECHOOSER_RESULTCODE);
				encrypt = ((CheckBox) alert.findViewById(R.id.encrypt)).isChecked();
				alert.dismiss();
			}
		});

		alert.findViewById(R.id.directory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent i = new Intent(ActivityHome.this, FileChooser.class);
				i.putExtra(FileChooser.EXTRA_MODE, FileChooser.MODE_SINGLE_DIR);
				startActivityForResult(i, FILECHOOSER_RESULTCODE);
				encrypt = ((CheckBox) alert.findViewById(R.id.encrypt)).isChecked();
				alert.dismiss();
			}
		});

	}

	/**
	 * get the directory content from the API
	 * 
	 * @param dirId
	 * @param optFile
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void getData(final String dirId, final File optFile) {
		// optFile is only logged; when it is null or its row is not JSON the call throws and the
		// shorter log line is used.
		try {
			L.d(this.toString(), "getData: " + dirId + " " + new JSONObject(optFile.getRowData()).toString(4));
		} catch (final Exception e) {
			L.d(this.toString(), "getData: " + dirId);
		}
		((App) getApplication()).getModel().getKeys().add(dirId);
		// Rebuilding the menu makes onCreateOptionsMenu re-decide whether Upload belongs at the
		// new stack depth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
		// The key was pushed synchronously above, before this task starts, so callers such as live
		// and refreshContent can adjust the stack right after getData returns.
		new AsyncTask<Void, Void, String>() {
			private Exception	e;

			@Override
			protected void onPreExecute() {
				setSupportProgressBarIndeterminateVisibility(true);
				// The floating button is hidden during a plain listing; only getDataFiltered shows
				// it again, for images and music.
				final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
				fab.setVisibility(View.GONE);
			}

			@Override
			protected String doInBackground(final Void... params) {
				String userFiles = null;
				final TardisNetworkClient m = new TardisNetworkClient();
				try {
					// "0" marks the root, and any other id asks for a subfolder listing with the
					// flag "false".
					userFiles = m.getUserFiles(((App) getApplication()).getUserUUID(), "0".equals(dirId) ? "true" : "false", dirId);
				} catch (final ClientProtocolException e) {
					this.e = e;
					e.printStackTrace();
				} catch (final IOException e) {
					this.e = e;
					e.printStackTrace();
				}
				return userFiles;
			}

			@Override
			protected void onPostExecute(final String result) {
				setSupportProgressBarIndeterminateVisibility(false);
				// An empty result shows a no-connection toast for an IOException and a generic one
				// otherwise; the key pushed above stays on the stack in both cases.
				if (TextUtils.isEmpty(result)) {
					if (e != null && e instanceof IOException) {
						Toast.makeText(ActivityHome.this, R.string.inf_no_internet_connection, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ActivityHome.this, getString(R.string.txt_something_went_wrong), Toast.LENGTH_LONG).show();
					}
				} else {
					// refresh content
					try {
						// The root listing is also stored as root content and brings back the
						// drawer icon; any other folder shows a back arrow, whose clicks reach
						// onBackPressed through the listener set in setUpScreen.
						if ("0".equals(dirId)) {
							((App) getApplication()).getModel().setRootDirContent(result);
							toggle.setDrawerIndicatorEnabled(true);
						} else {
							toggle.setDrawerIndicatorEnabled(false);
							getSupportActionBar().setDisplayHomeAsUpEnabled(true);
							getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}

					((App) getApplication()).getModel().getData().put(dirId, result);
					// The raw JSON is stored per id in the model data map before parsing, then
					// parseData caches the parsed listing and redraws the list.
					parseData(dirId, result);
				}
			}
		}.execute();
	}

	/**
	 * get the filtered content (images, movies, music, documents) from the API
	 * 
	 * @param dirId
	 */
	private void getDataFiltered(final String dirId) {
		// Same flow as getData for the pseudo-directories IMAGES, MOVIES, MUSIC and DOCUMENTS,
		// whose names are pushed onto the key stack as if they were ids. Failures give only the
		// generic toast. Afterwards the floating button opens the gallery for IMAGES or plays all
		// for MUSIC, while MOVIES and DOCUMENTS show a coming-soon snackbar.
		L.d(this.toString(), "getData: " + dirId);
		((App) getApplication()).getModel().getKeys().add(dirId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				setSupportProgressBarIndeterminateVisibility(true);
				final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
				fab.setVisibility(View.GONE);
			}

			@Override
			protected String doInBackground(final Void... params) {
				String userFiles = null;
				final TardisNetworkClient m = new TardisNetworkClient();
				try {
					final String lang = "";
					// The filter name goes in the directory slot with an empty language value, as
					// in the other client calls here.
					userFiles = m.getUserFilesFiltered(((App) getApplication()).getUserUUID(), dirId, lang);
				} catch (final ClientProtocolException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				}
				return userFiles;
			}

			@Override
			protected void onPostExecute(final String result) {
				setSupportProgressBarIndeterminateVisibility(false);
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(ActivityHome.this, getString(R.string.txt_something_went_wrong), Toast.LENGTH_LONG).show();
				} else {
					// refresh content
					try {
						if ("0".equals(dirId)) {
							((App) getApplication()).getModel().setRootDirContent(result);
							toggle.setDrawerIndicatorEnabled(true);
						} else {
							toggle.setDrawerIndicatorEnabled(false);
							getSupportActionBar().setDisplayHomeAsUpEnabled(true);
							getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
						}
						final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
						// The button's click listener is replaced each time, so it always acts on
						// the filter loaded last.
						if ("IMAGES".equals(dirId)) {
							fab.setVisibility(View.VISIBLE);
							fab.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(final View v) {
									mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Gallery").build());
									showGallery();
								}
							});
						} else if ("MUSIC".equals(dirId)) {
							fab.setVisibility(View.VISIBLE);
							fab.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(final View v) {
									mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("PlayAllMusicFiles").build());
									playAllMusicFiles();
								}
							});
						} else if ("MOVIES".equals(dirId)) {
							Snackbar.make(fab, R.string.lbl_coming_soon, Snackbar.LENGTH_LONG).setAction("Action", null).show();
						} else if ("DOCUMENTS".equals(dirId)) {
							Snackbar.make(fab, R.string.lbl_coming_soon, Snackbar.LENGTH_LONG).setAction("Action", null).show();
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}

					((App) getApplication()).getModel().getData().put(dirId, result);
					parseData(dirId, result);
				}
			}
		}.execute();
	}

	/**
	 * Called when a drawer has settled in a completely closed state.
	 */
	@Override
	protected void drawerClosed(final DrawerLayout drawerLayout) {
		L.d("ActivityHome", "drawerClosed a");
	}

	/**
	 * Called when a drawer has settled in a completely open state.
	 */
	@Override
	protected void drawerOpened(final DrawerLayout drawerView) {
		L.d("ActivityHome", "drawerOpened a");
	}

	/**
	 * Fetches a file stream for fileUid in the background and shows its whole content as text in a
	 * toast.
	 */
	private void getFile(final String fileUid) {
		L.d(this.toString(), "getFile " + fileUid);
		new AsyncTask<Void, Void, InputStream>() {

			@Override
			protected InputStream doInBackground(final Void... params) {
				InputStream file = null;
				final TardisNetworkClient m = new TardisNetworkClient();
				try {
					file = m.getFile(((App) getApplication()).getUserUUID(), fileUid);
				} catch (final ClientProtocolException e) {
					e.printStackTrace();
				} catch (final Exception e) {
					e.printStackTrace();
				}
				return file;
			}

			@Override
			protected void onPostExecute(final InputStream result) {
				try {
					Toast.makeText(ActivityHome.this, IOUtils.toString(result), Toast.LENGTH_LONG).show();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Offers two fixed entries and opens the chosen one in ActivityWebView, whose result comes
	 * back under REQUEST_DOWNLOAD_TORRENT.
	 */
	public void save(final View v) {
		final String torrentspipelocalhost = "url1";
		final String torrentspipetardischapterorg = "url2";
		final String[] titles = {torrentspipelocalhost, torrentspipetardischapterorg};
		final String[] u = {torrentspipelocalhost, torrentspipetardischapterorg};
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Save a torrent");

		builder.setItems(titles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int item) {
				openBrowser(u[item]);
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void openBrowser(final String link) {
		final Intent i = new Intent(this, ActivityWebView.class);
		i.putExtra("url", link);
		startActivityForResult(i, REQUEST_DOWNLOAD_TORRENT);
	}

	/**
	 * Send the selected torrent for processing
	 * 
	 * @param v
	 */
	public void send(final View v) {
		// Runs postTorrent off the UI thread and shows a sent or not-sent toast according to the
		// boolean it returns.
		L.d(this.toString(), "sendButtonPressed");
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(final Void[] v) {
				final boolean result = postTorrent();
				return new Boolean(result);
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (result) {
					Toast.makeText(ActivityHome.this, R.string.inf_file_sent_for_processing, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(ActivityHome.this, R.string.err_you_file_not_sent, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	private boolean postTorrent() {
		boolean result = false;
		if (TextUtils.isEmpty(((App) getApplication()).getModel().getFilepath())) {
			Toast.makeText(this, "Please select a movie torrent first", Toast.LENGTH_LONG).show();
		}
		return result;
	}

	private void showFileChooser() {
		// System GET_CONTENT picker for any openable type; an ActivityNotFoundException means no
		// installed app answers the request, and a toast says so.
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.lbl_select_a_file_to_upload)), FILE_SELECT_CODE);
		} catch (final ActivityNotFoundException ex) {
			Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
		}
	}

	public void browse(final View t) {
		// Shares FILE_SELECT_CODE with showFileChooser, so either picker's result is resolved by
		// getPath and stored as the model's file path.
		try {
			final Intent intent = new Intent();
			intent.setType("*/torrent");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, getString(R.string.lbl_select_a_photo_to_upload)), FILE_SELECT_CODE);
		} catch (final Exception e) {
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(this.toString(), "exp", e);
		}
	}

	private void showFileChooser2() {
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		final Uri data = Uri.fromFile(new java.io.File("/sdcard"));
		startActivityForResult(intent, FILE_SELECT_CODE);
	}

	/**
	 * OK calls send with the model's file path already set, and NO clears that path.
	 */
	private void displayAsk(final String path) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Send the torrent to proceed?");
		// The shown name runs from the last separator, including it: "/sdcard/a.torrent" is shown
		// as "/a.torrent".
		dialog.setMessage(path.substring(path.lastIndexOf(java.io.File.separator)));

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				send(null);
			}
		});

		dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				((App) getApplication()).getModel().setFilepath(null);
			}
		});

		dialog.show();

	}

	/**
	 * Offers to open a file fetched by the encrypted download; the negative button just closes the
	 * dialog.
	 */
	private void displayAskToView(final String path, final String fileType) {
		L.d(this.toString(), "displayAskToView: path: " + path + " fileType: " + fileType);
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.lbl_file_downloaded);
		dialog.setMessage(path);

		dialog.setPositiveButton(R.string.lbl_action_open, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				openFile(path, fileType);
			}
		});

		dialog.setNegativeButton(R.string.lbl_action_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
			}
		});

		dialog.show();

	}

	/**
	 * Opens the local file with ACTION_VIEW, adding the MIME type when it is known so a matching
	 * viewer is chosen; any failure, including no viewer being available, is logged and reported
	 * with a toast.
	 */
	private void openFile(final String path, final String fileType) {
		try {
			final Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			if (TextUtils.isEmpty(fileType)) {
				intent.setData(Uri.fromFile(new java.io.File(path)));
			} else {
				intent.setDataAndType(Uri.fromFile(new java.io.File(path)), fileType);
			}
			startActivity(intent);
		} catch (final Exception e) {
			e.printStackTrace();
			L.d(this.toString(), "unable to view the file - displayAskToView: path: " + path + " fileType: " + fileType);
			Toast.makeText(ActivityHome.this, "Unable to open the file! Error (-3)", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * path is the JSON response of a share call rather than a file path; its sharedFileUUID is
	 * appended to the share prefix. A missing field or bad JSON leaves it null and shows the
	 * sharing-problem toast.
	 */
	private void displayAskToShare(final String path) {
		String sharedFileUUID = null;
		try {
			sharedFileUUID = new JSONObject(path).getString("sharedFileUUID");
		} catch (final JSONException e1) {
			e1.printStackTrace();
		}
		if (!TextUtils.isEmpty(sharedFileUUID)) {
			final String shareUrl = HTTP_SHARE_BASE_URL_FOLDER + sharedFileUUID;
			shareIntentBuilder(shareUrl);
		} else {
			Toast.makeText(this, R.string.inf_sharing_problem, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends the link as plain-text ACTION_SEND inside a fixed sentence, letting the user pick the
	 * app.
	 */
	public void shareIntentBuilder(final String share) {
		L.d("ActivityHome", "shareFile share: " + share);
		final Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Please find my shared resource " + share);
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Handles the system picker, the in-app chooser, account settings and the web view; super
		// is called after the switch for every request code, so inherited result handling still
		// runs.
		switch (requestCode) {
		case FILE_SELECT_CODE:
			if (resultCode == RESULT_OK) {
				// Get the Uri of the selected file
				final Uri uri = data.getData();
				L.d(this.toString(), "File Uri: " + uri.toString());
				// Get the path
				String path;
				try {
					// getPath returns null for URIs it cannot resolve, and that null is stored as
					// the file path as well.
					path = getPath(this, uri);
					((App) getApplication()).getModel().setFilepath(path);
					L.d(this.toString(), "File Path: " + path);
				} catch (final URISyntaxException e) {
					e.printStackTrace();
				}

			}

			break;
		case FILECHOOSER_RESULTCODE:
			// Only the "fileSelected" extra is checked; the chooser's result code is not.
			if (data != null && data.hasExtra("fileSelected")) {
				try {
					// Falls back to the root id when no folder is open or the last row cannot be
					// parsed.
					String parentDirectory = "0";
					try {
						parentDirectory = new JSONObject(((App) getApplication()).getModel().getLastSelected()
								.get(((App) getApplication()).getModel().getLastSelected().size() - 1)).getString("directoryId");
					} catch (final Exception e1) {
						e1.printStackTrace();
					}
					String filepath = null;
					String[] filepaths = null;
					try {
						// A single-file chooser returns a string and the other modes an array;
						// reading the wrong type yields null, so exactly one of the two is
						// expected to be set.
						filepath = data.getStringExtra("fileSelected");
					} catch (final Exception e) {
					}
					try {
						filepaths = data.getStringArrayExtra("fileSelected");
					} catch (final Exception e) {
					}
					L.d(this.toString(), "upload started: " + filepath + " " + ((App) getApplication()).getUserUUID() + " " + parentDirectory);
					final Intent i = new Intent(ActivityHome.this, ActivityVideoChooser.class);
					i.putExtra("uuid", ((App) getApplication()).getUserUUID());
					i.putExtra("parentDirectory", parentDirectory);
					i.putExtra("parentName", "");
					// a single path or an array of paths, depending on the chooser mode
					i.putExtra("filepath", filepath == null ? filepaths : filepath);
					i.putExtra("extra_fileChosen_proceeddirectlyto_upload", true);
					// Carries the encrypt choice captured when the chooser was launched from the
					// upload dialog.
					i.putExtra("extra_encrypt", encrypt);
					startActivity(i);
				} catch (final Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getString(R.string.txt_something_went_wrong) + "(-2)!", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case REQUEST_CODE_ACCOUNT_SETTINGS_ACCOUNT:
			if (data != null && data.hasExtra(EXTRA_FINISH_ACTIVITY)) {
				finish();
			}
			break;
		case REQUEST_DOWNLOAD_TORRENT:
			if (resultCode == RESULT_OK) {
				// The path is stored in the model before displayAsk, because its OK button calls
				// send, which reads the model's path.
				if (data != null && data.hasExtra("filepath") && !TextUtils.isEmpty(data.getStringExtra("filepath"))) {
					((App) getApplication()).getModel().setFilepath(data.getStringExtra("filepath"));
					displayAsk(((App) getApplication()).getModel().getFilepath());
				}
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Resolves a URI to a filesystem path: content URIs by reading the "_data" column of the first
	 * result row, file URIs by their path. Any other scheme, an empty cursor or any exception
	 * during the query gives null.
	 */
	public static String getPath(final Context context, final Uri uri) throws URISyntaxException {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			final String[] projection = {"_data"};
			Cursor cursor = null;

			try {
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				final int column_index = cursor.getColumnIndexOrThrow("_data");
				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			} catch (final Exception e) {
				// Eat it
			}
		}

		else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}

		return null;
	}

	/**
	 * Hides the list and its helper text, shows the second-step container and swaps the highlight
	 * colours of the two step headers.
	 */
	public void step2(final View v) {
		findViewById(R.id.listView1).setVisibility(View.GONE);
		findViewById(R.id.listviewHelperText).setVisibility(View.GONE);
		findViewById(R.id.step2Container).setVisibility(View.VISIBLE);
		findViewById(R.id.step1).setBackgroundColor(Color.parseColor("#d6d5d1"));
		findViewById(R.id.step2).setBackgroundColor(Color.parseColor("#f57f15"));
	}

	public void videoUpload(final View v) {
		startActivity(new Intent(this, ActivityVideoChooser.class));
	}

	public void video(final View v) {
	}

	public void photo(final View v) {
		Toast.makeText(this, R.string.lbl_coming_soon, Toast.LENGTH_SHORT).show();
	}

	public void music(final View v) {
		Toast.makeText(this, R.string.lbl_coming_soon, Toast.LENGTH_SHORT).show();
	}

	public void subCategoryChooser(final int i) {
	}

	/**
	 * Calls the application's exit, plays the exit sound, then runs the inherited Back handling
	 * directly, skipping this class's confirmation dialog.
	 */
	private void leaveApp() {
		((App) getApplication()).exit();
		playLocalAudioResource(R.raw.exit_land_low);
		super.onBackPressed();
	}

	/**
	 * Back moves up one level while lastSelected holds an opened folder; at the top it asks first,
	 * and only Yes reaches leaveApp.
	 */
	@Override
	public void onBackPressed() {
		// process back action
		if (((App) getApplication()).getModel().getLastSelected().size() > 0) {
			// go up
			live("UP", ACTION_NONE);
		} else {
			// at the top folder: ask before leaving the app
			final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button clicked
						leaveApp();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						// do nothing
						break;
					}
				}
			};

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.inf_leave_app).setPositiveButton(R.string.lbl_action_yes, dialogClickListener)
					.setNegativeButton(R.string.lbl_action_no, dialogClickListener).show();
		}
	}

	private void showFiles(final String path) {
		// Keeps everything before the last separator: "/sdcard/dl/a.torrent" gives "/sdcard/dl"; a
		// path without a separator makes lastIndexOf return -1 and substring throw.
		final String directoryPath = path.substring(0, path.lastIndexOf(java.io.File.separator));
		L.d(this.toString(), "path: " + directoryPath);

		final java.io.File f = new java.io.File(directoryPath);
		// Only the directory's direct entries are listed, and subdirectories are skipped below.
		final java.io.File[] files = f.listFiles();// grab a list of files
		final ArrayList<String> fs = new ArrayList<String>();
		for (final java.io.File inFile : files) {
			if (!inFile.isDirectory()) {
				L.d("files: ", inFile.toString());
				fs.add(inFile.toString());
			}
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Save a torrent");

		builder.setItems(fs.toArray(new String[fs.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int item) {
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * tag is the item's JSON row. Rows with an empty directoryId are treated as files, the rest as
	 * folders, and the offered actions differ accordingly. The chosen label is dispatched to the
	 * matching operation, most of which run their own background request.
	 */
	public void moreClicked(final String tag) {
		// check for type
		// if folder: show Rename, Share, Delete, Download Folder
		// else file: show Download, Copy, Move, Share, Delete

		final File fa = new File(tag);
		ArrayList<String> operations = new ArrayList<>();
		operations.add(ACTION_OPEN);
		operations.add(ACTION_DELETE);
		// Inserting by index builds the file list in display order: starting from [Open, Delete]
		// it becomes [Open, Download, Copy, Move, Share, Delete], and for audio/mpeg Add to
		// Playlist lands before Delete.
		if (TextUtils.isEmpty(fa.getDirectoryId())) {
			operations.add(1, ACTION_DOWNLOAD);
			operations.add(2, ACTION_COPY);
			operations.add(3, ACTION_MOVE);
			operations.add(4, ACTION_SHARE);
			if ("audio/mpeg".equalsIgnoreCase(fa.getFileType())) {
				operations.add(5, ACTION_ADD_TO_PLAYLIST);
			}
		} else {
			// could be a nested folder
			// is the folder 0? i,e root folder
			operations.add(1, ACTION_RENAME);
			// Folders end up with [Open, Rename, Delete, Download Folder, Share] before the root
			// check below.
			operations.add(ACTION_DOWNLOAD_FOLDER);
			operations.add(ACTION_SHARE);
			// if the parent directory is root 0 then METHODS cannot be
			// used
			if (ROOT_FOLDER_ID.equals(fa.getParentDirectory())) {
				L.d(this.toString(), "match root_folder_id");

				// For folders directly under the root the filter keeps only Open and Share.
				final ArrayList<String> newOperations = new ArrayList<>();
				for (int i = 0; i < operations.size(); i++) {
					if (!ACTION_DELETE.equals(operations.get(i)) && !ACTION_MOVE.equals(operations.get(i))
							&& !ACTION_RENAME.equals(operations.get(i)) && !ACTION_DOWNLOAD_FOLDER.equals(operations.get(i))) {
						newOperations.add(operations.get(i));
					}
				}
				operations = newOperations;

			} else {
				L.d(this.toString(), "no match root_filder_id: " + fa.getParentDirectory());
			}

		}
		// cs keeps the order of operations, the same list the adapter shows, so the clicked index
		// maps back to the label displayed.
		final String[] cs = operations.toArray(new String[operations.size()]);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Files have no directory name, so their dialog title is empty.
		builder.setTitle(fa.getDirectoryName() != null ? fa.getDirectoryName() : "");
		builder.setAdapter(new MenuAdapterItem(this, R.layout.listitem_menu, operations), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int item) {
				if (cs[item].equals(ACTION_OPEN)) {
					live(tag, ACTION_OPEN);
				} else if (cs[item].equals(ACTION_SHARE)) {
					shareObject(fa);
				} else if (cs[item].equals(ACTION_DELETE)) {
					deleteObject(fa.getDirectoryId(), fa.getFileId());
				} else if (cs[item].equals(ACTION_RENAME)) {
					renameMove(fa.getDirectoryId(), fa.getDirectoryName());
				} else if (cs[item].equals(ACTION_MOVE)) {
					moveFile(fa.getFileId(), fa.getParentDirectory());
				} else if (cs[item].equals(ACTION_COPY)) {
					copyFile(fa.getFileId(), fa.getParentDirectory());
				} else if (cs[item].equals(ACTION_DOWNLOAD)) {
					live(tag, ACTION_DOWNLOAD);
				} else if (cs[item].equals(ACTION_DOWNLOAD_FOLDER)) {
					downloadFolder(fa);
				} else if (cs[item].equals(ACTION_ADD_TO_PLAYLIST)) {
					addToPlaylist(fa);
				}

			}

		});
		builder.show();
	}

	/**
	 * Fetches the user's MUSIC playlists. With none, a toast says so; otherwise a chooser lists
	 * them and the pick calls the two-argument overload. A server error shows its message, and a
	 * null response shows the fetch-problem toast.
	 */
	private void addToPlaylist(final File fa) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setSupportProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected String doInBackground(final Void... voids) {
				String playlist = null;
				try {
					playlist = new Playlists().getPlaylist(((App) getApplication()).getUserUUID(), "MUSIC", "");
				} catch (final IOException e) {
					e.printStackTrace();
				}
				return playlist;
			}

			@Override
			protected void onPostExecute(final String s) {
				super.onPostExecute(s);
				setSupportProgressBarIndeterminateVisibility(false);
				if (s != null) {
					final PlaylistData p = new PlaylistData(s);
					if (p.isSuccess()) {
						if (p.getPlaylists().size() == 0) {
							Toast.makeText(ActivityHome.this, R.string.inf_no_playlists, Toast.LENGTH_LONG).show();
						} else {
							final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHome.this);

							builder.setTitle("Add " + fa.getFileName() + " to ");

							builder.setAdapter(new PlaylistAdapterItem(ActivityHome.this, R.layout.listitem_menu, p.getPlaylists()),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int item) {
											addToPlaylist(p.getPlaylists().get(item), fa);
										}
									});
							builder.show();
						}
					} else {
						Toast.makeText(ActivityHome.this, "" + p.getError(), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(ActivityHome.this, R.string.inf_problem_getting_playlists, Toast.LENGTH_LONG).show();
				}
			}

		}.execute();
	}

	/**
	 * Adds fa to the chosen playlist, sending the user, the file UUID, the list UUID, the file
	 * name and the third-party flag as "true" or "false"; success is silent and only failures show
	 * a toast.
	 */
	private void addToPlaylist(final Playlist p, final File fa) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setSupportProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected String doInBackground(final Void... voids) {
				String s = null;
				try {
					s = new Playlists().addFile(((App) getApplication()).getUserUUID(), fa.getUUID(), p.getListUUID(), fa.getFileName(),
							fa.isThirdPartyFile() + "", "", "");
				} catch (final IOException e) {
					e.printStackTrace();
				}
				return s;
			}

			@Override
			protected void onPostExecute(final String s) {
				super.onPostExecute(s);
				setSupportProgressBarIndeterminateVisibility(false);
				if (s != null) {
					final BasicData p = new BasicData(s);
					if (!p.isSuccess()) {
						Toast.makeText(ActivityHome.this, "" + p.getError(), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(ActivityHome.this, R.string.inf_problem_playlists_add_file, Toast.LENGTH_LONG).show();
				}
			}

		}.execute();
	}

	/**
	 * Recursively gathers the regular files under dir into a set; subdirectories contribute their
	 * contents but not themselves, and an empty directory yields an empty set.
	 */
	public static Collection<java.io.File> listFileTree(final java.io.File dir) {
		final Set<java.io.File> fileTree = new HashSet<java.io.File>();
		for (final java.io.File entry : dir.listFiles()) {
			if (entry.isFile()) {
				fileTree.add(entry);
			} else {
				fileTree.addAll(listFileTree(entry));
			}
		}
		return fileTree;
	}

	/**
	 * Mirrors the remote folder locally and hands the work to the download service. The service
	 * gets the item's row data, the user's UUID, the full local folder path, the storage root and
	 * the model's current remote path. An item with an empty folder name only shows a toast.
	 */
	private void downloadFolder(final File f) {
		final String localPath = new ModelUtils().getLocalFilePath(this);

		if (TextUtils.isEmpty(f.getDirectoryName())) {
			Toast.makeText(this, R.string.inf_directory_name_empty, Toast.LENGTH_SHORT).show();
		} else {
			// localFileName reduces the remote name to one path component before it becomes part
			// of the local path.
			final String directoryLocalPath = localFileName(f.getDirectoryName()) + java.io.File.separator;

			final String fullFilePath = localPath + java.io.File.separator + ((App) getApplication()).getModel().getDirectoryPath()
					+ java.io.File.separator + directoryLocalPath;
			// The current remote path is stored on the item before its row data is read for the
			// service intent below.
			f.setDirectoryPath(((App) getApplication()).getModel().getDirectoryPath());
			final java.io.File dir = new java.io.File(fullFilePath);
			// Creates the folder and any missing parents before the service starts writing into
			// it.
			dir.mkdirs();
			L.d(this.toString(), "created: " + dir.getAbsolutePath());

			// start service
			L.d(this.toString(), "starting download service");
			final Intent intent = new Intent(this, DownloadFilesTardisCloud.class);
			intent.putExtra("com.ixdetor.android.ixdetor.components.services.DownloadFiles.UserFile", f.getRowData());
			intent.putExtra("com.ixdetor.android.ixdetor.components.services.DownloadFiles.UserUUID", ((App) getApplication()).getUserUUID());
			intent.putExtra("com.ixdetor.android.ixdetor.components.services.DownloadFiles.LocalFullDirPath", fullFilePath);
			intent.putExtra("com.ixdetor.android.ixdetor.components.services.DownloadFiles.LocalStoragePath", localPath);
			intent.putExtra("com.ixdetor.android.ixdetor.components.services.DownloadFiles.DirectoryPath",
					((App) getApplication()).getModel().getDirectoryPath());
			startService(intent);

		}
	}

	/**
	 * A non-empty folder id deletes the folder, otherwise a non-empty file id deletes the file.
	 * When both are empty, or the request throws, "" is returned, which fails JSON parsing and
	 * shows the delete-problem toast. Success shows a toast and refreshes the open folder.
	 */
	private void deleteFileFromCloud(final String d, final String f) {
		L.d(this.toString(), "deleteFileFromCloud: " + d + " f: " + f);

		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				setSupportProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected String doInBackground(final Void[] v) {
				try {
					if (!TextUtils.isEmpty(d)) {
						return new TardisNetworkClient().deleteFolder(((App) getApplication()).getUserUUID(), d, "");
					} else if (!TextUtils.isEmpty(f)) {
						return new TardisNetworkClient().deleteFile(((App) getApplication()).getUserUUID(), f, "");
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
				return "";
			}

			@Override
			protected void onPostExecute(final String result) {
				setSupportProgressBarIndeterminateVisibility(false);
				try {
					// done
					final boolean success = new JSONObject(result).optBoolean("success");
					// A reply whose success is false is routed to the same catch as unparseable
					// JSON, so both show the delete-problem toast.
					if (success)
						// deleted
						Toast.makeText(ActivityHome.this, R.string.inf_deleted, Toast.LENGTH_LONG).show();
					else
						throw new JSONException("result is false");

					refreshContent();
				} catch (final JSONException e) {
					Toast.makeText(ActivityHome.this, R.string.inf_delete_problem, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	/**
	 * Draws the listing cached under "last": it is sorted in place by the model's sorting, an
	 * empty one shows a snackbar, the adapter's more button leads to moreClicked, and a row click
	 * hands the row's JSON to live. With nothing cached the method only logs.
	 */
	private void setUpList() {
		final UserFiles last = ((App) getApplication()).getModel().getCacheUserFiles().getCache().get("last");
		if (last == null) {
			L.d(this.toString(), "setUpList()  ((App)getApplication()).getModel().getD() is null");
		} else {
			final ListView listViewItems = (ListView) findViewById(R.id.listView2);

			try {
				// Sorting works on the cached object itself, so showSettingsSort can redraw with a
				// new order without a new request; a sorting failure is logged and the unsorted
				// list is shown.
				new ModelUtils().doSorting(((App) getApplication()).getModel().getSorting(), last);
			} catch (final JSONException e) {
				L.e(this.toString(), "PROBLEM IN SORTING", e);
				e.printStackTrace();
			}

			if (last.getFiles().size() == 0) {
				Snackbar.make(listViewItems, "You have't uploaded anything here.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
			}

			final MainListerAdapter adapter = new MainListerAdapter(this, R.layout.listitem_filelister2, last);
			adapter.setMoreButtonListener(new ButtonListener() {
				@Override
				public void buttonClicked(final String data) {
					moreClicked(data);
				}
			});
			listViewItems.setAdapter(adapter);

			listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					final TextView textViewItem = (TextView) view.findViewById(R.id.textTitle);
					// The title view's tag carries the item's JSON row, which live parses into a
					// File.
					live((String) textViewItem.getTag(), ACTION_NONE);
				}
			});
		}
	}

	/**
	 * Picks the unit by powers of 1024: for 1536, log10(1536)/log10(1024) is about 1.06, so
	 * digitGroups is 1 and the text is "1.5 KB"; 1023 gives group 0 and "1,023 B". Sizes of zero
	 * or less give "empty".
	 */
	public static String readableFileSize(final long size) {
		if (size <= 0)
			return "empty";
		final String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
		final int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	void playStreamingMedia(final String file, final String extension) {
		L.d(this.toString(), "playStreamingMedia() file: " + file + " extension: " + extension);
		mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("PlayVideoFile").build());
		// The stream address is built from the user's UUID and the file argument plus ".mp4"; the
		// extension parameter is only logged.
		final String streamUrl = "rtsp://stream.cloudfiles.example:1935/" + "mediacache/_definst_/mp4:mediastreaming/"
				+ ((App) getApplication()).getUserUUID() + "/" + file + ".mp4";
		L.d(this.toString(), "playStreamingMedia() streamUrl: " + streamUrl);
		final Intent i = new Intent(this, ZapAppPlayActivity.class);
		i.putExtra("path", streamUrl);
		startActivity(i);
	}

	void playAudioStreamMPAsync(final String url) {
		L.d(this.toString(), "playAudioStreamMPAsync() " + url);
		// The player is set to the music stream before the Player task sets its data source and
		// prepares it.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		new Player().execute(url);
	}

	/**
	 * Sets the data source and calls prepareAsync on the shared mediaPlayer; the task's true
	 * result only means preparation was requested without an exception. Playback starts in
	 * onPrepared, once the stream has been prepared.
	 */
	class Player extends AsyncTask<String, Void, Boolean> implements MediaPlayer.OnPreparedListener {
		private ProgressDialog	progress	= new ProgressDialog(ActivityHome.this);

		@Override
		protected Boolean doInBackground(final String... arg0) {
			Boolean prepared;
			try {

				mediaPlayer.setDataSource(arg0[0]);
				mediaPlayer.setOnPreparedListener(this);
				// prepareAsync returns at once, so onPostExecute closes the buffering dialog
				// before onPrepared starts playback.
				mediaPlayer.prepareAsync();
				prepared = true;
			} catch (final IllegalArgumentException e) {
				L.d("IllegarArgument", e.getMessage());
				prepared = false;
				e.printStackTrace();
			} catch (final SecurityException e) {
				prepared = false;
				e.printStackTrace();
			} catch (final IllegalStateException e) {
				prepared = false;
				e.printStackTrace();
			} catch (final IOException e) {
				prepared = false;
				e.printStackTrace();
			}
			return prepared;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			if (progress.isShowing()) {
				progress.cancel();
			}
			L.d("Prepared", "//" + result);
			intialStage = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setMessage("Buffering...");
			progress.show();
		}

		@Override
		public void onPrepared(final MediaPlayer mp) {
			L.d("Prepared", "//");
			mediaPlayer.start();
		}
	}

	/**
	 * Receives the model's directory path after each navigation step; its body is empty.
	 */
	void setDebugText(final String s) {
	}

	/**
	 * handles a click on a list entry: go up, open a folder, or open / download a file
	 */
	private void live(final String tag, final String action) {
		final File f = new File(tag);

		// The click sound plays for every call, including UP and downloads, whenever the model's
		// sounds setting is on.
		playLocalAudioResource(R.raw.folder_click);

		if ("UP".equals(tag)) {
			// Going up: the last opened folder row is dropped, and getData is called with the
			// second-to-last key, which it pushes on top. The two pops that follow then remove
			// that push and the old top. Trace: [0, A, B] becomes [0, A, B, A] after getData and
			// [0, A] after the pops. Any failure here reloads the root instead.
			try {
				((App) getApplication()).getModel().getLastSelected().remove(((App) getApplication()).getModel().getLastSelected().size() - 1);
				getData(
						((App) getApplication()).getModel().getKeys().get(((App) getApplication()).getModel().getKeys().size() - 2),
						f);
				// remove the latest two keys
				((App) getApplication()).getModel().getKeys().remove(((App) getApplication()).getModel().getKeys().size() - 1);
				((App) getApplication()).getModel().getKeys().remove(((App) getApplication()).getModel().getKeys().size() - 1);
			} catch (final Exception e) {
				L.e(this.toString(), e.getMessage(), e);
				// something went wrong; restart from the root folder
				getData(ROOT_FOLDER_ID, f);

				return;
			}
			try {
				// Trims the path after its last slash: "/Docs/Photos" becomes "/Docs"; at an empty
				// path lastIndexOf gives -1, substring throws and the empty catch keeps the path.
				final String newDirectoryPath = ((App) getApplication()).getModel().getDirectoryPath()
						.substring(0, ((App) getApplication()).getModel().getDirectoryPath().lastIndexOf("/"));
				((App) getApplication()).getModel().setDirectoryPath(newDirectoryPath);
				setDebugText(((App) getApplication()).getModel().getDirectoryPath());
			} catch (final Exception e) {
			}
		} else if (f.isFolder()) {
			// Opening a folder pushes its id through getData, appends "/" and its name to the
			// directory path, and records its row in lastSelected; upload, paste, gallery and
			// rename read the directoryId and directoryName of that last row.
			getData(f.getDirectoryId(), f);
			((App) getApplication()).getModel().setDirectoryPath(((App) getApplication()).getModel().getDirectoryPath() + "/"
					+ f.getDirectoryName());
			((App) getApplication()).getModel().getLastSelected().add(tag);
			setDebugText(((App) getApplication()).getModel().getDirectoryPath());
		} else {
			// Anything that is neither UP nor a folder is a file, which is either streamed or
			// downloaded below.
			final String url = f.getFileURL();
			final String UUID = f.getUUID();
			final String fuuid = f.getFileUUID();
			final String fileId = f.getFileId();
			final String fileType = f.getFileType();
			final String fileSize = f.getFileSize();
			final String fileName = f.getOriginalName();
			final String encryption = f.getEncType();
			final boolean isStreaming = f.isStreaming();
			final ModelUtils mod = new ModelUtils();
			final String localFilePath = mod.getLocalFilePath(getApplication());
			L.d("ActivityHome", String.format("action %s, fileType: %s, fuuid: %s, UUID: %s, userUUID: %s, fileName: %s, userUUID: %s, isStreaming %b", action, fileType, fuuid, UUID,
					((App) getApplication()).getUserUUID(), fileName, ((App) getApplication()).getUserUUID(), isStreaming));

			// A streamable item is played unless Download was chosen: audio/mpeg goes to the song
			// player as a one-song list, anything else to the video player by its UUID. Downloads
			// and non-streamable items fall through to the download branch.
			if (isStreaming && !ACTION_DOWNLOAD.equals(action)) {
				// file can be streamed
				if ("audio/mpeg".equalsIgnoreCase(fileType)) {
					// check if mp3
					final ArrayList<Song> songs = new ArrayList<Song>();
					final Song s = new Song(fileName, new File(tag).getMediaSoundMp3StreamingUrl(((App) getApplication()).getUserUUID()));
					s.setType("type tardis box");
					songs.add(s);
					startMusicPlayerActivityStreaming(songs);
				} else {
					playStreamingMedia(UUID, "");
				}
			} else {

				L.d("ActivityHome", String.format("url: %s", url));
				// Items with DEFAULT encryption first ask for a pass phrase, then run
				// DownloadEncryptedItemTask with eight arguments in the order its doInBackground
				// reads them; the target is the app's local path plus the reduced file name.
				if (ENCRYPTION_TYPE_VALUE_DEFAULT.equalsIgnoreCase(encryption)) {
					// supply a passphrase to the decryption process

					final AlertDialog.Builder alert = new AlertDialog.Builder(this);

					alert.setTitle("Encrypted Item");
					alert.setMessage("Please type in your pass phrase here");

					// Set an EditText view to get user input
					final EditText input = new EditText(this);
					alert.setView(input);

					alert.setPositiveButton(getString(R.string.lbl_action_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int whichButton) {
							final String passPhrase = input.getText().toString();

							final DownloadEncryptedItemTask downloadTask = new DownloadEncryptedItemTask(ActivityHome.this);
							downloadTask.execute(url, localFilePath + java.io.File.separator + localFileName(fileName), fileType, fileSize, passPhrase,
									((App) getApplication()).getUserUUID(), fuuid, fileId);
							// add cancel operation

							getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
								// Cancelling the progress dialog cancels this task; setting a
								// listener replaces the earlier one, so only the latest download
								// is tied to the dialog.
								@Override
								public void onCancel(final DialogInterface dialog) {
									downloadTask.cancel(true);
								}
							});

						}
					});

					alert.setNegativeButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int whichButton) {
						}
					});

					alert.show();

				} else {

					// Plain downloads go to a path built from the storage location, the user's
					// email, the current remote path and the reduced file name; DownloadTask
					// receives url, path, type and expected size, in the order downloadFile reads
					// them.
					final String fullLocalFilePath = mod.getDownloadFileLocalFilePath(getApplication(),
							((App) getApplication()).getModel().getUserData().getEmail(), ((App) getApplication()).getModel()
									.getDirectoryPath(),
							localFileName(fileName));

					final DownloadTask downloadTask = new DownloadTask(this);
					downloadTask.execute(url, fullLocalFilePath, fileType, fileSize);
					// add cancel operation

					getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
						// As for encrypted items, the dialog's cancel stops only the most recently
						// started download.
						@Override
						public void onCancel(final DialogInterface dialog) {
							downloadTask.cancel(true);
						}
					});
				}
			}
		}
	}

	/**
	 * reduces a remote item name to a single local path component
	 */
	private static String localFileName(final String name) {
		if (name == null) {
			return null;
		}
		// Keeps only the last path component, and the names ".", ".." and "" are turned into "__",
		// "___" and "_": "a/b.txt" gives "b.txt", ".." gives "___".
		final String base = new java.io.File(name).getName();
		if (".".equals(base) || "..".equals(base) || base.length() == 0) {
			return base.replace('.', '_') + "_";
		}
		return base;
	}

	/**
	 * A new MediaPlayer is created for every sound, and only while the model's sounds setting is
	 * on.
	 */
	public void playLocalAudioResource(final int id) {
		if (((App) getApplication()).getModel().isSounds()) {
			final MediaPlayer mediaPlayer = MediaPlayer.create(this, id);
			mediaPlayer.start();
		}
	}

	private void parseData(final String dirId, final String result) {
		L.v(this.toString(), "parseData: " + result);
		try {
			// The parsed listing is cached twice, under its own id, which initActivity checks for
			// the root, and under "last", which setUpList, showGallery and playAllMusicFiles read.
			final UserFiles uf = new UserFiles(dirId, new JSONObject(result));
			((App) getApplication()).getModel().getCacheUserFiles().getCache().put(dirId, uf);
			((App) getApplication()).getModel().getCacheUserFiles().getCache().put("last", uf);
			// The menu is touched only once it exists; the Play All item is then shown exactly
			// when at least one file is audio/mpeg.
			if (currentMenu != null) {
				// show "Play All" only when the directory holds mp3 files
				boolean removePlayAll = true;
				for (int i = 0; uf != null && i < uf.getUserFiles().size(); i++) {
					try {
						final String fileType = uf.getUserFiles().get(i).getFileType();
						if ("audio/mpeg".equalsIgnoreCase(fileType)) {
							removePlayAll = false;
							break;
						}
					} catch (final Exception e) {
					}
				}
				for (int i = 0; i < currentMenu.size(); i++) {
					// The item is found by comparing titles with the action_playall string, and
					// the loop stops at the first match.
					if (getString(R.string.action_playall).equals(currentMenu.getItem(i).getTitle().toString())) {
						currentMenu.getItem(i).setVisible(!removePlayAll);
						break;
					}
				}
			}
			setUpList();
		} catch (final JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.err_server_response_error, Toast.LENGTH_LONG).show();
		} catch (final RuntimeException r) {
			// A RuntimeException while parsing, for example a reply without the expected listing,
			// shows the server's "error" field when it can be read, otherwise a generic fetch
			// error.
			r.printStackTrace();
			try {
				final JSONObject j = new JSONObject(result);
				Toast.makeText(this, "" + j.getString("error"), Toast.LENGTH_LONG).show();
			} catch (final Exception e) {
				Toast.makeText(this, R.string.err_fetching_files, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Callback through which downloadFile reports whole percentages from 0 to 100; DownloadTask
	 * forwards them to publishProgress.
	 */
	public interface FileDownloadListener {
		void publishTaskProgress(int progress);
	}

	/**
	 * Arguments: sUrl[0] remote URL, sUrl[1] local file path, sUrl[3] expected size in bytes as
	 * decimal text. It returns null when the file was written, was already complete or the task
	 * was cancelled, and otherwise a message that the caller shows. A non-numeric size makes
	 * parseLong throw and returns that exception's text.
	 */
	public String downloadFile(final FileDownloadListener listener, final AsyncTask cancelTask, final String... sUrl) {
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try {
			final boolean useSDCard = new StorageHelper().isExternalStorageAvailableAndWriteable();
			if (useSDCard) {
				final String path = Environment.getExternalStorageDirectory().getPath();
				// Free space is checked on external storage when it is writable, otherwise on the
				// data partition; fewer available bytes than the expected size stops the download
				// before any connection is opened.
				if (StorageReaderHelper.getAvailableSize(path) < Long.parseLong(sUrl[3])) {
					// no space
					return getString(R.string.inf_no_space_in_card);
				}
			} else {
				final String path = Environment.getDataDirectory().getPath();
				if (StorageReaderHelper.getAvailableSize(path) < Long.parseLong(sUrl[3])) {
					// no space
					return getString(R.string.inf_no_space_in_device);
				}
			}

			final java.io.File f = new java.io.File(sUrl[1]);
			// A local file whose length equals the expected size counts as already downloaded and
			// returns null, so DownloadTask opens it without fetching it again.
			if (f != null && f.exists() && String.valueOf(f.length()).equals(sUrl[3])) {
				// file already exists and is downloaded
				L.d("ActivityHome", "DownloadTask.doInbackground() " + sUrl[1] + " file downloaded returning");
				return null;
			}

			if (f != null && !f.exists()) {
				// create dir
				final java.io.File customDir = new java.io.File(f.toString().substring(0, f.toString().lastIndexOf(java.io.File.separator)));
				customDir.mkdirs();
			}

			L.d("ActivityHome", "DownloadTask.doInbackground() downloading url: " + sUrl[0] + " to file: " + sUrl[1]);
			final URL url = new URL(sUrl[0]);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			// expect HTTP 200 OK, so we don't mistakenly save error report
			// instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
			}

			// this will be useful to display download percentage
			// might be -1: server did not report the length
			final int fileLength = connection.getContentLength();

			// download the file
			input = connection.getInputStream();
			if (useSDCard) {
				output = new FileOutputStream(sUrl[1]);
			} else {
				output = new FileOutputStream(sUrl[1]);
			}

			final byte data[] = new byte[4096];
			long total = 0;
			int count;
			// Copies in 4096-byte chunks and checks for cancellation before writing each chunk; a
			// cancelled download returns null, leaving the partly written file in place.
			while ((count = input.read(data)) != -1) {
				// allow canceling with back button
				if (cancelTask != null && cancelTask.isCancelled()) {
					input.close();
					return null;
				}
				total += count;
				// publishing the progress....
				if (fileLength > 0) // only if total length is known
				{
					// The product is a long before dividing: 2048 bytes of 8192 gives
					// 2048*100/8192 = 25. No progress is sent when the server reports no length.
					listener.publishTaskProgress((int) (total * 100 / fileLength));
				}
				output.write(data, 0, count);
			}
		} catch (final Exception e) {
			e.printStackTrace();
			// The exception text becomes the message shown in the not-downloaded toast.
			return e.toString();
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (final IOException ignored) {
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * Download of an unencrypted file that holds a partial wake lock while it runs, drives the
	 * shared progress dialog, and opens the file once downloadFile reports success.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {
		private PowerManager.WakeLock	mWakeLock;
		private String[]				urls;

		public DownloadTask(final Context context) {
		}

		@Override
		protected String doInBackground(final String... sUrl) {
			// The arguments are kept so onPostExecute can open sUrl[1] with the MIME type in
			// sUrl[2].
			urls = sUrl;
			// Passing this task as cancelTask lets downloadFile stop reading once cancel(true) has
			// been called from the dialog.
			return downloadFile(new FileDownloadListener() {

				@Override
				public void publishTaskProgress(final int progress) {
					publishProgress(progress);
				}

			}, this, sUrl);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The lock is released in onPostExecute or onCancelled, one of which runs after every
			// execution.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			mWakeLock.acquire();
			if (mProgressDialog != null) {
				mProgressDialog.show();
			}

		}

		@Override
		protected void onProgressUpdate(final Integer... progress) {
			super.onProgressUpdate(progress);
			// if we get here, length is known, now set indeterminate to
			// false

			getProgressDialog();
			if (mProgressDialog != null) {
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}

			if (mProgressDialog != null) {
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setMax(100);
			}
			// progressValue is read by the relay thread; each update also calls updateProgressBar,
			// which starts a new relay thread and makes the previous one stop after its current
			// sleep.
			progressValue = progress[0];
			updateProgressBar();
		}

		/**
		 * A cancelled task gets onCancelled instead of onPostExecute, so the wake lock must be
		 * released here too.
		 */
		@Override
		protected void onCancelled() {
			mWakeLock.release();
		}

		@Override
		protected void onPostExecute(final String result) {
			mWakeLock.release();

			if (mProgressDialog != null) {
				try {
					mProgressDialog.dismiss();
				} catch (final Exception e) {
					e.printStackTrace();
				}

			}
			// null means written or already present, so the file is opened right away; any other
			// value is shown in a toast.
			if (result == null) {
				openFile(urls[1], urls[2]);
			} else {
				L.d("ActivityHome", "DownloadTask.doInbackground() result: " + result);
				Toast.makeText(ActivityHome.this, String.format("Your file was not downloaded! (%s)", result), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Encrypted counterpart of DownloadTask that fetches the item through the network client with
	 * a pass phrase, then asks before opening the result. Arguments: 0 URL, 1 local path, 2 type,
	 * 3 expected size, 4 pass phrase, 5 user UUID, 6 file UUID, 7 file id.
	 */
	private class DownloadEncryptedItemTask extends AsyncTask<String, Integer, String> {
		private PowerManager.WakeLock	mWakeLock;
		private String[]				urls;

		public DownloadEncryptedItemTask(final Context context) {
		}

		@Override
		protected String doInBackground(final String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			urls = sUrl;
			try {
				final boolean useSDCard = new StorageHelper().isExternalStorageAvailableAndWriteable();
				if (useSDCard) {
					final StatFs memStatus = new StatFs(Environment.getExternalStorageDirectory().getPath());
					// Free bytes are block size times available blocks, with the cast made before
					// multiplying: 4096-byte blocks times 1000 free gives 4,096,000 bytes.
					final long bytesAvailable = (long) memStatus.getBlockSize() * memStatus.getAvailableBlocks();

					if (bytesAvailable < Long.parseLong(sUrl[3])) {
						// no space
						return getString(R.string.inf_no_space_in_card);
					}
				} else {
					final java.io.File path = Environment.getDataDirectory();
					final StatFs stat = new StatFs(path.getPath());
					final long blockSize = stat.getBlockSize();
					final long availableBlocks = stat.getAvailableBlocks();
					final long bytesAvailable = blockSize * availableBlocks;

					if (bytesAvailable < Long.parseLong(sUrl[3])) {
						// no space
						return getString(R.string.inf_no_space_in_device);
					}
				}

				final java.io.File f = new java.io.File(sUrl[1]);
				if (f != null && f.exists() && String.valueOf(f.length()).equals(sUrl[3])) {
					// file already exists and is downloaded
					L.d("ActivityHome", "DownloadTask2.doInbackground() " + sUrl[1] + " file downloaded returning");
					return null;
				}

				if (f != null && !f.exists()) {
					// create dir
					final java.io.File customDir = new java.io.File(f.toString().substring(0, f.toString().lastIndexOf(java.io.File.separator)));
					customDir.mkdirs();
				}

				// The remote URL in urls[0] is not read here; the item is requested by user, file
				// UUID and id together with the pass phrase.
				final String passphrase = urls[4];
				final String userUUID = urls[5];
				final String fileUUID = urls[6];
				final String fileId = urls[7];
				final HttpEntity e = new TardisNetworkClient().getEnryptedFile(passphrase, userUUID, fileUUID, fileId);

				// download the file
				input = e.getContent();
				// The entity's reported length gates progress just as the content length does in
				// downloadFile, so progress is published only when it is positive.
				final long fileLength = e.getContentLength();

				if (useSDCard) {
					output = new FileOutputStream(sUrl[1]);
				} else {
					output = new FileOutputStream(sUrl[1]);
				}

				final byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// allow canceling with back button
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
					{
						publishProgress((int) (total * 100 / fileLength));
					}
					output.write(data, 0, count);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				return e.toString();
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (final IOException ignored) {
				}

				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			mWakeLock.acquire();
			if (mProgressDialog != null) {
				mProgressDialog.show();
			}

		}

		@Override
		protected void onProgressUpdate(final Integer... progress) {
			super.onProgressUpdate(progress);
			// if we get here, length is known, now set indeterminate to
			// false

			getProgressDialog();
			if (mProgressDialog != null) {
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}

			if (mProgressDialog != null) {
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setMax(100);
			}
			progressValue = progress[0];
			updateProgressBar();
		}

		@Override
		protected void onCancelled() {
			mWakeLock.release();
		}

		@Override
		protected void onPostExecute(final String result) {
			mWakeLock.release();

			if (mProgressDialog != null) {
				try {
					mProgressDialog.dismiss();
				} catch (final Exception e) {
					e.printStackTrace();
				}

			}
			if (result == null) {
				// Unlike DownloadTask, a finished or already present file is offered through
				// displayAskToView rather than opened at once.
				displayAskToView(urls[1], urls[2]);
			} else {
				L.d("ActivityHome", "DownloadTask2.doInbackground() result: " + result);
				Toast.makeText(ActivityHome.this, String.format("Your file was not downloaded! (%s)", result), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Item menu adapter that shows each action label with an icon chosen by comparing the label
	 * with the ACTION_ constants; unrecognised labels get the generic unknown icon.
	 */
	public static class MenuAdapterItem extends ArrayAdapter<String> {
		Context				mContext;
		int					layoutResourceId;
		ArrayList<String>	data	= null;

		public MenuAdapterItem(final Context mContext, final int layoutResourceId, final ArrayList<String> data) {
			super(mContext, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.mContext = mContext;
			this.data = data;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View listItem = convertView;

			// A recycled row is reused, and a new row is inflated only when the list passes none.
			if (listItem == null) {
				final LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				listItem = inflater.inflate(layoutResourceId, parent, false);
			}

			final String objectItem = data.get(position);

			final TextView text = (TextView) listItem.findViewById(R.id.textTitle);

			final ImageView im = (ImageView) listItem.findViewById(R.id.icon);
			if (objectItem.equals(ACTION_OPEN)) {
				im.setImageResource(R.drawable.ic_menu_download);
			} else if (objectItem.equals(ACTION_COPY)) {
				im.setImageResource(R.drawable.ic_menu_copy);
			} else if (objectItem.equals(ACTION_DOWNLOAD) || objectItem.equals(ACTION_DOWNLOAD_FOLDER)) {
				im.setImageResource(R.drawable.ic_menu_download);
			} else if (objectItem.equals(ACTION_MOVE)) {
				im.setImageResource(R.drawable.ic_menu_move);
			} else if (objectItem.equals(ACTION_RENAME)) {
				im.setImageResource(R.drawable.ic_menu_rename);
			} else if (objectItem.equals(ACTION_SHARE)) {
				im.setImageResource(R.drawable.ic_menu_share);
			} else if (objectItem.equals(ACTION_SHARE)) {
				im.setImageResource(R.drawable.ic_menu_share);
			} else if (objectItem.equals(ACTION_DELETE)) {
				im.setImageResource(R.drawable.ic_menu_delete);
			} else if (objectItem.equals(ACTION_ADD_TO_PLAYLIST)) {
				im.setImageResource(R.drawable.ic_menu_add);
			} else {
				im.setImageResource(R.drawable.ic_unknown_big);
			}
			text.setText(objectItem);
			return listItem;
		}
	}

	/**
	 * Adapter for the playlist chooser in addToPlaylist: each row shows the playlist name next to
	 * the add icon, reusing recycled rows.
	 */
	public static class PlaylistAdapterItem extends ArrayAdapter<Playlist> {
		Context				mContext;
		int					layoutResourceId;
		ArrayList<Playlist>	data	= null;

		public PlaylistAdapterItem(final Context mContext, final int layoutResourceId, final ArrayList<Playlist> data) {
			super(mContext, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.mContext = mContext;
			this.data = data;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View listItem = convertView;

			if (listItem == null) {

				final LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				listItem = inflater.inflate(layoutResourceId, parent, false);

			}

			final Playlist objectItem = data.get(position);

			final TextView text = (TextView) listItem.findViewById(R.id.textTitle);

			final ImageView im = (ImageView) listItem.findViewById(R.id.icon);
			im.setImageResource(R.drawable.ic_menu_add);

			text.setText(objectItem.getName());
			return listItem;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration here is paired with unregisterReceiver in onPause, so refresh broadcasts
		// reach the screen only while it is in the foreground.
		IntentFilter intentFilterTB = new IntentFilter("tardis-box.refresh");
		registerReceiver(refreshReceiver, intentFilterTB);

		// Restarts the relay thread stopped in onPause, so a dialog that is shown again keeps
		// receiving progressValue.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateProgressBar();
			}
		});

		mTracker.setScreenName(ActivityHome.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("View Screen").build());

	}

	/*
	 * Download progress shown in the progress dialog; a background thread
	 * posts it to the UI thread every second.
	 */
	int							progressValue	= 0;

	/* Updates the progress dialog on the UI thread */
	private Handler				handler			= new Handler() {
													// msg.what carries the percentage; the Handler was
													// created on the UI thread, so this runs there, and
													// it does nothing while onPause has set the dialog
													// to null.
													@Override
													public void handleMessage(final Message msg) {
														if (mProgressDialog != null) {
															mProgressDialog.setProgress(msg.what);
														}
													}
												};
	/**
	 * Thread currently allowed to relay progress; replacing or clearing it ends the loop of the
	 * thread that was there before.
	 */
	private Thread				backgroundUpdateThread;

	int getProgressPercentage() {
		return progressValue;
	}

	/**
	 * Loop that, while its own thread is still the current relay thread, sleeps one second and
	 * posts progressValue to the handler. The loop ends once updateProgressBar replaces the thread
	 * or destroyRunningThreads clears it.
	 */
	public class updateProgress implements Runnable {
		@Override
		public void run() {
			while (Thread.currentThread() == backgroundUpdateThread) {
				try {
					Thread.sleep(1000);
					final Message msg = new Message();
					msg.what = getProgressPercentage();
					handler.sendMessage(msg);
				} catch (final InterruptedException e) {
					// Restores the interrupt flag; the loop then exits because
					// destroyRunningThreads has already cleared backgroundUpdateThread.
					Thread.currentThread().interrupt();
				} catch (final Exception e) {

				}
			}
		}
	}

	/**
	 * Every call starts a new thread and makes it current; a thread started earlier posts at most
	 * once more and then exits, since it no longer matches the field.
	 */
	private void updateProgressBar() {
		/* Start the thread that updates the ProgressBar */
		final Runnable runnable = new updateProgress();
		backgroundUpdateThread = new Thread(runnable);
		backgroundUpdateThread.start();
	}

	/**
	 * interrupt wakes a sleeping relay at once, and clearing the field makes its loop test fail.
	 */
	private void destroyRunningThreads() {
		if (backgroundUpdateThread != null) {
			backgroundUpdateThread.interrupt();
			backgroundUpdateThread = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must be paired with the registration in onResume, since unregistering a receiver that
		// was not registered throws.
		unregisterReceiver(refreshReceiver);
		destroyRunningThreads();
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				try {
					mProgressDialog.dismiss();
					// The dialog reference is cleared only when it was showing and dismissed;
					// getProgressDialog then builds a fresh one for the next download.
					mProgressDialog = null;
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void showSettings() {
		final Intent intent = new Intent(this, ActivitySettingsViewPager.class);
		startActivity(intent);
	}

	/**
	 * The dialog positions 0 to 6 map to the model's sorting values in the same order as the
	 * labels, and the switch below turns the current sorting back into the preselected position.
	 */
	private void showSettingsSort() {
		final String[] menuItems = {"Default", "Name A-Z", "Name Z-A", "Size Ascending", "Size Descending", "Oldest First", "Newest First"};

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				if (which == 0) {
					((App) getApplication()).getModel().setSorting(Model.Sorting.SORTING_DEFAULT);
				} else if (which == 1) {
					((App) getApplication()).getModel().setSorting(Model.Sorting.SORTING_A_Z);
				} else if (which == 2) {
					((App) getApplication()).getModel().setSorting(Model.Sorting.SORTING_Z_A);
				} else if (which == 3) {
					((App) getApplication()).getModel().setSorting(Model.Sorting.SORTING_BY_SIZE_ASC);
				} else if (which == 4) {
					((App) getApplication()).getModel().setSorting(Model.Sorting.SORTING_BY_SIZE_DESC);
				} else if (which == 5) {
					((App) getApplication()).getModel().setSorting(Model.Sorting.SORTING_BY_DATE_ASC);
				} else if (which == 6) {
					((App) getApplication()).getModel().setSorting(Model.Sorting.SORTING_BY_DATE_DESC);
				}
				// Redraws from the cached "last" listing, which setUpList sorts with the new
				// setting, without a new request.
				setUpList();
				dialog.dismiss();
			}

		};

		int selected;

		switch (((App) getApplication()).getModel().getSorting()) {
		case SORTING_DEFAULT:
			selected = 0;
			break;
		case SORTING_A_Z:
			selected = 1;
			break;
		case SORTING_Z_A:
			selected = 2;
			break;
		case SORTING_BY_SIZE_ASC:
			selected = 3;
			break;
		case SORTING_BY_SIZE_DESC:
			selected = 4;
			break;
		case SORTING_BY_DATE_ASC:
			selected = 5;
			break;
		case SORTING_BY_DATE_DESC:
			selected = 6;
			break;
		default:
			selected = 0;
			break;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHome.this);
		builder.setTitle("Sort by").setSingleChoiceItems(menuItems, selected, listener);
		builder.create().show();
	}

	/**
	 * Shares the invitation text and subject, each formatted with the app name, through a system
	 * chooser.
	 */
	private void tellAFriend() {
		final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		final String shareBody = String.format(getString(R.string.txt_tell_a_friend_text), getString(R.string.app_name));
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getString(R.string.txt_tell_a_friend_subject), getString(R.string.app_name)));
		startActivity(Intent.createChooser(sharingIntent, "Share by?"));
	}

	/**
	 * Drawer menu handler. The file manager entries reset the key stack, lastSelected and the path
	 * so the root listing starts a fresh navigation; the other entries load a filtered
	 * pseudo-directory or open settings or the local jukebox. The drawer is closed after any
	 * entry.
	 */
	@Override
	public void menuItemClicked(final View v) {
		super.menuItemClicked(v);
		final int id = v.getId();
		if (id == R.id.nav_ixdetor || id == R.id.nav_my_file_manager) {
			((App) getApplication()).getModel().getKeys().clear();
			((App) getApplication()).getModel().getLastSelected().clear();
			((App) getApplication()).getModel().setDirectoryPath("");
			// getData pushes the root id onto the cleared stack, so the stack is back to a single
			// key.
			getData(ROOT_FOLDER_ID, null);
			findViewById(R.id.fab).setVisibility(View.GONE);
		} else if (id == R.id.nav_my_images) {
			getDataFiltered("IMAGES");
		} else if (id == R.id.nav_my_videos) {
			getDataFiltered("MOVIES");
		} else if (id == R.id.nav_my_audios) {
			getDataFiltered("MUSIC");
		} else if (id == R.id.nav_my_documents) {
			getDataFiltered("DOCUMENTS");
		} else if (id == R.id.nav_my_settings) {
			showSettings();
		} else if (id == R.id.nav_ixdetor_jukebox) {
			mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("TardisJukeBox").build());
			startActivity(new Intent(this, ActivityLocalAudioFiles.class));
		}
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
	}

	/**
	 * Creates a folder under the folder on screen from the name and description typed into the
	 * dialog; an empty name only shows a toast, and a successful creation refreshes the listing.
	 */
	private void createFolder() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(getLayoutInflater().inflate(R.layout.dialog_newforlder, null));
		final AlertDialog alert = builder.create();
		alert.show();
		alert.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				alert.dismiss();
			}
		});
		alert.findViewById(R.id.createFolder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final String folderName = ((EditText) alert.findViewById(R.id.folderName)).getText().toString(), folderDescription = ((EditText) alert
						.findViewById(R.id.folderDescription)).getText().toString();
				if (TextUtils.isEmpty(folderName)) {
					Toast.makeText(ActivityHome.this, R.string.inf_enter_folder_name, Toast.LENGTH_LONG).show();
				} else {
					new AsyncTask<Void, Void, String>() {

						@Override
						protected String doInBackground(final Void... params) {
							String s = null;
							final TardisNetworkClient m = new TardisNetworkClient();
							try {
								String dirId = ROOT_FOLDER_ID;
								try {
									// The folder on screen is the top of the key stack; with an
									// empty stack get throws, and the root id set above is used.
									dirId = ((App) getApplication()).getModel().getKeys().get(((App) getApplication()).getModel().getKeys().size() - 1);
								} catch (final Exception e) {
								}
								final String lang = "";
								s = m.createDirectory(folderName, folderDescription, ((App) getApplication()).getUserUUID(), ROOT_FOLDER_ID.equals(dirId) ? "true" : "false",
										dirId, lang);
							} catch (final ClientProtocolException e) {
								e.printStackTrace();
							} catch (final IOException e) {
								e.printStackTrace();
							}
							return s;
						}

						@Override
						protected void onPostExecute(final String result) {
							try {
								// A null result counts as not created without being parsed.
								final boolean done = result != null && new JSONObject(result).optBoolean("success");
								if (done) {
									Toast.makeText(ActivityHome.this, R.string.inf_directory_created, Toast.LENGTH_LONG).show();
									refreshContent();
								} else {
									Toast.makeText(ActivityHome.this, R.string.inf_directory_not_created, Toast.LENGTH_LONG).show();
								}
							} catch (final JSONException e) {
								Toast.makeText(ActivityHome.this, R.string.inf_directory_not_created, Toast.LENGTH_LONG).show();
							}

						}
					}.execute();
					// The dialog closes as soon as the request starts, and the outcome arrives
					// later as a toast.
					alert.dismiss();
				}

			}
		});
	}

	/**
	 * Reloads the folder on screen by popping the top key and letting getData push it again: [0,
	 * A] becomes [0], then [0, A] while A is fetched. With an empty stack the root is loaded.
	 */
	private void refreshContent() {
		// refresh the directory you are in (last key)
		L.d(this.toString(), "refreshContent()");

		String dirId = ROOT_FOLDER_ID;
		try {
			dirId = ((App) getApplication()).getModel().getKeys().get(((App) getApplication()).getModel().getKeys().size() - 1);
			((App) getApplication()).getModel().getKeys().remove(((App) getApplication()).getModel().getKeys().size() - 1);
		} catch (final Exception e) {

		}

		getData(dirId, null);
	}

	/**
	 * Paste file in the selected directory
	 */
	private void paste() {
		// Completes a pending move or copy recorded by moveFile or copyFile into the open folder.
		// The pending state is cleared before the request so Paste disappears, set clear again on
		// success and the listing refreshed, and restored on failure so the user can retry. At the
		// root lastSelected is empty, get(-1) throws and only the toast is shown.
		L.d(this.toString(), "paste()");
		// what to paste
		final String tempFileid = ((App) getApplication()).getModel().getMoveFile();
		final String tempParentDirectoryId = ((App) getApplication()).getModel().getMoveFileParentDirectory();
		final boolean fCopy = ((App) getApplication()).getModel().isCopy();
		// where to paste
		String parentDirectory;
		try {
			parentDirectory = new JSONObject(((App) getApplication()).getModel().getLastSelected()
					.get(((App) getApplication()).getModel().getLastSelected().size() - 1)).getString("directoryId");
		} catch (final JSONException e1) {
			Toast.makeText(this, R.string.inf_problem_in_operation, Toast.LENGTH_LONG).show();
			return;
		} catch (final Exception e1) {
			e1.printStackTrace();
			Toast.makeText(this, "You can paste on internal folders!", Toast.LENGTH_LONG).show();
			return;
		}

		// Final copy so the background task can use the target folder.
		final String fParentDirectory = parentDirectory;

		// reset
		((App) getApplication()).getModel().setMoveFile(null);
		((App) getApplication()).getModel().setMoveFileParentDirectory(null);
		((App) getApplication()).getModel().setCopy(false);

		L.d(this.toString(), "paste() what tempFileid:" + tempFileid + " tempParentDirectoryId: " + tempParentDirectoryId + " where to paste: "
				+ fParentDirectory + " isCopy: " + ((App) getApplication()).getModel().isCopy());

		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				setSupportProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected String doInBackground(final Void... v) {
				String r = "";
				try {
					final String lang = "";
					// A copy needs only the target folder, while a move also sends the folder the
					// file came from.
					if (fCopy) {
						r = new TardisNetworkClient().copyFile(((App) getApplication()).getUserUUID(), fParentDirectory, tempFileid, lang);
					} else {
						r = new TardisNetworkClient().moveFile(((App) getApplication()).getUserUUID(), tempParentDirectoryId, fParentDirectory,
								tempFileid, lang);
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
				return r;
			}

			@Override
			protected void onPostExecute(final String result) {
				setSupportProgressBarIndeterminateVisibility(false);
				try {
					// done
					final boolean success = new JSONObject(result).optBoolean("success");
					// A reply whose success is false goes to the same catch as unparseable JSON,
					// which restores the pending state.
					if (success)
						Toast.makeText(ActivityHome.this, "Operation done!", Toast.LENGTH_LONG).show();
					else
						throw new JSONException("result is false");
					((App) getApplication()).getModel().setMoveFile(null);
					((App) getApplication()).getModel().setMoveFileParentDirectory(null);
					((App) getApplication()).getModel().setCopy(false);
					refreshContent();
				} catch (final JSONException e) {

					// restore the pending move
					((App) getApplication()).getModel().setMoveFile(tempFileid);
					((App) getApplication()).getModel().setMoveFileParentDirectory(tempParentDirectoryId);
					((App) getApplication()).getModel().setCopy(fCopy);
					Toast.makeText(ActivityHome.this, R.string.inf_problem_in_operation, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	/**
	 * A folder's contents are fetched so the user can pick files to share; a file is shared at
	 * once with its shared JSON, and the reply's sharedFileUUID becomes the link. A failed request
	 * or an unsuccessful reply shows the sharing-problem toast.
	 */
	private void shareObject(final File fa) {
		try {
			L.d("ActivityHome", new JSONObject(fa.getRowData()).toString(4));
		} catch (final Exception e1) {

		}
		final String d = fa.getDirectoryId();
		// The cleaned file UUID only decides which branch runs; the share request itself sends
		// fa.getSharedJSON().
		final String f = ModelUtils.getFileUUIDCLean(fa.getFileUUID());
		L.d("ActivityHome", "shareObject() d: " + d + " f: " + f);

		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				setSupportProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected String doInBackground(final Void[] v) {
				try {
					if (!TextUtils.isEmpty(d)) {
						return new TardisNetworkClient().getUserFiles(((App) getApplication()).getUserUUID(), "false", fa.getDirectoryId());
					} else if (!TextUtils.isEmpty(f)) {
						return new TardisNetworkClient().shareObject(((App) getApplication()).getUserUUID(), "", fa.getSharedJSON());
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
				return "";
			}

			@Override
			protected void onPostExecute(final String result) {
				setSupportProgressBarIndeterminateVisibility(false);
				try {
					// done
					final BasicData b = new BasicData(result);
					// An empty folder id means the item is a file, so the reply is the share
					// result; otherwise the reply is the folder listing, which is parsed and
					// passed to the file selector.
					if (b.isSuccess()) {
						if (TextUtils.isEmpty(d)) {
							// data is a file
							displayAskToShare(result);
						} else {
							// data is a directory
							final UserFiles u = new UserFiles(d, new JSONObject(result));
							shareDirectoryFileSelector(u);
						}
					} else
						throw new JSONException("result is false");
				} catch (final JSONException e) {
					Toast.makeText(ActivityHome.this, R.string.inf_problem_in_sharing, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	/**
	 * Multi-choice dialog over three fixed labels with select-all and select-none buttons in a
	 * custom header; OK only logs the checked states.
	 */
	private void testDialogMultiselect() {
		final String[] items = {"Espa\u00f1ol", "English", "Francais"};
		final ArrayList<Boolean> b = new ArrayList<Boolean>();
		for (int i = 0; i < items.length; i++) {
			b.add(new Boolean(false));
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View v = getLayoutInflater().inflate(R.layout.dialog_share_header, null);

		builder.setTitle("Share Folder Contents")
				.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int item, final boolean isChecked) {
						Log.i("Dialogos", "Option selected: " + items[item] + " " + isChecked);
						// The boxed flags mirror the checks by index so OK can read them.
						b.set(item, new Boolean(isChecked));
					}
				}).setCustomTitle(v).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int whichButton) {
						L.d("ActivityHome", "selected" + b.toString());
					}
				}).setNegativeButton("Cancel", null);

		final AlertDialog d = builder.create();

		((Button) v.findViewById(R.id.selectAll)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final ListView listView = d.getListView();
				for (int i = 0; i < items.length; i++) {
					if (!listView.isItemChecked(i)) {
						listView.performItemClick(listView, i, 0);
					}
				}
			}
		});

		((Button) v.findViewById(R.id.selectNone)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final ListView listView = d.getListView();
				for (int i = 0; i < items.length; i++) {
					if (listView.isItemChecked(i)) {
						listView.performItemClick(listView, i, 0);
					}
				}
			}
		});

		d.show();
	}

	/**
	 * Lets the user pick files of a shared folder and shares the folder together with the picked
	 * files. Folders are removed from the listing first, since only files can be selected. With
	 * nothing picked OK shows a toast; otherwise one share request is sent and its reply passed to
	 * displayAskToShare.
	 */
	private void shareDirectoryFileSelector(final UserFiles uf) {

		// remove all folders, only files can be selected
		for (int i = 0; i < uf.getFiles().size(); i++) {
			// After a removal the index steps back so the item that shifted into slot i is checked
			// too: [F1, a, F2] loses F1 at 0, keeps a at 0, then loses F2 at 1.
			if (uf.getFiles().get(i).isFolder()) {
				uf.getFiles().remove(i);
				i--;
			} else {
				L.d("ActivityHome", "shareDirectoryFileSelector: " + uf.getFiles().get(i).getOriginalName());
			}
		}

		// items and the flags list b share indexes with uf.getFiles(), which the OK handler relies
		// on to turn checked positions into file ids.
		final String[] items = new String[uf.getFiles().size()];
		for (int i = 0; i < uf.getFiles().size(); i++) {
			items[i] = uf.getFiles().get(i).getOriginalName();
		}

		final ArrayList<Boolean> b = new ArrayList<Boolean>(uf.getFiles().size());
		for (int i = 0; i < items.length; i++) {
			b.add(new Boolean(false));
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View v = getLayoutInflater().inflate(R.layout.dialog_share_header, null);

		builder.setTitle("Share Folder Contents")
				.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int item, final boolean isChecked) {
						Log.i("Dialogos", "Option selected: " + items[item] + " " + isChecked);
						b.set(item, new Boolean(isChecked));
					}
				}).setCustomTitle(v).setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int whichButton) {
						L.d("ActivityHome", "selected" + b.toString());

						boolean anythingSelected = false;
						for (final Iterator<Boolean> iterator = b.iterator(); iterator.hasNext();) {
							final Boolean bo = iterator.next();
							if (bo) {
								anythingSelected = true;
								break;
							}
						}
						if (anythingSelected) {
							final ArrayList<String> fileIds = new ArrayList<String>();
							for (int i = 0; i < b.size(); i++) {
								final Boolean bo = b.get(i);
								if (bo) {
									fileIds.add(uf.getFiles().get(i).getFileId());
								}
							}

							try {
								// The array holds one DIRECTORY entry with the folder id, followed
								// by one FILE entry per picked file, so two picks give three
								// entries.
								final JSONArray sharedJson = new JSONArray();

								final JSONObject j = new JSONObject();
								j.put("dataType", "DIRECTORY");
								j.put("objectId", uf.getDirectoryId());
								sharedJson.put(j);

								for (final Iterator<String> iterator = fileIds.iterator(); iterator.hasNext();) {
									final String s = iterator.next();
									final JSONObject j1 = new JSONObject();
									j1.put("dataType", "FILE");
									j1.put("objectId", s);
									sharedJson.put(j1);
								}

								final String sharedJSON = sharedJson.toString();

								new AsyncTask<Void, Void, String>() {

									@Override
									protected String doInBackground(final Void... voids) {
										String s = null;
										try {
											s = new TardisNetworkClient().shareObject(((App) getApplication()).getUserUUID(), "", sharedJSON);
										} catch (final IOException e) {
											e.printStackTrace();
										}
										return s;
									}

									@Override
									protected void onPostExecute(final String s) {
										super.onPostExecute(s);
										// Only a successful reply leads to the share intent; an
										// empty reply shows the sharing-problem toast.
										if (TextUtils.isEmpty(s)) {
											Toast.makeText(ActivityHome.this, R.string.inf_sharing_problem, Toast.LENGTH_LONG).show();
										} else {
											final BasicData b = new BasicData(s);
											if (b.isSuccess()) {
												displayAskToShare(s);
											}
										}
									}
								}.execute();

							} catch (final JSONException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(ActivityHome.this, R.string.inf_share_nothing_selected, Toast.LENGTH_LONG).show();
						}

					}
				}).setNegativeButton(R.string.lbl_cancel, null);

		final AlertDialog d = builder.create();

		((Button) v.findViewById(R.id.selectAll)).setOnClickListener(new View.OnClickListener() {
			// performItemClick toggles the row through the list, which also fires the multi-choice
			// listener, so the flags in b stay in step with the checks.
			@Override
			public void onClick(final View view) {
				final ListView listView = d.getListView();
				for (int i = 0; i < items.length; i++) {
					if (!listView.isItemChecked(i)) {
						listView.performItemClick(listView, i, 0);
					}
				}
			}
		});

		((Button) v.findViewById(R.id.selectNone)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final ListView listView = d.getListView();
				for (int i = 0; i < items.length; i++) {
					if (listView.isItemChecked(i)) {
						listView.performItemClick(listView, i, 0);
					}
				}
			}
		});

		d.show();
	}

	/**
	 * Asks for confirmation; only the positive button calls deleteFileFromCloud with the folder id
	 * and file id, of which the folder id wins when both are set.
	 */
	private void deleteObject(final String d, final String fid) {
		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					deleteFileFromCloud(d, fid);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// do nothing
					break;
				}
			}
		};

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.inf_are_you_sure_remove_object).setPositiveButton(R.string.lbl_action_yes, dialogClickListener)
				.setNegativeButton(R.string.lbl_action_no, dialogClickListener).show();
	}

	/**
	 * Renames a folder; nothing happens for files, whose folder id is empty. The new name is sent
	 * with the old name and the open folder's id, and a successful reply refreshes the listing.
	 */
	private void renameMove(final String d, final String dname) {

		if (!TextUtils.isEmpty(d)) {

			final EditText e = new EditText(this);
			final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final String name = e.getText().toString();

						new AsyncTask<Void, Void, String>() {

							@Override
							protected void onPreExecute() {
								setSupportProgressBarIndeterminateVisibility(true);
							}

							@Override
							protected String doInBackground(final Void[] v) {
								String s = "";
								try {
									// The parent is the open folder from lastSelected; at the root
									// this throws, s stays "" and the reply fails to parse,
									// showing the problem toast.
									final String parentDirectory = new JSONObject(((App) getApplication()).getModel().getLastSelected()
											.get(((App) getApplication()).getModel().getLastSelected().size() - 1)).getString("directoryId");
									final String lang = "";
									s = new TardisNetworkClient().changeDirectoryName(((App) getApplication()).getUserUUID(), parentDirectory,
											dname, name, lang);
								} catch (final Exception e) {
									e.printStackTrace();
								}
								return s;
							}

							@Override
							protected void onPostExecute(final String result) {
								setSupportProgressBarIndeterminateVisibility(false);
								try {
									// A reply whose success is false goes to the same catch as
									// unparseable JSON.
									final boolean done = new JSONObject(result).optBoolean("success");
									if (done) {
										Toast.makeText(ActivityHome.this, R.string.inf_renamed, Toast.LENGTH_LONG).show();
										refreshContent();
									} else {
										throw new JSONException("result is false");
									}

								} catch (final JSONException e) {
									Toast.makeText(ActivityHome.this, R.string.inf_problem_in_operation, Toast.LENGTH_LONG).show();
								}

							}
						}.execute();

						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// do nothing
						break;
					}
				}
			};

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(String.format(getString(R.string.inf_rename_question), dname));

			e.setHint(R.string.lbl_new_dir_name);
			builder.setView(e);

			builder.setPositiveButton(R.string.lbl_ok, dialogClickListener).setNegativeButton(R.string.lbl_cancel, dialogClickListener).show();
		}

	}

	/**
	 * Records the file and its current folder as a pending move; nothing is sent until Paste,
	 * which onPrepareOptionsMenu adds while a pending file exists. An empty id only logs.
	 */
	private void moveFile(final String fid, final String pDir) {
		L.d(this.toString(), String.format("moveFile() fid: %s, pDir: %s", fid, pDir));
		if (!TextUtils.isEmpty(fid)) {
			((App) getApplication()).getModel().setMoveFile(fid);
			((App) getApplication()).getModel().setMoveFileParentDirectory(pDir);
			((App) getApplication()).getModel().setCopy(false);
		} else {
			L.d(this.toString(), "fid is empty");
		}
	}

	/**
	 * Same as moveFile but marks the pending operation as a copy, so paste calls copyFile on the
	 * client.
	 */
	private void copyFile(final String fid, final String pDir) {
		L.d(this.toString(), String.format("copyFile() fid: %s, pDir: %s", fid, pDir));
		if (!TextUtils.isEmpty(fid)) {
			((App) getApplication()).getModel().setMoveFile(fid);
			((App) getApplication()).getModel().setMoveFileParentDirectory(pDir);
			((App) getApplication()).getModel().setCopy(true);
			L.d(this.toString(), String.format("copyFile() setCopy to true: " + ((App) getApplication()).getModel().isCopy()));
		} else {
			L.d(this.toString(), "fid is empty");
		}
	}

	/**
	 * Plain data holder for a torrent entry; toString returns the cleaned title, which is the text
	 * an ArrayAdapter shows for it.
	 */
	public static class TorrentObject {
		private String	coverImage;
		private int		id;
		private String	imdbLink;
		private String	title;
		private String	titleClean;
		private String	torrentUrl;

		public int getId() {
			return id;
		}

		public void setId(final int id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(final String title) {
			this.title = title;
		}

		public String getTitleClean() {
			return titleClean;
		}

		public void setTitleClean(final String titleClean) {
			this.titleClean = titleClean;
		}

		public String getCoverImage() {
			return coverImage;
		}

		public void setCoverImage(final String coverImage) {
			this.coverImage = coverImage;
		}

		public String getImdbLink() {
			return imdbLink;
		}

		public void setImdbLink(final String imdbLink) {
			this.imdbLink = imdbLink;
		}

		public String getTorrentUrl() {
			return torrentUrl;
		}

		public void setTorrentUrl(final String torrentUrl) {
			this.torrentUrl = torrentUrl;
		}

		@Override
		public String toString() {
			return getTitleClean();
		}
	}

}
