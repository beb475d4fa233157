/*
 * Shows the fragment_sensor layout and binds it to a CPRPresenter when one was supplied.
 * setPresenter must be called before the view is created, because onCreateView data-binds only
 * when mPresenter is non-null. Otherwise it inflates the plain layout with no presenter attached,
 * and a later setPresenter does not reach a view that already exists.
 */
package com.ixsafen.sim_cpr.fragments;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.databinding.FragmentSensorBinding;
import com.ixsafen.sim_cpr.presenter.CPRPresenter;

public class CPRConnectingSensorFragment extends Fragment {
    private CPRPresenter mPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if(mPresenter != null){
            FragmentSensorBinding binder = DataBindingUtil.inflate(inflater, R.layout.fragment_sensor, container, false);
            binder.setPresenter(mPresenter);
            view = binder.getRoot();
        }else {
            view = inflater.inflate(R.layout.fragment_sensor, container, false);
        }
        return view;
    }

    public void setPresenter(CPRPresenter mPresenter) {
        this.mPresenter = mPresenter;
    }
}
