/*
 * Adapts PresenterModule.providePresenter to a Factory. get calls the module each time and throws
 * NullPointerException with a message if it returns null. Caching comes from the DoubleCheck
 * wrapper the root component adds. proxyProvidePresenter calls the module directly, without that
 * null check.
 */
package com.ixsafen.sim_cpr.dagger;

import com.ixsafen.sim_cpr.presenter.CPRPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PresenterModule_ProvidePresenterFactory
    implements Factory<CPRPresenter> {
  private final PresenterModule module;

  public PresenterModule_ProvidePresenterFactory(PresenterModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public CPRPresenter get() {
    return Preconditions.checkNotNull(
        module.providePresenter(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CPRPresenter> create(PresenterModule module) {
    return new PresenterModule_ProvidePresenterFactory(module);
  }

  /** Proxies {@link PresenterModule#providePresenter()}. */
  public static CPRPresenter proxyProvidePresenter(PresenterModule instance) {
    return instance.providePresenter();
  }
}
