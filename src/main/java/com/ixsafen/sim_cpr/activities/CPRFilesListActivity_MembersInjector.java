/*
 * Sets CPRFilesListActivity's mPresenter field from a Provider of CPRPresenter, taking a value
 * from the provider on each injection.
 */
package com.ixsafen.sim_cpr.activities;

import com.ixsafen.sim_cpr.presenter.CPRPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CPRFilesListActivity_MembersInjector implements MembersInjector<CPRFilesListActivity> {
  private final Provider<CPRPresenter> mPresenterProvider;

  public CPRFilesListActivity_MembersInjector(Provider<CPRPresenter> mPresenterProvider) {
    assert mPresenterProvider != null;
    this.mPresenterProvider = mPresenterProvider;
  }

  public static MembersInjector<CPRFilesListActivity> create(Provider<CPRPresenter> mPresenterProvider) {
      return new CPRFilesListActivity_MembersInjector(mPresenterProvider);
  }

  @Override
  public void injectMembers(CPRFilesListActivity instance) {
    // Null instances fail with an explicit exception before the provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mPresenter = mPresenterProvider.get();
  }

  /**
   * Static form of the same field assignment, with the provider passed per call and no null check
   * on the instance.
   */
  public static void injectMPresenter(CPRFilesListActivity instance, Provider<CPRPresenter> mPresenterProvider) {
    instance.mPresenter = mPresenterProvider.get();
  }

}
