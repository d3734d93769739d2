/*
 * Memoizes a Provider. The first get calls the delegate once under the lock, caches the result and
 * drops the delegate; later gets read the volatile value without locking.
 */
package app.events;

import com.google.firebase.inject.Provider;

public class Lazy<T> implements Provider<T> {

    /**
     * A private sentinel lets a null result be cached like any other value.
     */
    public static final Object UNINITIALIZED = new Object();


    public volatile Object value = UNINITIALIZED;


    public volatile Provider<T> delegate;

    public Lazy(Provider<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Object result = value;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = value;
                if (result == UNINITIALIZED) {
                    value = result = delegate.get();
                    delegate = null;
                }
            }
        }
        return (T) value;
    }
}
