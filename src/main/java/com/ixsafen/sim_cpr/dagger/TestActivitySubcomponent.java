/*
 * Dagger subcomponent that injects a CPRTestActivity; its empty Builder inherits everything an
 * Android injector factory needs.
 */
package com.ixsafen.sim_cpr.dagger;

import com.ixsafen.sim_cpr.activities.CPRTestActivity;

import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Subcomponent
interface TestActivitySubcomponent extends AndroidInjector<CPRTestActivity> {
	@Subcomponent.Builder
	abstract class Builder extends AndroidInjector.Builder<CPRTestActivity> {

	}
}
