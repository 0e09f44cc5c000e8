/*
 * Shortens a long URL on a background thread through the Urlshortener client from the Google API
 * library, then offers the result in a share chooser. onPreExecute shows a progress dialog that
 * cannot be cancelled, doInBackground calls shortenUrl, and onPostExecute hands the result to
 * shareLink, which closes the dialog and starts an ACTION_SEND chooser. The context is held only
 * weakly, so the task does not keep it alive while the request runs. progressDialog is the state
 * shared between the UI-thread callbacks and onCancelled.
 */
package com.heinrichreimersoftware.iloveyou.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.services.urlshortener.Urlshortener;
import com.google.api.services.urlshortener.model.Url;
import com.heinrichreimersoftware.iloveyou.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ShareUrlTask extends AsyncTask<Void, Void, String> {

	/**
	 * Weak, so a finished or destroyed screen can be collected while the request is still running.
	 */
	private WeakReference<Context> contextRef;
	private String longUrl;

	/**
	 * Set only by onPreExecute and cleared by shareLink or onCancelled, so whichever runs first
	 * closes it.
	 */
	private MaterialDialog progressDialog;

	public ShareUrlTask(Context context, String longUrl) {
		this.contextRef = new WeakReference<>(context);
		this.longUrl = longUrl;
	}

	@Override
	protected String doInBackground(Void... params) {
		return shortenUrl(params);
	}

	/**
	 * Runs on the worker thread and returns the short id, or null when the request throws
	 * IOException.
	 */
	protected String shortenUrl(Void... params) {
		// The system property iloveyou.shortener.rootUrl points the task at another shortener.
		Urlshortener service = new Urlshortener.Builder(AndroidHttp.newCompatibleTransport(), AndroidJsonFactory.getDefaultInstance(), null)
				.setRootUrl(System.getProperty("iloveyou.shortener.rootUrl", Urlshortener.DEFAULT_ROOT_URL)).build();

		Url url = new Url();
		url.setLongUrl(longUrl);

		Log.i("I<3U", "long url: " + longUrl);

		try {
			Urlshortener.Url.Insert query = service.url().insert(url);
			query.setKey("YOUR_API_KEY");
			Url shortUrl = query.execute();

			Log.i("I<3U", "short url: " + shortUrl.getId());

			return shortUrl.getId();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, and shareLink then falls back to the long URL.
		return null;
	}

	@Override
	protected void onPostExecute(String url) {
		shareLink(url);
	}

	/**
	 * Runs on the UI thread with the result of shortenUrl.
	 */
	protected void shareLink(String url) {
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// Covers both null from a failed request and an empty id; in either case the long URL is
		// what gets shared.
		if (TextUtils.isEmpty(url)) {
			Log.i("I<3U", "short url is empty :(");
			url = longUrl;
		}

		// A reference made without a queue is never enqueued, so only get() tells whether the
		// context is still there.
		Context context = contextRef.get();
		if (!contextRef.isEnqueued() && context != null) {
			// A plain-text ACTION_SEND intent is wrapped in a chooser, so the user picks the
			// target app each time.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.label_share));
			shareIntent.putExtra(Intent.EXTRA_TEXT, url);
			context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.label_share_intent_chooser)));

			contextRef.enqueue();
		}
	}

	@Override
	protected void onPreExecute() {
		if (!contextRef.isEnqueued()) {
			progressDialog = new MaterialDialog.Builder(contextRef.get())
					.title(R.string.title_shortening_link)
					.content(R.string.label_shortening_link)
					.cancelable(false)
					.progress(true, 0)
					.build();
			progressDialog.show();
		}
	}

	/**
	 * Runs instead of onPostExecute when the task is cancelled, so nothing is shared and the
	 * dialog must be closed here.
	 */
	@Override
	protected void onCancelled() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		contextRef.enqueue();
		super.onCancelled();
	}
}
