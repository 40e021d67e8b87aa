/*
 * ThreadFactory that lets the platform default factory create threads and names them prefix[n],
 * with n counting from 0 for each factory instance. Every task is wrapped so that it first sets
 * its thread's priority to 0.
 */
package location.client;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.android.gms.common.internal.Preconditions;

public final class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger threadCount;
    private final ThreadFactory delegate;
    private final String namePrefix;
    private final int priority;

    public NamedThreadFactory(String namePrefix) {
        this(namePrefix, 0);
    }

    private NamedThreadFactory(String namePrefix, int priority) {
        threadCount = new AtomicInteger();
        delegate = Executors.defaultThreadFactory();

        this.namePrefix = (String) Preconditions.checkNotNull(namePrefix, "Name must not be null");
        this.priority = 0;
    }

    @Override
    public final Thread newThread(Runnable task) {
        Thread thread = delegate.newThread(new PriorityRunnable(task, 0));
        String prefix = namePrefix;
        // getAndIncrement gives concurrent callers distinct numbers; for example, prefix "io"
        // yields io[0] and then io[1].
        int threadId = threadCount.getAndIncrement();
        // The extra capacity of 13 fits the two brackets plus the 11 characters of the longest
        // int, -2147483648.
        thread.setName(new StringBuilder(String.valueOf(prefix).length() + 13).append(prefix).append(
                "[").append(threadId).append("]").toString());
        return thread;
    }
}
