package com.facebook.model;

import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3.x GraphUser (a sign-in service that can't be had here): a user's
 * id and fields.
 */
public interface GraphUser {
	String getId();

	Map<String, Object> asMap();
}
