/*
 * Registers the results subcomponent and binds its builder, keyed by CPRResultsActivity.class,
 * into the activity-to-injector-factory map that the dispatching injector consults for that
 * activity.
 */
package com.ixsafen.sim_cpr.dagger;

import android.app.Activity;

import com.ixsafen.sim_cpr.activities.CPRResultsActivity;

import dagger.Binds;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = ResultsActivitySubcomponent.class)
abstract class ResultsActivityModule {
    @Binds
    @IntoMap
    @ActivityKey(CPRResultsActivity.class)
    abstract AndroidInjector.Factory<? extends Activity>
    bindResultsActivityInjectorFactory(ResultsActivitySubcomponent.Builder builder);
}
