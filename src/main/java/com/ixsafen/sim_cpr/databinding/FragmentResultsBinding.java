/*
 * Binds the fragment_results layout to a CPRPresenter. The two buttons, pick files and latest
 * test, each get an OnClickListener with a source id, and executeBindings attaches the listeners
 * on a full invalidation. A click lands in _internalCallbackOnClick, which calls onPickFiles or
 * onLatestTest on whichever presenter is set at that moment. setPresenter and the binding pass
 * share mDirtyFlags under the instance lock.
 */
package com.ixsafen.sim_cpr.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.presenter.CPRPresenter;

public class FragmentResultsBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.certificate_title, 3);
        sViewsWithIds.put(R.id.sensor_center, 4);
    }
    // views
    @NonNull
    public final android.widget.TextView certificateTitle;
    @NonNull
    public final android.widget.Button resultsLatestTest;
    @NonNull
    public final android.widget.Button resultsPickFiles;
    @NonNull
    public final android.view.View sensorCenter;
    // variables
    @Nullable
    private CPRPresenter mPresenter;
    /**
     * Holds 0x1 for a presenter change and 0x2 for a full invalidation; -1 means every bit is
     * dirty until the first pass clears it.
     */
    private long mDirtyFlags = -1L;

    @NonNull
    private final android.support.constraint.ConstraintLayout mboundView0;
    /**
     * mCallback9 carries source id 2 (latest test) and mCallback8 carries id 1 (pick files); the
     * switch in _internalCallbackOnClick depends on this pairing.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback9;
    @Nullable
    private final android.view.View.OnClickListener mCallback8;

    public FragmentResultsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Collects the root's views into 5 slots; the casts below assume the layout keeps the same
        // views at these indices.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.certificateTitle = (android.widget.TextView) bindings[3];
        this.mboundView0 = (android.support.constraint.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.resultsLatestTest = (android.widget.Button) bindings[2];
        this.resultsLatestTest.setTag(null);
        this.resultsPickFiles = (android.widget.Button) bindings[1];
        this.resultsPickFiles.setTag(null);
        // certificateTitle and sensorCenter are located by id, not by tag, so unlike the buttons
        // and root they need no tag cleared.
        this.sensorCenter = (android.view.View) bindings[4];
        setRootTag(root);
        // listeners
        mCallback9 = new android.databinding.generated.callback.OnClickListener(this, 2);
        mCallback8 = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Leaves only bit 0x2 set and asks for a rebind, so the first pass wires both buttons.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 2 selects the presenter; any other variable id yields false.
        if (2 == variableId) {
            setPresenter((CPRPresenter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Marks bit 0x1 and requests a rebind, but the listeners stay put: each click reads mPresenter
     * afresh, so a new presenter takes effect at once.
     */
    public void setPresenter(@Nullable CPRPresenter Presenter) {
        this.mPresenter = Presenter;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Nullable
    public CPRPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and zeroing the flags under one lock keeps a concurrent setter's bit from being
        // lost between the read and the reset.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ixsafen.sim_cpr.presenter.CPRPresenter presenter = mPresenter;
        // Only a full invalidation (0x2) reattaches the listeners; a pass started by setPresenter
        // alone sees just 0x1 and does nothing.
        if ((dirtyFlags & 0x2L) != 0) {
            this.resultsLatestTest.setOnClickListener(mCallback9);
            this.resultsPickFiles.setOnClickListener(mCallback8);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Source id 1 comes from resultsPickFiles and id 2 from resultsLatestTest; if no presenter
        // is set, the click is ignored.
        switch(sourceId) {
            case 1: {
                // presenter::onPickFiles()
                    com.ixsafen.sim_cpr.presenter.CPRPresenter presenter = mPresenter;
                    // presenter != null
                    boolean androidDatabindingPresenterJavaLangObjectNull = false;



                    androidDatabindingPresenterJavaLangObjectNull = (presenter) != (null);
                    if (androidDatabindingPresenterJavaLangObjectNull) {


                        presenter.onPickFiles();
                    }
                break;
            }
            case 2: {
                // presenter::onLatestTest()
                    com.ixsafen.sim_cpr.presenter.CPRPresenter presenter = mPresenter;
                    // presenter != null
                    boolean androidDatabindingPresenterJavaLangObjectNull = false;



                    androidDatabindingPresenterJavaLangObjectNull = (presenter) != (null);
                    if (androidDatabindingPresenterJavaLangObjectNull) {


                        presenter.onLatestTest();
                    }
                break;
            }
        }
    }
    @NonNull
    public static FragmentResultsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentResultsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (FragmentResultsBinding)DataBindingUtil.<FragmentResultsBinding>inflate(inflater, com.ixsafen.sim_cpr.R.layout.fragment_results, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragmentResultsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentResultsBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // This overload inflates fragment_results detached from any parent and passes it through
        // the tag check in bind.
        return bind(inflater.inflate(com.ixsafen.sim_cpr.R.layout.fragment_results, null, false), bindingComponent);
    }
    @NonNull
    public static FragmentResultsBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentResultsBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only the root of fragment_results carries this tag, so binding any other view fails with
        // a RuntimeException.
        if (!"layout/fragment_results_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentResultsBinding(bindingComponent, view);
    }
}
