package com.dalmeria.studio;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.InterruptedIOException;

/**
 * A background job that reads a remote source, run through an AsyncTask (getTask). onPreExecute
 * runs first, then doInBackground on a worker thread, then exactly one of the outcomes on the UI
 * thread: onSuccess with the result; onError_NoActiveNetwork when there was no network at the start
 * (doInBackground does not run then); onError_NetworkTimeout when doInBackground threw a timeout;
 * onError_NetworkError when it threw anything else or gave no result (null); onCancelled once the
 * task is cancelled. A progress dialog handed to setProgressDialog is dismissed before the outcome.
 */
public abstract class RemoteAsyncTask<Params, Result> {

	private ProgressDialog mProgressDialog;
	private boolean mNoNetwork;
	private Exception mException;

	private final AsyncTask<Params, Void, Result> mTask = new AsyncTask<Params, Void, Result>() {

		@Override
		protected void onPreExecute() {
			RemoteAsyncTask.this.onPreExecute();
			mNoNetwork = !Global.hasNetworkConnection();
		}

		@Override
		protected Result doInBackground(Params... params) {
			if (mNoNetwork) return null;
			try {
				return RemoteAsyncTask.this.doInBackground(params);
			} catch (Exception e) {
				e.printStackTrace();
				mException = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			dismissProgressDialog();
			if (mNoNetwork) RemoteAsyncTask.this.onError_NoActiveNetwork();
			else if (mException instanceof InterruptedIOException) RemoteAsyncTask.this.onError_NetworkTimeout();
			else if (result == null) RemoteAsyncTask.this.onError_NetworkError();
			else RemoteAsyncTask.this.onSuccess(result);
		}

		@Override
		protected void onCancelled() {
			dismissProgressDialog();
			RemoteAsyncTask.this.onCancelled();
		}
	};

	protected abstract void onPreExecute();

	protected abstract Result doInBackground(Params... params) throws Exception;

	protected abstract void onSuccess(Result result);

	protected abstract void onCancelled();

	protected abstract void onError_NoActiveNetwork();

	protected abstract void onError_NetworkTimeout();

	protected abstract void onError_NetworkError();

	@SafeVarargs
	public final void execute(Params... params) {
		mTask.execute(params);
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return mTask.cancel(mayInterruptIfRunning);
	}

	public AsyncTask<Params, Void, Result> getTask() {
		return mTask;
	}

	protected void setProgressDialog(ProgressDialog progressDialog) {
		mProgressDialog = progressDialog;
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}
}
