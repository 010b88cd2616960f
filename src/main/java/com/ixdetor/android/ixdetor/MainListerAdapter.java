/*
 * Builds list rows for a user's files and directories from a UserFiles result. getView inflates a
 * row, resets its views to a default state and wires the more button to the shared listener. It
 * then fills the row through getDirectoryView when the item has a directory name, and through
 * getFileView otherwise. Image files show a thumbnail loaded through the app's shared Volley
 * ImageLoader; other files show a type icon. setMoreButtonListener has to be called before any
 * more button is clicked.
 */
package com.ixdetor.android.ixdetor;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ixdetor.android.tardisboxnet.model.File;
import com.ixdetor.android.tardisboxnet.model.UserFiles;
import com.ixdetor.android.tardisboxnet.model.util.StorageInfo;

import us.zaped.android.util.log.L;

public class MainListerAdapter extends ArrayAdapter<File> {
	private Context mContext;
	private int layoutResourceId;
	private UserFiles data = null;
	/**
	 * Taken at construction; getView fetches it again if it was still null then.
	 */
	private ImageLoader imageLoader = App.getInstance().getImageLoader();
	private ButtonListener moreButtonListener;

	public MainListerAdapter(Context mContext, int layoutResourceId, final UserFiles resultInData) {
		// The superclass gets the same list that getView reads through data, so both see the same
		// items and count.
		super(mContext, layoutResourceId, resultInData.getUserFiles());

		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.data = resultInData;

	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final File f = data.getUserFiles().get(position);
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		View row = inflater.inflate(layoutResourceId, parent, false);
		ViewHolderItem holder = new ViewHolderItem();
		holder.textTitle = (TextView) row.findViewById(R.id.textTitle);
		holder.textDecription = (TextView) row.findViewById(R.id.textDescription);

		holder.textDetails = (TextView) row.findViewById(R.id.textDetails);
		holder.icon = (ImageView) row.findViewById(R.id.icon);
		holder.moreButton = (ImageButton) row.findViewById(R.id.more_button);
		holder.thumbNail = (NetworkImageView) row.findViewById(R.id.thumbnail);

		holder.icon.setImageResource(R.drawable.ic_unknown_big);
		holder.moreButton.setFocusable(false);
		row.setTag(holder);

		if (imageLoader == null)
			imageLoader = App.getInstance().getImageLoader();

		// Defaults for every row: thumbnail hidden, and icon and text visible. Each branch below
		// hides what it does not use.
		holder.thumbNail.setVisibility(View.GONE);
		holder.icon.setVisibility(View.VISIBLE);
		holder.textDecription.setVisibility(View.VISIBLE);
		holder.textDetails.setVisibility(View.VISIBLE);
		holder.moreButton.setVisibility(View.VISIBLE);

		holder.moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View vv) {
				// Passes the row data of the file captured for this position.
				moreButtonListener.buttonClicked(f.getRowData());
				
			}
		});
		
		
		
		// A null or empty directory name makes the item a file row.
		if (!TextUtils.isEmpty(f.getDirectoryName())) {
			getDirectoryView(f, holder);
		} else {
			getFileView(f, holder);
		}

		holder.textTitle.setTag(f.getRowData());

		return row;

	}

	private void getFileView(final File f, ViewHolderItem holder) {
		
		try {
			holder.textTitle.setText(f.getOriginalName());
			holder.textDecription.setText(f.getCreationDate());
		} catch (final Exception ex) {
			L.e(mContext.toString(), ex.getMessage(), ex);
			holder.textTitle.setText("no name");
			return;
		}
		try {
			String type = f.getFileType();
			// Only "audio/mpeg" is matched ignoring case. Video and image are case-sensitive
			// substring checks, so "video/mp4" gets the video icon and "image/png" gets a
			// thumbnail from getThumbPath. Any other type keeps the unknown icon.
			if ("audio/mpeg".equalsIgnoreCase(type)) {
				holder.icon.setImageResource(R.drawable.ic_music_50);

			} else if (type == null ? false : type.indexOf("video") > -1) {
				holder.icon.setImageResource(R.drawable.ic_video_big);
			} else if (type == null ? false : type.indexOf("image") > -1) {
				holder.icon.setImageResource(R.drawable.ic_image_big);
				holder.icon.setVisibility(View.GONE);
				holder.thumbNail.setVisibility(View.VISIBLE);
				holder.thumbNail.setImageUrl(f.getThumbPath(), imageLoader);

			}
		} catch (Exception ex) {

		}
		
		try {
			// A null or non-numeric size makes parseLong throw, which leaves the details text as
			// inflated.
			holder.textDetails.setText(StorageInfo.readableFileSize(Long.parseLong(f.getFileSize())));

		} catch (Exception ee) {
			try {
				ee.printStackTrace();
			} catch (final Exception ex) {
				L.e(mContext.toString(), ex.getMessage(), ex);
				holder.textTitle.setText("no name");
				return;
			}

			return;
		}
	}

	private void getDirectoryView(File f, final ViewHolderItem holder) {
		
		try {
			final String directoryName = f.getDirectoryName();
			// Folder colour comes from lowercase substrings, and the first match wins. For
			// example, "Music Videos" contains "video" and gets blue.
			if (directoryName != null
					&& directoryName.toLowerCase().contains("video")) {
				holder.icon.setImageResource(R.drawable.ic_folder_big_blue);
			} else if (directoryName != null
					&& directoryName.toLowerCase().contains("musi")) {
				holder.icon.setImageResource(R.drawable.ic_folder_big_purple);
			} else if (directoryName != null
					&& directoryName.toLowerCase().contains("pictu")) {
				holder.icon.setImageResource(R.drawable.ic_folder_big_green);
			} else {
				holder.icon.setImageResource(R.drawable.ic_folder_big);
			}
			holder.textTitle.setText(directoryName);

			holder.textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			try {
				String size = StorageInfo.readableFileSize(Long
						.parseLong(f.getDirectorySize()));
				// When readableFileSize returns "empty", both text lines are hidden. Otherwise the
				// size goes in the description slot.
				if ("empty".equals(size)) {
					holder.textDetails.setVisibility(View.GONE);
					holder.textDecription.setVisibility(View.GONE);
				} else {
					holder.textDecription.setText(size);
				}
			} catch (Exception ex) {
				holder.textDecription.setVisibility(View.GONE);
			}
			// Directory rows never show the details line.
			holder.textDetails.setVisibility(View.GONE);
		} catch (final Exception ex) {

		}
	}

	/**
	 * Stored as the row's tag in getView.
	 */
	public static class ViewHolderItem {
		ImageView icon;
		TextView textTitle;
		TextView textDecription;
		TextView textDetails;
		ImageButton moreButton;
		NetworkImageView thumbNail;
	}

	public void setMoreButtonListener(ButtonListener moreButtonListener) {
		this.moreButtonListener = moreButtonListener;
	}
	
	
}
