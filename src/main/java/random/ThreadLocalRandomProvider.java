package random;

import checks.Preconditions;
import d3.RandomBase;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Generates pseudo-random numbers using {@link ThreadLocalRandom}.
 */
public final class ThreadLocalRandomProvider extends RandomBase {

    /**
     * ThreadLocalRandom.current() gives the calling thread's own generator, so callers should use
     * the returned Random on that thread only.
     */
    @Override
    public Random getRandom() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Preconditions.checkNotNull(random, "current()");
        return random;
    }

}
