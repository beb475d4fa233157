/*
 * Injects the presenter into CPRMainActivity. It holds a provider of CPRPresenter and, for each
 * injectMembers call, writes provider.get() into the activity's package-visible mPresenter field.
 */
package com.ixsafen.sim_cpr.activities;

import com.ixsafen.sim_cpr.presenter.CPRPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CPRMainActivity_MembersInjector
    implements MembersInjector<CPRMainActivity> {
  private final Provider<CPRPresenter> mPresenterProvider;

  public CPRMainActivity_MembersInjector(Provider<CPRPresenter> mPresenterProvider) {
    // This check runs only when JVM assertions are enabled.
    assert mPresenterProvider != null;
    this.mPresenterProvider = mPresenterProvider;
  }

  public static MembersInjector<CPRMainActivity> create(
      Provider<CPRPresenter> mPresenterProvider) {
    return new CPRMainActivity_MembersInjector(mPresenterProvider);
  }

  @Override
  public void injectMembers(CPRMainActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Calls get() on every injection; whether that yields a new presenter depends on the
    // provider's scope.
    instance.mPresenter = mPresenterProvider.get();
  }

  /**
   * Static form that takes the provider directly and skips the null check on the instance.
   */
  public static void injectMPresenter(
      CPRMainActivity instance, Provider<CPRPresenter> mPresenterProvider) {
    instance.mPresenter = mPresenterProvider.get();
  }
}
