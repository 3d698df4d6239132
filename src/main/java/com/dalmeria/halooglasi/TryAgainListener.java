/*
 * Callback that PreloaderFragment's refresh button calls when a network connection is available.
 */
package com.dalmeria.halooglasi;

public interface TryAgainListener {
	public void tryAgain();
}
