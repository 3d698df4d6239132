package com.facebook;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3.x Request (a sign-in service that can't be had here): only the
 * "me" request, which answers with the Session stand-in's signed-in account (id and e-mail), or
 * with no user when none is signed in or the session is not open.
 */
public class Request {

	private final Session mSession;
	private final GraphUserCallback mCallback;

	private Request(Session session, GraphUserCallback callback) {
		mSession = session;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public Response executeAndWait() {
		Response response = new Response();
		GraphUser user = null;
		if (mSession.isOpened() && Session.getAccountId() != null) {
			final String id = Session.getAccountId();
			final Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("id", id);
			fields.put("email", Session.getAccountEmail());
			user = new GraphUser() {
				@Override
				public String getId() {
					return id;
				}

				@Override
				public Map<String, Object> asMap() {
					return fields;
				}
			};
		}
		mCallback.onCompleted(user, response);
		return response;
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
