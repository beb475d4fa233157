/*
 * Registers the files-list subcomponent and binds its builder, keyed by
 * CPRFilesListActivity.class, into the activity-to-injector-factory map that the dispatching
 * injector consults for that activity.
 */
package com.ixsafen.sim_cpr.dagger;

import android.app.Activity;

import com.ixsafen.sim_cpr.activities.CPRFilesListActivity;

import dagger.Binds;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = FilesListActivitySubcomponent.class)
abstract class FilesListActivityModule {
    @Binds
    @IntoMap
    @ActivityKey(CPRFilesListActivity.class)
    abstract AndroidInjector.Factory<? extends Activity>
    bindFilesListActivityInjectorFactory(FilesListActivitySubcomponent.Builder builder);
}
