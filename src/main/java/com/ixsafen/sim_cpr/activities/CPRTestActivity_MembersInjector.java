/*
 * Fills the mPresenter field of a CPRTestActivity from a Provider. injectMembers and the static
 * injectMPresenter each call get() once and assign the package-private field. injectMembers throws
 * NullPointerException for a null activity, while the static form has no such check.
 */
package com.ixsafen.sim_cpr.activities;

import com.ixsafen.sim_cpr.presenter.CPRPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CPRTestActivity_MembersInjector implements MembersInjector<CPRTestActivity> {
  private final Provider<CPRPresenter> mPresenterProvider;

  public CPRTestActivity_MembersInjector(Provider<CPRPresenter> mPresenterProvider) {
    assert mPresenterProvider != null;
    this.mPresenterProvider = mPresenterProvider;
  }

  public static MembersInjector<CPRTestActivity> create(Provider<CPRPresenter> mPresenterProvider) {
    return new CPRTestActivity_MembersInjector(mPresenterProvider);
  }

  @Override
  public void injectMembers(CPRTestActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mPresenter = mPresenterProvider.get();
  }

  public static void injectMPresenter(
      CPRTestActivity instance, Provider<CPRPresenter> mPresenterProvider) {
    instance.mPresenter = mPresenterProvider.get();
  }
}
