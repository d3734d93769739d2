// Stand-in for androidx.lifecycle.ViewModel: state kept for a screen by its ViewModelStore.
package androidx.lifecycle;

public abstract class ViewModel {

    protected void onCleared() {
    }

    final void clear() {
        onCleared();
    }
}
