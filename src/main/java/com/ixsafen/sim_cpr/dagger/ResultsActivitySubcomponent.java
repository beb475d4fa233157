/*
 * Declares the injector for CPRResultsActivity; its builder takes the activity through
 * seedInstance, then builds the subcomponent that injects it.
 */
package com.ixsafen.sim_cpr.dagger;

import com.ixsafen.sim_cpr.activities.CPRResultsActivity;

import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Subcomponent
interface ResultsActivitySubcomponent extends AndroidInjector<CPRResultsActivity> {
    @Subcomponent.Builder
    public abstract static class Builder
        extends AndroidInjector.Builder<CPRResultsActivity> {
    }
}
