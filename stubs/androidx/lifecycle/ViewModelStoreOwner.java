// Stand-in for androidx.lifecycle.ViewModelStoreOwner: has a ViewModelStore.
package androidx.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
