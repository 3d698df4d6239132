package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x Response (a sign-in service that can't be had here): the answer
 * to a request, with nothing the app reads.
 */
public class Response {
}
