/*
 * Copies a DispatchingAndroidInjector from its provider into CPRApplication's mActivityInjector,
 * which activityInjector then returns. Each injection asks the provider again.
 */
package com.ixsafen.sim_cpr.app;

import android.app.Activity;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class CPRApplication_MembersInjector implements MembersInjector<CPRApplication> {
  private final Provider<DispatchingAndroidInjector<Activity>> mActivityInjectorProvider;

  public CPRApplication_MembersInjector(
      Provider<DispatchingAndroidInjector<Activity>> mActivityInjectorProvider) {
    // A plain assert only checks when assertions are enabled; otherwise a null provider shows up
    // only as a NullPointerException at injection.
    assert mActivityInjectorProvider != null;
    this.mActivityInjectorProvider = mActivityInjectorProvider;
  }

  public static MembersInjector<CPRApplication> create(
      Provider<DispatchingAndroidInjector<Activity>> mActivityInjectorProvider) {
    return new CPRApplication_MembersInjector(mActivityInjectorProvider);
  }

  @Override
  public void injectMembers(CPRApplication instance) {
    // A null instance fails at once with a message, before the provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mActivityInjector = mActivityInjectorProvider.get();
  }

  /**
   * Static form that sets just this field; unlike injectMembers, it does not check instance for
   * null.
   */
  public static void injectMActivityInjector(
      CPRApplication instance,
      Provider<DispatchingAndroidInjector<Activity>> mActivityInjectorProvider) {
    instance.mActivityInjector = mActivityInjectorProvider.get();
  }
}
