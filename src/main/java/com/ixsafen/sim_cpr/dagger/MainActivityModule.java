/*
 * Registers the main subcomponent and binds its builder, keyed by CPRMainActivity.class, into the
 * activity-to-injector-factory map the dispatching injector consults.
 */
package com.ixsafen.sim_cpr.dagger;

import android.app.Activity;

import com.ixsafen.sim_cpr.activities.CPRMainActivity;

import dagger.Binds;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = MainActivitySubcomponent.class)
abstract class MainActivityModule {

    @Binds
    @IntoMap
    @ActivityKey(CPRMainActivity.class)
    abstract AndroidInjector.Factory<? extends Activity>
    bindMainActivityInjectorFactory(MainActivitySubcomponent.Builder builder);
}
