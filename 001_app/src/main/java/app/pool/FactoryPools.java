/*
 * Builds androidx object pools that fall back to a factory when they are empty and run a resetter
 * on every released object before storing it. acquire takes an instance from the wrapped pool or
 * creates a new one. release resets the instance and then offers it back to the wrapped pool. For
 * objects that implement Poolable, the two calls toggle the recycled flag on their state verifier.
 * The public pools wrap Pools.SynchronizedPool, so the wrapped storage is guarded by a lock.
 */
package app.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public abstract class FactoryPools {
    /**
     * A single shared resetter that does nothing, used by pools whose objects need no cleanup.
     */
    private static final Resetter NOOP_RESETTER = (object) -> {
    };

    private static Pools.Pool createPool(Pools.Pool pool, Factory factory) {
        return createPoolWithResetter(pool, factory, getNoOpResetter());
    }

    private static Pools.Pool createPoolWithResetter(
            Pools.Pool pool, Factory factory, Resetter resetter) {
        return new FactoryPools.FactoryPool(pool, factory, resetter);
    }

    private static Resetter getNoOpResetter() {
        return NOOP_RESETTER;
    }

    public static Pools.Pool createBoundedPool(int maxPoolSize, Factory factory) {
        return createPool(new Pools.SynchronizedPool(maxPoolSize), factory);
    }

    public static Pools.Pool createDefaultListPool() {
        // The default list pool holds at most 20 idle lists; lists beyond that are not kept when
        // released.
        return createListPool(20);
    }

    public static Pools.Pool createListPool(int maxPoolSize) {
        Factory factory = ArrayList::new;

        Resetter resetter = new Resetter() {
            @Override
            public void reset(Object object) {
                clearList((List) object);
            }

            public void clearList(List list) {
                list.clear();
            }
        };
        // Lists are cleared on release, so a list from acquire starts empty even when it was used
        // before.
        return createPoolWithResetter(new Pools.SynchronizedPool(maxPoolSize), factory, resetter);
    }

    public interface Factory {
        Object create();
    }

    public interface Resetter {
        void reset(Object instance);
    }

    public interface Poolable {
        StateVerifier getStateVerifier();
    }

    private static final class FactoryPool implements Pools.Pool {
        private final Factory factory;
        private final Resetter resetter;
        private final Pools.Pool delegate;

        FactoryPool(
                Pools.Pool delegate, Factory factory, Resetter resetter) {
            this.delegate = delegate;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public Object acquire() {
            // The wrapped pool gives null when it holds nothing, and the factory fills that gap.
            Object object = this.delegate.acquire();
            if (object == null) {
                object = this.factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + object.getClass());
                }
            }
            // Marks a Poolable object as live again, whether it came from the pool or was just
            // created.
            if (object instanceof Poolable) {
                ((Poolable) object).getStateVerifier().setRecycled(false);
            }
            return object;
        }

        @Override
        public boolean release(Object instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setRecycled(true);
            }
            // The reset runs before the object goes back into shared storage, so no caller can
            // acquire it in an uncleared state. It also runs when the wrapped pool then turns the
            // object down.
            this.resetter.reset(instance);
            // Returns false when the wrapped pool is already full, and that object is then just
            // dropped.
            return this.delegate.release(instance);
        }
    }
}
