/*
 * Adapts a java.util.Random, supplied by subclasses through getRandom, to Kotlin's Random:
 * nextBits keeps the requested number of upper bits of one nextInt.
 */
package random;

import java.util.Random;

public abstract class RandomSource extends kotlin.random.Random {
    public abstract Random getRandom();

    @Override
    public int nextBits(int i) {
        return kotlin.random.RandomKt.takeUpperBits(getRandom().nextInt(), i);
    }

    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }

    @Override
    public int nextInt(int i) {
        return getRandom().nextInt(i);
    }
}
