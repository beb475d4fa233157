/*
 * Declares the injector for CPRFilesListActivity; its builder takes the activity through
 * seedInstance, then builds the subcomponent that injects it.
 */
package com.ixsafen.sim_cpr.dagger;

import com.ixsafen.sim_cpr.activities.CPRFilesListActivity;

import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Subcomponent
interface FilesListActivitySubcomponent extends AndroidInjector<CPRFilesListActivity> {
    @Subcomponent.Builder
    public abstract static class Builder
            extends AndroidInjector.Builder<CPRFilesListActivity> {}
}
