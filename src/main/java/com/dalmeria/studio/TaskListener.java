package com.dalmeria.studio;

/**
 * Receives the outcome of a background job, such as the loading of an image: onSuccess with its
 * result, or onError with an error code (-1 when the view moved on to another image).
 */
public interface TaskListener<T> {
	public void onSuccess(T result);

	public void onError(int error);
}
