package com.talsarex.android.majorforms.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * An AsyncTask that shows a progress dialog while it runs: a spinner, or a bar from 0 to 100 when
 * set horizontal, fed by publishProgress with numbers. Cancelling the dialog cancels the task.
 */
public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	protected final Context context;
	/**
	 * Subclasses set this before execute. onPreExecute reads it once.
	 */
	protected String title;
	private boolean horizontal;
	private ProgressDialog dialog;

	public ProgressAsyncTask(Context context)
	{
		this.context = context;
	}

	/**
	 * Takes effect only when called before execute, because onPreExecute picks the style once.
	 */
	public void setHorizontal(boolean horizontal)
	{
		this.horizontal = horizontal;
	}

	@Override
	protected void onPreExecute()
	{
		dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setProgressStyle(horizontal ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
		// Progress values are therefore read as percentages.
		dialog.setMax(100);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface d)
			{
				// cancel(true) interrupts the background thread. onCancelled then runs instead of
				// onPostExecute and closes the dialog.
				cancel(true);
			}
		});
		dialog.show();
	}

	@Override
	protected void onProgressUpdate(Progress... values)
	{
		// Only a first value that is a Number moves the bar. Any other Progress type is ignored.
		if (values.length > 0 && values[0] instanceof Number)
			dialog.setProgress(((Number) values[0]).intValue());
	}

	@Override
	protected void onPostExecute(Result result)
	{
		dismiss();
	}

	@Override
	protected void onCancelled(Result result)
	{
		dismiss();
	}

	private void dismiss()
	{
		// Skips a dialog that was never shown or is already gone, e.g. one closed by the user's
		// cancel.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
