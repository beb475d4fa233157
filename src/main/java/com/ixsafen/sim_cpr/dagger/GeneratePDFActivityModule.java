/*
 * Registers the PDF subcomponent and binds its builder, keyed by CPRGeneratePDFActivity.class,
 * into the activity-to-injector-factory map that the dispatching injector consults for that
 * activity.
 */
package com.ixsafen.sim_cpr.dagger;

import android.app.Activity;

import com.ixsafen.sim_cpr.activities.CPRGeneratePDFActivity;

import dagger.Binds;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = GeneratePDFActivitySubcomponent.class)
abstract class GeneratePDFActivityModule {
    @Binds
    @IntoMap
    @ActivityKey(CPRGeneratePDFActivity.class)
    abstract AndroidInjector.Factory<? extends Activity>
    bindGeneratePDFActivityInjectorFactory(GeneratePDFActivitySubcomponent.Builder builder);
}
