/*
 * Fills the mPresenter field of a CPRResultsActivity from a Provider. Both injectMembers and the
 * static injectMPresenter call get() once per injection and write the package-private field
 * directly. Only injectMembers rejects a null activity with a NullPointerException.
 */
package com.ixsafen.sim_cpr.activities;

import com.ixsafen.sim_cpr.presenter.CPRPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CPRResultsActivity_MembersInjector implements MembersInjector<CPRResultsActivity> {
  private final Provider<CPRPresenter> mPresenterProvider;

  public CPRResultsActivity_MembersInjector(Provider<CPRPresenter> mPresenterProvider) {
    // Checked only when JVM assertions are enabled.
    assert mPresenterProvider != null;
    this.mPresenterProvider = mPresenterProvider;
  }

  public static MembersInjector<CPRResultsActivity> create(
      Provider<CPRPresenter> mPresenterProvider) {
    return new CPRResultsActivity_MembersInjector(mPresenterProvider);
  }

  @Override
  public void injectMembers(CPRResultsActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mPresenter = mPresenterProvider.get();
  }

  public static void injectMPresenter(
      CPRResultsActivity instance, Provider<CPRPresenter> mPresenterProvider) {
    instance.mPresenter = mPresenterProvider.get();
  }
}
