/*
 * Binds the fragment_test layout to a CPRPresenter and a CPRTestFragment and sends clicks on its
 * two buttons to them. The constructor maps the layout's views into fields, creates two click
 * callbacks and marks the binding dirty, so the first executeBindings pass attaches those
 * callbacks to the buttons. Clicks arrive in _internalCallbackOnClick with the callback's id and
 * read mPresenter or mFragment at that moment. Setting either variable later therefore takes
 * effect on the next click without reattaching listeners. Dirty-flag bits are read and written
 * while synchronized on this.
 */
package com.ixsafen.sim_cpr.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.generated.callback.OnClickListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.fragments.CPRTestFragment;
import com.ixsafen.sim_cpr.presenter.CPRPresenter;

public class FragmentTestBinding extends ViewDataBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that have an id but no binding expression, keyed by id to their slot in the array that
     * mapBindings fills.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    public final Button testExamButton;
    @NonNull
    public final Button testFastButton;
    @NonNull
    public final ImageView testImage;
    @NonNull
    public final TextView textView7;
    // views
    @NonNull
    private final ConstraintLayout mboundView0;
    // variables
    @Nullable
    private CPRPresenter mPresenter;
    @Nullable
    private CPRTestFragment mFragment;
    // OnClickListener
    @Nullable
    private final View.OnClickListener mCallback11;
    @Nullable
    private final View.OnClickListener mCallback10;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    static {
        // Slots 3 and 4 follow slots 0 to 2, which hold the root and the two buttons read in the
        // constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.textView7, 3);
        sViewsWithIds.put(R.id.testImage, 4);
    }

    public FragmentTestBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Five slots: 0 is the root, 1 is testFastButton, 2 is testExamButton, 3 is textView7 and
        // 4 is testImage.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        // Tags are cleared on the root and on both buttons after mapping, and setRootTag then sets
        // the root's tag for this binding.
        this.mboundView0.setTag(null);
        this.testExamButton = (Button) bindings[2];
        this.testExamButton.setTag(null);
        this.testFastButton = (Button) bindings[1];
        this.testFastButton.setTag(null);
        this.testImage = (ImageView) bindings[4];
        this.textView7 = (TextView) bindings[3];
        setRootTag(root);
        // listeners
        mCallback11 = new OnClickListener(this, 2);
        // Callback id 1 goes on testFastButton and id 2 on testExamButton in executeBindings, and
        // both report back through _internalCallbackOnClick.
        mCallback10 = new OnClickListener(this, 1);
        // This replaces the all-ones initial flags with 0x4 only, so the first pass attaches the
        // listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit, even 0x1 or 0x2 alone, counts as pending, although executeBindings
            // changes no view for those bits.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Id 2 selects the presenter and id 1 selects the fragment. Any other id returns false and
        // changes nothing, while a wrong object type for a matched id throws ClassCastException.
        if (2 == variableId) {
            setPresenter((CPRPresenter) variable);
        } else if (1 == variableId) {
            setFragment((CPRTestFragment) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setPresenter(@Nullable CPRPresenter Presenter) {
        this.mPresenter = Presenter;
        synchronized (this) {
            // The bit is recorded and a rebind is requested, but executeBindings acts only on 0x4,
            // so that pass changes no view; clicks read mPresenter directly.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Nullable
    public CPRPresenter getPresenter() {
        return mPresenter;
    }

    public void setFragment(@Nullable CPRTestFragment Fragment) {
        this.mFragment = Fragment;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Nullable
    public CPRTestFragment getFragment() {
        return mFragment;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false: in the shown code, only the two setters and invalidateAll set flags.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared together under the lock, so a setter that runs during the
        // pass marks a new pass instead of losing its bit.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        CPRPresenter Presenter = mPresenter;
        CPRTestFragment Fragment = mFragment;
        // batch bindings

        if ((dirtyFlags & 0x4L) != 0) {
            // Only the pass after invalidateAll sees 0x4, so presenter or fragment changes never
            // reattach these listeners.
            this.testExamButton.setOnClickListener(mCallback11);
            this.testFastButton.setOnClickListener(mCallback10);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // Example: a tap on testFastButton delivers id 1 and calls onStartFastTest(15) on the
        // current presenter, and a tap on testExamButton delivers id 2 and calls startExam on the
        // fragment. When the target is null, the click does nothing.
        switch(sourceId) {
            case 1: {
                boolean PresenterJavaLangObjectNull = false;
                CPRPresenter presenter = mPresenter;
                PresenterJavaLangObjectNull = (presenter) != (null);
                if (PresenterJavaLangObjectNull) {
                    presenter.onStartFastTest(15);
                }
                break;
            }
            case 2: {
                boolean fragmentJavaLangObjectNull = false;
                CPRTestFragment fragment = mFragment;
                fragmentJavaLangObjectNull = (fragment) != (null);
                if (fragmentJavaLangObjectNull) {
                    fragment.startExam();
                }
                break;
            }
        }
    }
    @NonNull
    public static FragmentTestBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentTestBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // With a parent, inflation and the tag check are left to DataBindingUtil.
        return (FragmentTestBinding)DataBindingUtil.<FragmentTestBinding>inflate(inflater, R.layout.fragment_test, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static FragmentTestBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentTestBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and hands the root to bind, which checks its tag.
        return bind(inflater.inflate(R.layout.fragment_test, null, false), bindingComponent);
    }

    @NonNull
    public static FragmentTestBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentTestBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The root must carry this layout's tag; any other view, including one with no tag, throws
        // RuntimeException.
        if (!"layout/fragment_test_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentTestBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): presenter
        flag 1 (0x2L): fragment
        flag 2 (0x4L): null
    flag mapping end*/
}
