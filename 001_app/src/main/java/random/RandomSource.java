package random;

import java.util.Random;

/**
 * Every draw goes to the generator from getRandom(), so subclasses choose what backs it.
 */
public abstract class RandomSource extends AnimationGroup {
    public abstract Random getRandom();

    @Override
    public int nextBits(int i) {
        return AnimationFrame.upperBits(getRandom().nextInt(), i);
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
