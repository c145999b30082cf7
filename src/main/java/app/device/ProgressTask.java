/*
 * Base for background tasks that show a TranslucentProgressDialog while their work runs. The
 * constructor builds the dialog, onPreExecute shows it non-cancelable with the optional title and
 * the message, and onPostExecute dismisses it. Subclasses supply only doInBackground, because the
 * other callbacks are final.
 */
package app.device;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.mcmiller.sitesurvey.R;

/**
 * Background task that shows a translucent, non-cancelable progress dialog while it runs.
 */
public abstract class ProgressTask extends AsyncTask<Void, Integer, Void> {
	public String message = MyApplication.getResString(R.string.please_wait);
	public String title = null;

	public static final String logTag = ProgressTask.class.getSimpleName();
	public TranslucentProgressDialog progressDialog;

	public ProgressTask(Context context, String message) {
		// A null message keeps the default please-wait text.
		if(message!=null)
			this.message = message;
		progressDialog = new TranslucentProgressDialog(context);
	}	
	
	public final void updateMessage(String s) {
		try {
			if(progressDialog!=null) {
				// Called from the background work, so the text is set on the UI thread.
				new Handler(Looper.getMainLooper()).post(() -> progressDialog.setMessage(s));
				// The value 1 reaches onProgressUpdate on the UI thread and becomes the dialog's
				// progress.
				publishProgress(1);
			}
		} catch(Exception ee) {
		}
	}
	
	@Override
	public final void onPreExecute() {
		try {
			if(title != null)
				progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch(Exception e) {
			android.util.Log.d(logTag, "EXCEPTION OPE: " + e.getMessage());
		}
	}

	@Override
	public final void onPostExecute(Void result) {
		progressDialog.dismiss();
	}

	@Override
	public final void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (values != null) {
		  progressDialog.setProgress(values[0]);
		}
	}
}
