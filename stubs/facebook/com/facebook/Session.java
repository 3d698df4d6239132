package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x Session (a sign-in service that can't be had here): only the
 * members the app calls. Opening a session succeeds at once and reports OPENED to the request's
 * callback, on the main thread as the SDK's callbacks come. The signed-in account is the one
 * setAccount gave (a test's own call), or none.
 */
public class Session {

	private static Session sActive;
	private static String sAccountId;
	private static String sAccountEmail;

	private SessionState mState = SessionState.CREATED;

	/**
	 * Signs the stand-in's account in (id and e-mail), or out with null.
	 */
	public static void setAccount(String id, String email) {
		sAccountId = id;
		sAccountEmail = email;
	}

	static String getAccountId() {
		return sAccountId;
	}

	static String getAccountEmail() {
		return sAccountEmail;
	}

	public static Session getActiveSession() {
		return sActive;
	}

	public static void setActiveSession(Session session) {
		sActive = session;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public void openForRead(final OpenRequest request) {
		mState = SessionState.OPENED;
		if (request.mCallback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					request.mCallback.call(Session.this, mState, null);
				}
			});
		}
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}
}
