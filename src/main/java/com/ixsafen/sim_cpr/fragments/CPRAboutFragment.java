/*
 * Inflates the fragment_about layout as this fragment's view and leaves attaching it to the
 * container to the fragment manager.
 */
package com.ixsafen.sim_cpr.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixsafen.sim_cpr.R;

/**
 * Shows fragment_about: the app's about text.
 */
public class CPRAboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false matters: the fragment manager adds the returned view to container itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
