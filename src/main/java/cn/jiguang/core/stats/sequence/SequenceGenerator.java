package cn.jiguang.core.stats.sequence;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The request ids (rid) of the packets the SDK sends: counted on from the sequence register set.
 */
public final class SequenceGenerator {
    private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() & 0x7fffffffL);

    public static void setSequence(int value) {
        sequence.set(value);
    }

    public static long next() {
        return sequence.incrementAndGet();
    }
}
