// Stand-in for androidx.fragment.app.FragmentManager: adds, finds and removes the fragments of one activity and moves them along its lifecycle; transactions run on the main thread after commit.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentManager {

    final FragmentActivity mHost;
    private final List<Fragment> mAdded = new ArrayList<>();
    private final List<FragmentTransaction> mPending = new ArrayList<>();
    private final List<FragmentTransaction> mBackStack = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mState = Fragment.INITIALIZING;
    private boolean mDestroyed;
    private boolean mExecuting;

    FragmentManager(FragmentActivity host) {
        mHost = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    void enqueue(FragmentTransaction transaction, boolean now) {
        if (now) {
            run(transaction);
            return;
        }
        synchronized (mPending) {
            mPending.add(transaction);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                executePendingTransactions();
            }
        });
    }

    public boolean executePendingTransactions() {
        // A nested call returns false here, while the library throws IllegalStateException when
        // already executing transactions.
        if (mExecuting) {
            return false;
        }
        boolean ran = false;
        mExecuting = true;
        try {
            while (true) {
                FragmentTransaction next;
                synchronized (mPending) {
                    if (mPending.isEmpty()) {
                        break;
                    }
                    next = mPending.remove(0);
                }
                run(next);
                ran = true;
            }
        } finally {
            mExecuting = false;
        }
        return ran;
    }

    private void run(FragmentTransaction transaction) {
        for (FragmentTransaction.Op op : transaction.mOps) {
            apply(op, false);
        }
        if (transaction.mAddToBackStack) {
            mBackStack.add(transaction);
        }
    }

    private void apply(FragmentTransaction.Op op, boolean reverse) {
        Fragment f = op.fragment;
        int cmd = op.cmd;
        // Only add and remove are swapped on pop; replace runs forward again and hide/show are not
        // inverted, unlike the library, which restores replaced fragments and undoes hide/show.
        if (reverse) {
            cmd = cmd == FragmentTransaction.OP_ADD ? FragmentTransaction.OP_REMOVE
                    : cmd == FragmentTransaction.OP_REMOVE ? FragmentTransaction.OP_ADD : cmd;
        }
        switch (cmd) {
            case FragmentTransaction.OP_REPLACE:
                for (Fragment old : new ArrayList<>(mAdded)) {
                    if (old.mContainerId == op.containerId) {
                        removeFragment(old);
                    }
                }
                addFragment(f, op.containerId, op.tag);
                break;
            case FragmentTransaction.OP_ADD:
                addFragment(f, op.containerId, op.tag);
                break;
            case FragmentTransaction.OP_REMOVE:
                removeFragment(f);
                break;
            case FragmentTransaction.OP_HIDE:
                f.mHidden = true;
                if (f.mView != null) {
                    f.mView.setVisibility(View.GONE);
                }
                f.onHiddenChanged(true);
                break;
            case FragmentTransaction.OP_SHOW:
                f.mHidden = false;
                if (f.mView != null) {
                    f.mView.setVisibility(View.VISIBLE);
                }
                f.onHiddenChanged(false);
                break;
            default:
                break;
        }
    }

    private void addFragment(Fragment f, int containerId, String tag) {
        // Adding a fragment already added is silently skipped; the library throws
        // IllegalStateException.
        if (mAdded.contains(f)) {
            return;
        }
        f.mContainerId = containerId;
        if (tag != null) {
            f.mTag = tag;
        }
        f.mFragmentManager = this;
        f.mAdded = true;
        f.mRemoving = false;
        mAdded.add(f);
        mHost.onAttachFragment(f);
        f.moveTo(mState);
    }

    private void removeFragment(Fragment f) {
        if (!mAdded.remove(f)) {
            return;
        }
        f.mRemoving = true;
        // Removal always destroys the fragment, even for a back-stack transaction, where the
        // library only destroys its view and keeps it created.
        f.moveTo(Fragment.INITIALIZING);
        f.mAdded = false;
        f.mFragmentManager = null;
    }

    ViewGroup findContainer(int containerId) {
        if (containerId == 0) {
            return null;
        }
        View view = mHost.findViewById(containerId);
        return view instanceof ViewGroup ? (ViewGroup) view : null;
    }

    void dispatchState(int state) {
        mState = state;
        executePendingTransactions();
        for (Fragment f : new ArrayList<>(mAdded)) {
            f.moveTo(state);
        }
    }

    void dispatchDestroy() {
        dispatchState(Fragment.INITIALIZING);
        mDestroyed = true;
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            if (tag.equals(f.mTag)) {
                return f;
            }
        }
        return null;
    }

    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            if (f.mContainerId == id) {
                return f;
            }
        }
        return null;
    }

    public List<Fragment> getFragments() {
        return Collections.unmodifiableList(new ArrayList<>(mAdded));
    }

    public int getBackStackEntryCount() {
        return mBackStack.size();
    }

    public boolean popBackStackImmediate() {
        executePendingTransactions();
        if (mBackStack.isEmpty()) {
            return false;
        }
        FragmentTransaction last = mBackStack.remove(mBackStack.size() - 1);
        for (int i = last.mOps.size() - 1; i >= 0; i--) {
            apply(last.mOps.get(i), true);
        }
        return true;
    }

    public void popBackStack() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                popBackStackImmediate();
            }
        });
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public boolean isStateSaved() {
        // Always false, so commits never fail for saved state as they do in the library.
        return false;
    }
}
