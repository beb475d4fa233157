/*
 * Offers a fast test and an exam on the fragment_test layout. It binds itself and a CPRPresenter
 * to the layout's buttons, and before either start it asks for a value through a
 * NumberPickerDialogFragment. startTest and startExam open the dialog with a tag that names the
 * picker, and onValueChange uses that tag to choose the presenter call. setPresenter must run
 * before onCreateView and before either start method, because they use mPresenter without a null
 * check.
 */
package com.ixsafen.sim_cpr.fragments;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.databinding.FragmentTestBinding;
import com.ixsafen.sim_cpr.presenter.CPRPresenter;

public class CPRTestFragment extends Fragment implements NumberPicker.OnValueChangeListener{

    private CPRPresenter mPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if(mPresenter != null){
            FragmentTestBinding binder = DataBindingUtil.inflate(inflater, R.layout.fragment_test, container, false);
            binder.setPresenter(mPresenter);
            binder.setFragment(this);
            view = binder.getRoot();
        }else {
            view = inflater.inflate(R.layout.fragment_test, container, false);
        }
        return view;
    }

    public void startTest(){
        // No dialog is shown when ensureConnection returns false.
        if(mPresenter.ensureConnection()){
            final NumberPickerDialogFragment dialogFragment = new NumberPickerDialogFragment();
            dialogFragment.setPickerTag(R.id.TAG_TEST_PICKER);
            dialogFragment.setValueChangeListener(this);
            dialogFragment.show(this.getFragmentManager(), "testpicker");
        }
    }

    public void startExam(){
        if(mPresenter.ensureConnection()){
            final NumberPickerDialogFragment dialogFragment = new NumberPickerDialogFragment();
            dialogFragment.setPickerTag(R.id.TAG_EXAM_PICKER);
            dialogFragment.setValueChangeListener(this);
            dialogFragment.show(this.getFragmentManager(), "exampicker");
        }
    }

    @Override
    public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
        final int displayedValue = picker.getValue();
        // The picker position indexes NumberPickerDialogFragment.pickerValues, and the entry is
        // multiplied by 60 before it reaches the presenter; for example, a stored 2 passes 120.
        final int storedValue = NumberPickerDialogFragment.pickerValues[displayedValue];
        final int pickerTagId = (Integer)picker.getTag();

        // Any tag other than TAG_TEST_PICKER, including TAG_EXAM_PICKER, starts an exam.
        if(pickerTagId == R.id.TAG_TEST_PICKER){
            mPresenter.onStartFastTest(storedValue*60);
        }else{
            mPresenter.onStartExam(storedValue*60);
        }
    }

    public void setPresenter(CPRPresenter mPresenter) {
        this.mPresenter = mPresenter;
    }
}
