package org.andengine.util;

/** Stand-in for AndEngine's IDisposable (not served by a registry): a resource freed once. */
public interface IDisposable {
    void dispose();

    boolean isDisposed();

    class AlreadyDisposedException extends IllegalStateException {
        public AlreadyDisposedException() {
            super("Already disposed");
        }
    }
}
