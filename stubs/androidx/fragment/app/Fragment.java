// Stand-in for androidx.fragment.app.Fragment: a piece of a screen that its FragmentManager attaches, creates (adding its view to the container), starts, resumes and takes down again with the activity.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

public class Fragment implements LifecycleOwner, ViewModelStoreOwner {

    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int STARTED = 2;
    static final int RESUMED = 3;

    int mState = INITIALIZING;
    FragmentManager mFragmentManager;
    FragmentActivity mHost;
    int mContainerId;
    String mTag;
    View mView;
    ViewGroup mContainer;
    boolean mAdded;
    boolean mRemoving;
    boolean mHidden;
    private Bundle mArguments;
    private LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);
    private ViewModelStore mViewModelStore;

    public Fragment() {
    }

    /** Carries the fragment through each lifecycle step between its state and the target. */
    void moveTo(int target) {
        while (mState < target) {
            switch (mState) {
                case INITIALIZING:
                    mHost = mFragmentManager.mHost;
                    if (mLifecycleRegistry.getCurrentState() == Lifecycle.State.DESTROYED) {
                        mLifecycleRegistry = new LifecycleRegistry(this);
                    }
                    // Both overloads are called directly, so onAttach(Activity) runs even if an
                    // onAttach(Context) override skips super; in the library only the Context
                    // version calls it.
                    onAttach((Context) mHost);
                    onAttach((Activity) mHost);
                    // onCreate, onViewCreated and onActivityCreated always get null here; the
                    // library passes the state saved before a recreation.
                    onCreate(null);
                    mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
                    mContainer = mFragmentManager.findContainer(mContainerId);
                    mView = createView(getLayoutInflater(), mContainer);
                    if (mView != null) {
                        attachView(mView, mContainer);
                        if (mHidden) {
                            mView.setVisibility(View.GONE);
                        }
                        onViewCreated(mView, null);
                    }
                    onActivityCreated(null);
                    mState = CREATED;
                    break;
                case CREATED:
                    onStart();
                    mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
                    mState = STARTED;
                    break;
                default:
                    onResume();
                    mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
                    mState = RESUMED;
                    break;
            }
        }
        while (mState > target) {
            switch (mState) {
                case RESUMED:
                    mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                    onPause();
                    mState = STARTED;
                    break;
                case STARTED:
                    mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    onStop();
                    mState = CREATED;
                    break;
                default:
                    onDestroyView();
                    if (mView != null) {
                        detachView(mView);
                    }
                    mView = null;
                    mContainer = null;
                    mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
                    onDestroy();
                    // View models are cleared at every teardown, even for a configuration change,
                    // whereas the library keeps them across one.
                    if (mViewModelStore != null) {
                        mViewModelStore.clear();
                        mViewModelStore = null;
                    }
                    onDetach();
                    mHost = null;
                    mState = INITIALIZING;
                    break;
            }
        }
    }

    View createView(LayoutInflater inflater, ViewGroup container) {
        return onCreateView(inflater, container, null);
    }

    void attachView(View view, ViewGroup container) {
        if (container != null && view.getParent() == null) {
            container.addView(view);
        }
    }

    void detachView(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        // Creates a store even when no FragmentManager is set; the library throws
        // IllegalStateException for a detached fragment.
        if (mViewModelStore == null) {
            mViewModelStore = new ViewModelStore();
        }
        return mViewModelStore;
    }

    public void onAttach(Context context) {
    }

    @Deprecated
    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Deprecated
    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onHiddenChanged(boolean hidden) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public final FragmentActivity getActivity() {
        return mHost;
    }

    public final FragmentActivity requireActivity() {
        if (mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return mHost;
    }

    public Context getContext() {
        return mHost;
    }

    public final Context requireContext() {
        return requireActivity();
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(requireContext());
    }

    public View getView() {
        return mView;
    }

    public final View requireView() {
        if (mView == null) {
            throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView() or this was called before onCreateView().");
        }
        return mView;
    }

    public final String getTag() {
        return mTag;
    }

    public final int getId() {
        return mContainerId;
    }

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final boolean isAdded() {
        return mHost != null && mAdded;
    }

    public final boolean isRemoving() {
        return mRemoving;
    }

    public final boolean isHidden() {
        return mHidden;
    }

    public final boolean isResumed() {
        return mState >= RESUMED;
    }

    public final boolean isVisible() {
        return isAdded() && !mHidden && mView != null && mView.getWindowToken() != null
                && mView.getVisibility() == View.VISIBLE;
    }

    public final FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public final FragmentManager getParentFragmentManager() {
        if (mFragmentManager == null) {
            throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        }
        return mFragmentManager;
    }

    public void startActivity(Intent intent) {
        requireActivity().startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // Goes straight to the activity, so the result is not routed back to this fragment's
        // onActivityResult as the library does.
        requireActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * Ignored, unlike the library, which keeps a retained instance across configuration changes.
     */
    public void setRetainInstance(boolean retain) {
    }

    /**
     * Ignored, unlike the library, which then lets the fragment add options menu items.
     */
    public void setHasOptionsMenu(boolean hasMenu) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + Integer.toHexString(System.identityHashCode(this))
                + (mTag != null ? " tag=" + mTag : "") + "}";
    }
}
