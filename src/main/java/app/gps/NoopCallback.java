/*
 * ToneListener whose onStart and onStop do nothing; it only carries an integer mode fixed at
 * construction, 0 by default.
 */
package app.gps;

import app.brivomex.ToneListener;

/**
 * Noop implementation, does nothing. 
 *
 */
public final class NoopCallback implements ToneListener 
{

	public NoopCallback() {
		mode = 0;
	}

	public @Override void onStart() {}

	public @Override void onStop() {}

	public NoopCallback( int mode ) {
		this.mode = mode;
	}

	public final int mode;
}
