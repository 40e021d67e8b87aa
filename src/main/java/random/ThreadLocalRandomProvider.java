/*
 * Returns the calling thread's ThreadLocalRandom from the overridden c(), after Kotlin's
 * Intrinsics check that current() gave a non-null value.
 */
package random;

import d3.a_2;
import kotlin.jvm.internal.Intrinsics;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Generates pseudo-random numbers using {@link ThreadLocalRandom}.
 */
public final class ThreadLocalRandomProvider extends a_2 {

    @Override
    public Random c() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(random, "current()");
        return random;
    }

}
