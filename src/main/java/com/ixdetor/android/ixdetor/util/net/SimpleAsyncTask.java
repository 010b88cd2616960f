/*
 * Runs a DataLoader's loadData off the UI thread and delivers either the result to updateUI or the
 * caught exception to onError on the UI thread. An optional cancelable progress dialog is shown
 * before the load and dismissed afterwards.
 */
package com.ixdetor.android.ixdetor.util.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.UnknownHostException;

import us.zaped.android.util.log.L;

public class SimpleAsyncTask extends AsyncTask<Void, Void, Object> implements android.content.DialogInterface.OnCancelListener {

	private final ProgressDialog dialog;
	private DataLoader dataLoader;
	private Exception exception;
	public boolean hasData = true;
	public String message = null;
	private String loadingMessage = "Please wait...";
	private boolean showDialog = true;
	private Context context;

	public SimpleAsyncTask(Context context, DataLoader dataLoader) {
		this.dataLoader = dataLoader;
		this.context = context;
		dialog = new ProgressDialog(context);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog cancels the task through onCancel below.
		dialog.setOnCancelListener(this);		
	}

	/**
	 * Unlike the two-argument constructor, this one does not register the task as the dialog's
	 * cancel listener, and passing false leaves dialog null.
	 */
	public SimpleAsyncTask(Context context, DataLoader dataLoader, boolean showDialog) {
		this.dataLoader = dataLoader;
		this.context = context;
		this.showDialog = showDialog;
		if (showDialog) {
			dialog = new ProgressDialog(context);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
		} else {
			dialog = null;
		}
	}

	public SimpleAsyncTask(String loadingMessage, Context context, DataLoader dataLoader) {
		this(context, dataLoader);
		this.loadingMessage = loadingMessage;
	}

	@Override
	protected void onPreExecute() {
		L.d(this.toString(), "onPreExec");
		if (showDialog) {
			if (dialog != null) {
				dialog.setMessage(loadingMessage);
				dialog.show();
			}
		}
	}

	@Override
	protected Object doInBackground(final Void... args) {
		L.d(this.toString(), "onInBackground");
		Object result = null;
		try {
			// Only these three exception types are captured for onError; UnknownHostException is
			// caught before its superclass IOException so that its own clause applies.
			result = dataLoader.loadData();
			L.d(this.toString(), "result: " + result);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			exception = e;
		} catch (SecurityException e) {
			e.printStackTrace();
			exception = e;
		} catch (IOException e) {
			e.printStackTrace();
			exception = e;
		}

		return result;
	}

	@Override
	protected void onPostExecute(final Object result) {
		L.d(this.toString(), "onPostExec");
		// A null result with no exception still goes to updateUI. The UI callback runs before the
		// dialog is dismissed.
		if (exception == null) {
			dataLoader.updateUI(result);
		} else {
			dataLoader.onError(exception);
		}
		if (showDialog) {
			if (dialog!= null) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * After cancellation, AsyncTask skips onPostExecute, so neither updateUI nor onError is
	 * called.
	 */
	@Override
	protected void onCancelled() {
		if (showDialog) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}	

	@Override
	public void onCancel(final DialogInterface dialog) {
		// Passing true interrupts the background thread if loadData is still running.
		cancel(true);
	}
}
