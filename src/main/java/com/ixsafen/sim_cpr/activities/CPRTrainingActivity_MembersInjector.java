/*
 * Fills the mPresenter field of a CPRTrainingActivity from a Provider. injectMembers and the
 * static injectMPresenter each call get() once and assign the package-private field directly. Only
 * injectMembers guards against a null activity, by throwing NullPointerException.
 */
package com.ixsafen.sim_cpr.activities;

import com.ixsafen.sim_cpr.presenter.CPRPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CPRTrainingActivity_MembersInjector
    implements MembersInjector<CPRTrainingActivity> {
  private final Provider<CPRPresenter> mPresenterProvider;

  public CPRTrainingActivity_MembersInjector(Provider<CPRPresenter> mPresenterProvider) {
    // Evaluated only when JVM assertions are enabled.
    assert mPresenterProvider != null;
    this.mPresenterProvider = mPresenterProvider;
  }

  public static MembersInjector<CPRTrainingActivity> create(
      Provider<CPRPresenter> mPresenterProvider) {
    return new CPRTrainingActivity_MembersInjector(mPresenterProvider);
  }

  @Override
  public void injectMembers(CPRTrainingActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mPresenter = mPresenterProvider.get();
  }

  public static void injectMPresenter(
      CPRTrainingActivity instance, Provider<CPRPresenter> mPresenterProvider) {
    instance.mPresenter = mPresenterProvider.get();
  }
}
