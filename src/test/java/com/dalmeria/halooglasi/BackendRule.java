package com.dalmeria.halooglasi;

import org.junit.rules.ExternalResource;

import backend.Backend;

/**
 * Runs a fresh backend replacement (stubs/server) for each test, on a free port of this machine, and
 * points the app at it through the setting com.dalmeria.studio.server.
 */
public class BackendRule extends ExternalResource {

	public Backend backend;

	@Override
	protected void before() throws Throwable {
		backend = Backend.start(0);
		System.setProperty("com.dalmeria.studio.server", "http://127.0.0.1:" + backend.getPort());
	}

	/** A fresh backend on the same port, e.g. after backend.stop(). */
	public void restart() throws java.io.IOException {
		backend = Backend.start(backend.getPort());
	}

	@Override
	protected void after() {
		System.clearProperty("com.dalmeria.studio.server");
		backend.stop();
	}
}
