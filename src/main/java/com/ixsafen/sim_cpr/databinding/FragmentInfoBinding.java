/*
 * Binds the fragment_info layout to a CPRPresenter. The constructor captures the title and five
 * buttons, gives each button its own OnClickListener carrying a numeric source id, and schedules a
 * first binding pass. executeBindings attaches those listeners when a full invalidation is
 * pending. Every click comes back through _internalCallbackOnClick, which reads mPresenter at that
 * moment and calls the matching presenter method. mDirtyFlags, guarded by the instance lock, is
 * the state shared between the setters and the binding pass.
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

public class FragmentInfoBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.info_title, 6);
    }
    // views
    @NonNull
    public final android.widget.Button infoAbout;
    @NonNull
    public final android.widget.Button infoFirmware;
    @NonNull
    public final android.widget.Button infoHelp;
    @NonNull
    public final android.widget.Button infoResults;
    @NonNull
    public final android.widget.Button infoSensor;
    @NonNull
    public final android.widget.TextView infoTitle;
    // variables
    @Nullable
    private CPRPresenter mPresenter;
    /**
     * Bit 0x1 marks a presenter change and bit 0x2 a full invalidation; starting at -1 sets every
     * bit, so bindings count as pending from construction on.
     */
    private long mDirtyFlags = -1L;

    @NonNull
    private final android.support.constraint.ConstraintLayout mboundView0;
    /**
     * The number in each callback's name differs from the source id given to it: mCallback3
     * carries id 1 (about) and so on up to mCallback7 with id 5 (help).
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback7;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;

    public FragmentInfoBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Walks the root's view tree into a 7-slot array; the slot indices read below must match
        // the layout's tags and sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.infoAbout = (android.widget.Button) bindings[1];
        // Views found through their binding tag get that tag cleared once captured; infoTitle was
        // found by id instead, so it has no setTag(null).
        this.infoAbout.setTag(null);
        this.infoFirmware = (android.widget.Button) bindings[4];
        this.infoFirmware.setTag(null);
        this.infoHelp = (android.widget.Button) bindings[5];
        this.infoHelp.setTag(null);
        this.infoResults = (android.widget.Button) bindings[3];
        this.infoResults.setTag(null);
        this.infoSensor = (android.widget.Button) bindings[2];
        this.infoSensor.setTag(null);
        this.infoTitle = (android.widget.TextView) bindings[6];
        this.mboundView0 = (android.support.constraint.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback7 = new android.databinding.generated.callback.OnClickListener(this, 5);
        mCallback6 = new android.databinding.generated.callback.OnClickListener(this, 4);
        mCallback5 = new android.databinding.generated.callback.OnClickListener(this, 3);
        mCallback4 = new android.databinding.generated.callback.OnClickListener(this, 2);
        mCallback3 = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Sets the full-invalidation bit and requests a rebind, so the listeners are attached on
        // the first binding pass rather than here.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites instead of OR-ing; dropping a pending 0x1 changes nothing, because
                // executeBindings acts only on 0x2.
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
        // Variable id 2 is the presenter and the only variable this layout accepts; any other id
        // returns false and leaves the binding unchanged.
        if (2 == variableId) {
            setPresenter((CPRPresenter) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the presenter, sets bit 0x1, fires a property change for id 2 and requests a rebind;
     * the click listeners need no update, because they read mPresenter at click time.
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
        // No observable field is bound, so a field change never triggers a rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock: a setPresenter that runs during this pass sets its
        // bit afterwards, and the rebind it requests handles it.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ixsafen.sim_cpr.presenter.CPRPresenter presenter = mPresenter;
        // Listeners are attached only on a full invalidation; with flags of just 0x1 this pass
        // does nothing.
        if ((dirtyFlags & 0x2L) != 0) {
            this.infoAbout.setOnClickListener(mCallback3);
            this.infoFirmware.setOnClickListener(mCallback6);
            this.infoHelp.setOnClickListener(mCallback7);
            this.infoResults.setOnClickListener(mCallback5);
            this.infoSensor.setOnClickListener(mCallback4);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // sourceId is the id given to the callback in the constructor; for example, a click on
        // infoFirmware arrives through mCallback6 as 4 and calls onFirmwareClick. With a null
        // presenter, any click does nothing.
        switch(sourceId) {
            case 1: {
                // presenter::onAboutClick()
                    com.ixsafen.sim_cpr.presenter.CPRPresenter presenter = mPresenter;
                    // presenter != null
                    boolean androidDatabindingPresenterJavaLangObjectNull = false;



                    androidDatabindingPresenterJavaLangObjectNull = (presenter) != (null);
                    if (androidDatabindingPresenterJavaLangObjectNull) {


                        presenter.onAboutClick();
                    }
                break;
            }
            case 2: {
                // presenter::onSensorClick()
                    com.ixsafen.sim_cpr.presenter.CPRPresenter presenter = mPresenter;
                    // presenter != null
                    boolean androidDatabindingPresenterJavaLangObjectNull = false;



                    androidDatabindingPresenterJavaLangObjectNull = (presenter) != (null);
                    if (androidDatabindingPresenterJavaLangObjectNull) {


                        presenter.onSensorClick();
                    }
                break;
            }
            case 3: {
                // presenter::onResultsClick()
                    com.ixsafen.sim_cpr.presenter.CPRPresenter presenter = mPresenter;
                    // presenter != null
                    boolean androidDatabindingPresenterJavaLangObjectNull = false;



                    androidDatabindingPresenterJavaLangObjectNull = (presenter) != (null);
                    if (androidDatabindingPresenterJavaLangObjectNull) {


                        presenter.onResultsClick();
                    }
                break;
            }
            case 4: {
                // presenter::onFirmwareClick()
                    com.ixsafen.sim_cpr.presenter.CPRPresenter presenter = mPresenter;
                    // presenter != null
                    boolean androidDatabindingPresenterJavaLangObjectNull = false;



                    androidDatabindingPresenterJavaLangObjectNull = (presenter) != (null);
                    if (androidDatabindingPresenterJavaLangObjectNull) {


                        presenter.onFirmwareClick();
                    }
                break;
            }
            case 5: {
                // presenter::onHelpClick()
                    com.ixsafen.sim_cpr.presenter.CPRPresenter presenter = mPresenter;
                    // presenter != null
                    boolean androidDatabindingPresenterJavaLangObjectNull = false;



                    androidDatabindingPresenterJavaLangObjectNull = (presenter) != (null);
                    if (androidDatabindingPresenterJavaLangObjectNull) {


                        presenter.onHelpClick();
                    }
                break;
            }
        }
    }
    @NonNull
    public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component; the next overload lets DataBindingUtil inflate
        // fragment_info into root and attach it if attachToRoot is set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (FragmentInfoBinding)DataBindingUtil.<FragmentInfoBinding>inflate(inflater, com.ixsafen.sim_cpr.R.layout.fragment_info, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent, then bind checks the root tag before building the binding.
        return bind(inflater.inflate(com.ixsafen.sim_cpr.R.layout.fragment_info, null, false), bindingComponent);
    }
    @NonNull
    public static FragmentInfoBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentInfoBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The root of fragment_info carries this tag; any other view, including the root of a
        // different layout, is rejected with a RuntimeException.
        if (!"layout/fragment_info_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentInfoBinding(bindingComponent, view);
    }
}
