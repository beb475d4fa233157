/*
 * Declares the injector for CPRMainActivity; its builder is seeded with the activity and then
 * builds the injecting subcomponent.
 */
package com.ixsafen.sim_cpr.dagger;

import com.ixsafen.sim_cpr.activities.CPRMainActivity;

import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Subcomponent
interface MainActivitySubcomponent extends AndroidInjector<CPRMainActivity> {
    @Subcomponent.Builder
    abstract class Builder extends AndroidInjector.Builder<CPRMainActivity> {}
}
