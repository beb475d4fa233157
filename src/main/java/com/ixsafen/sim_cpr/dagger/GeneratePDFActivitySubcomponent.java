/*
 * Declares the injector for CPRGeneratePDFActivity; its builder takes the activity through
 * seedInstance, then builds the subcomponent that injects it.
 */
package com.ixsafen.sim_cpr.dagger;

import com.ixsafen.sim_cpr.activities.CPRGeneratePDFActivity;

import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Subcomponent
interface GeneratePDFActivitySubcomponent extends AndroidInjector<CPRGeneratePDFActivity> {
    @Subcomponent.Builder
    public abstract static class Builder
        extends AndroidInjector.Builder<CPRGeneratePDFActivity> {
    }
}
