/*
 * Declares the singleton-scoped root component: it combines the presenter module with the six
 * activity modules and exposes one method, which injects a CPRApplication instance.
 */
package com.ixsafen.sim_cpr.dagger;

import com.ixsafen.sim_cpr.app.CPRApplication;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(
        modules = {
                PresenterModule.class,
                MainActivityModule.class,
                TrainingActivityModule.class,
                TestActivityModule.class,
                FilesListActivityModule.class,
                ResultsActivityModule.class,
                GeneratePDFActivityModule.class
        }
)

public interface ApplicationComponent {

    void inject(CPRApplication cprApplication);
}
