/*
 * Gathers providers and resolves them all into a concurrent set on the first get; that set is then
 * cached. Providers added after that point are resolved at once into the same set.
 */
package app.events;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.firebase.inject.Provider;

public class LazySet<T> implements Provider<Set<T>> {
    /**
     * Set to null once resolved. addProvider and resolveProviders share the lock, so a provider
     * cannot be added to the set after it has been dropped.
     */
    public volatile Set<Provider<T>> pendingProviders;

    public volatile Set<T> resolvedSet = null;

    public LazySet(Collection<Provider<T>> providers) {
        pendingProviders = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.pendingProviders.addAll(providers);
    }

    public synchronized void addProvider(Provider<T> provider) {
        if (resolvedSet == null) {
            pendingProviders.add(provider);
        } else {
            this.resolvedSet.add(provider.get());
        }
    }

    @Override
    public Set<T> get() {
        Set<T> result = this.resolvedSet;
        if (result == null) {
            synchronized (this) {
                result = this.resolvedSet;
                if (result == null) {
                    // resolvedSet is assigned before providers are resolved. resolveProviders
                    // takes the same lock again, which Java monitors allow.
                    resolvedSet = result = Collections.newSetFromMap(new ConcurrentHashMap<>());
                    resolveProviders();
                }
            }
        }
        // Each call wraps the live set, so values added later by addProvider show through every
        // returned view.
        return Collections.unmodifiableSet(result);
    }

    public final synchronized void resolveProviders() {
        for (Provider<T> provider : pendingProviders) {
            resolvedSet.add(provider.get());
        }
        pendingProviders = null;
    }

    public static <T> LazySet<T> fromCollection(Collection<Provider<T>> providers) {
        // The runtime cast needs the collection to be a Set, or a ClassCastException is thrown.
        return new LazySet<>((Set<Provider<T>>) providers);
    }
}
