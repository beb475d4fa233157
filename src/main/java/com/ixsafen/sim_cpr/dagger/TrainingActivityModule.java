/*
 * Declares TrainingActivitySubcomponent to Dagger and binds that subcomponent's Builder into the
 * activity-injector map under the CPRTrainingActivity key, so injecting that activity goes through
 * this subcomponent.
 */
package com.ixsafen.sim_cpr.dagger;

import android.app.Activity;

import com.ixsafen.sim_cpr.activities.CPRTrainingActivity;

import dagger.Binds;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = TrainingActivitySubcomponent.class)
abstract class TrainingActivityModule {

	@Binds
	@IntoMap
	@ActivityKey(CPRTrainingActivity.class)
	abstract AndroidInjector.Factory<? extends Activity> bindTrainingActivityInjectorFactory(
			TrainingActivitySubcomponent.Builder builder);
}
