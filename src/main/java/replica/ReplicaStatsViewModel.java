package replica;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

/**
 * Hands the replication counters, read on a worker thread, to the console screen on the UI
 * thread.
 */
public final class ReplicaStatsViewModel extends ViewModel {
    private final MutableLiveData<ReplicaStats> stats = new MutableLiveData<>();

    public void postStats(final ReplicaStats value) {
        stats.postValue(value);
    }

    public void observeStats(final LifecycleOwner owner, final Observer<? super ReplicaStats> observer) {
        stats.observe(owner, observer);
    }
}
