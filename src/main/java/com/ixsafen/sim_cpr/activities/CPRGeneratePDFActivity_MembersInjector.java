/*
 * Sets CPRGeneratePDFActivity's package-visible mPresenter field from a Provider, either through
 * injectMembers or the static injectMPresenter.
 */
package com.ixsafen.sim_cpr.activities;

import com.ixsafen.sim_cpr.presenter.CPRPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CPRGeneratePDFActivity_MembersInjector implements MembersInjector<CPRGeneratePDFActivity> {
	private final Provider<CPRPresenter> mPresenterProvider;

	public CPRGeneratePDFActivity_MembersInjector(Provider<CPRPresenter> mPresenterProvider) {
		// The assert only checks when Java assertions are enabled.
		assert mPresenterProvider != null;
		this.mPresenterProvider = mPresenterProvider;
	}

	public static MembersInjector<CPRGeneratePDFActivity> create(Provider<CPRPresenter> mPresenterProvider) {
		return new CPRGeneratePDFActivity_MembersInjector(mPresenterProvider);
	}

	@Override
	public void injectMembers(CPRGeneratePDFActivity instance) {
		// A null activity raises NullPointerException here; injectMPresenter skips this check.
		if (instance == null) {
			throw new NullPointerException("Cannot inject members into a null reference");
		} else {
			// Calls get() on every injection, so whether activities share one presenter depends on
			// the provider.
			instance.mPresenter = mPresenterProvider.get();
		}
	}

	public static void injectMPresenter(CPRGeneratePDFActivity instance, Provider<CPRPresenter> mPresenterProvider) {
		instance.mPresenter = mPresenterProvider.get();
	}
}
