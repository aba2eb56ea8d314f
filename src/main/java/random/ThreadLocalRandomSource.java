/*
 * Provides the calling thread's ThreadLocalRandom as the base class's Random, so each thread uses
 * its own generator without sharing state.
 */
package random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import app.rand.RandomSourceBase;
import app.files.FileUtils;

public final class ThreadLocalRandomSource extends RandomSourceBase {
    @Override
    public final Random getRandom() {
        ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
        FileUtils.checkNotNull(threadLocalRandom, "current()");
        return threadLocalRandom;
    }

}
