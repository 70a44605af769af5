package cn.jiguang.core.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's background executor (packets sent for its parts) and the shutdown of executors.
 */
public final class ExecutorUtils {
    private static ExecutorService executor;

    public static synchronized void execute(Runnable task) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(task);
    }

    // ends the shared executor after its queued tasks; the next execute makes a new one
    public static synchronized void reset() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public static void shutdown(ExecutorService service) {
        if (service == null) {
            return;
        }
        service.shutdownNow();
        try {
            service.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
