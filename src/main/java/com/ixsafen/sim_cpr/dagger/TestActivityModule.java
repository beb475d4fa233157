/*
 * Registers the test subcomponent and binds its builder, keyed by CPRTestActivity.class, into the
 * activity-to-injector-factory map the dispatching injector consults.
 */
package com.ixsafen.sim_cpr.dagger;

import android.app.Activity;

import com.ixsafen.sim_cpr.activities.CPRTestActivity;

import dagger.Binds;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = TestActivitySubcomponent.class)
abstract class TestActivityModule {
    @Binds
    @IntoMap
    @ActivityKey(CPRTestActivity.class)
    abstract AndroidInjector.Factory<? extends Activity>
        bindTestActivityInjectorFactory(TestActivitySubcomponent.Builder builder);
}
