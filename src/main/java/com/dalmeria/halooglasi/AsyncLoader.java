/*
 * Runs the listener's getData off the UI thread behind a progress dialog, then reports the outcome
 * to the same listener on the UI thread. The dialog is built with the task, shown in onPreExecute
 * and dismissed in onPostExecute. A non-null result goes to onSuccess; otherwise onException
 * receives the caught exception, or a new NullPointerException when getData returned null without
 * throwing. Each execute builds a fresh AsyncTask, because an AsyncTask instance can run only
 * once.
 */
package com.dalmeria.halooglasi;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dalmeria.studio.DalmeriaActivity;

import java.io.IOException;
import java.util.zip.DataFormatException;

public class AsyncLoader<ReturnType>
{
	private final DalmeriaActivity				mContext;
	private final String						mMessage;
	private final AsyncLoaderListener<ReturnType>	mAsyncLoaderListener;

	public AsyncLoader(DalmeriaActivity context, String message, AsyncLoaderListener<ReturnType> asyncLoaderListener)
	{
		mContext = context;
		mMessage = message;
		mAsyncLoaderListener = asyncLoaderListener;
	}

	public void execute()
	{
		getAsyncTask(mMessage).execute();
	}

	private AsyncTask<Object, ReturnType, Object> getAsyncTask(String message)
	{
		return new AsyncTask<Object, ReturnType, Object>()
		{
			final ProgressDialog	progress;

			{
				// Built while the task is constructed, so the dialog exists before onPreExecute
				// shows it and is handed this task.
				progress = mContext.showCancelableDialog(this, message);
			}

			Exception	exception	= null;

			@Override
			protected void onPreExecute()
			{
				progress.show();
			};

			@Override
			protected ReturnType doInBackground(Object... params)
			{
				ReturnType data = null;

				try
				{
					data = mAsyncLoaderListener.getData();
				}
				catch (Exception e)
				{
					// The exception is kept rather than rethrown; data stays null, so
					// onPostExecute takes the onException branch.
					this.exception = e;
				}

				return data;
			};

			@Override
			protected void onPostExecute(Object result)
			{
				progress.dismiss();

				{
					/** in case everything went as planned, pass result to listener */
					if (result != null)
					{
						mAsyncLoaderListener.onSuccess((ReturnType) result);
					}

					/** in case null was simply passed, pass new NPE to listener */
					else if (exception == null)
					{
						mAsyncLoaderListener.onException(new NullPointerException());
					}

					/** in case listener should handle this specifically use it */
					else
					{
						mAsyncLoaderListener.onException(exception);
					}
				}
			}

			// AsyncTask skips onPostExecute after cancellation, so the listener then hears only
			// onCancel.
			@Override
			protected void onCancelled()
			{
				mAsyncLoaderListener.onCancel();
			}
		};
	}

	/**
	 * getData runs on the background thread; the other three callbacks run on the UI thread.
	 */
	public static interface AsyncLoaderListener<ReturnType>
	{
		public ReturnType getData() throws IOException, DataFormatException;

		public void onSuccess(ReturnType data);

		public void onCancel();

		public void onException(Exception exception);
	}
}
