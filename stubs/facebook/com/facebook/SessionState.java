package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x SessionState (a sign-in service that can't be had here).
 */
public enum SessionState {
	CREATED, OPENED
}
