/*
 * Dagger subcomponent that injects a CPRTrainingActivity; TrainingActivityModule registers its
 * Builder as the injector factory for that activity.
 */
package com.ixsafen.sim_cpr.dagger;

import com.ixsafen.sim_cpr.activities.CPRTrainingActivity;

import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Subcomponent
interface TrainingActivitySubcomponent extends AndroidInjector<CPRTrainingActivity> {

	@Subcomponent.Builder
	abstract class Builder extends AndroidInjector.Builder<CPRTrainingActivity> {

	}
}
