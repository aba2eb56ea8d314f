/*
 * Overrides createDelegate() so each call returns a new ThreadLocalRandomSource.
 */
package app.plugin.adapter;

import app.error.ThrowableSuppressor;
import app.rand.RandomSource;
import random.ThreadLocalRandomSource;

public class MapPluginAdapter extends ThrowableSuppressor {

    @Override public final RandomSource createDelegate() {
        return new ThreadLocalRandomSource();
    }

}
