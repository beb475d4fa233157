/*
 * Builds the app's object graph from one root component that injects CPRApplication and six
 * per-activity subcomponents that inject the CPR activities. Builder requires a PresenterModule.
 * initialize then creates, in dependency order, one subcomponent-builder provider per activity, a
 * map from activity class to those providers, a DispatchingAndroidInjector over that map, and the
 * application's members injector. When an activity is injected, the dispatcher picks that
 * activity's builder by class, seeds it with the activity and builds a subcomponent. That
 * subcomponent's members injector reads the root's cached CPRPresenter, so all six activities
 * share one presenter per root component.
 */
package com.ixsafen.sim_cpr.dagger;

import android.app.Activity;

import com.ixsafen.sim_cpr.activities.CPRFilesListActivity;
import com.ixsafen.sim_cpr.activities.CPRFilesListActivity_MembersInjector;
import com.ixsafen.sim_cpr.activities.CPRGeneratePDFActivity;
import com.ixsafen.sim_cpr.activities.CPRGeneratePDFActivity_MembersInjector;
import com.ixsafen.sim_cpr.activities.CPRMainActivity;
import com.ixsafen.sim_cpr.activities.CPRMainActivity_MembersInjector;
import com.ixsafen.sim_cpr.activities.CPRResultsActivity;
import com.ixsafen.sim_cpr.activities.CPRResultsActivity_MembersInjector;
import com.ixsafen.sim_cpr.activities.CPRTestActivity;
import com.ixsafen.sim_cpr.activities.CPRTestActivity_MembersInjector;
import com.ixsafen.sim_cpr.activities.CPRTrainingActivity;
import com.ixsafen.sim_cpr.activities.CPRTrainingActivity_MembersInjector;
import com.ixsafen.sim_cpr.app.CPRApplication;
import com.ixsafen.sim_cpr.app.CPRApplication_MembersInjector;
import com.ixsafen.sim_cpr.presenter.CPRPresenter;

import dagger.MembersInjector;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * Each of the six builder-provider fields returns a fresh builder on every get(), so each
   * activity injection gets its own builder and subcomponent instance.
   */
  private Provider<MainActivitySubcomponent.Builder> mainActivitySubcomponentBuilderProvider;

  private Provider<TrainingActivitySubcomponent.Builder>
      trainingActivitySubcomponentBuilderProvider;

  private Provider<TestActivitySubcomponent.Builder> testActivitySubcomponentBuilderProvider;

  private Provider<FilesListActivitySubcomponent.Builder>
      filesListActivitySubcomponentBuilderProvider;

  private Provider<ResultsActivitySubcomponent.Builder>
      resultsActivitySubcomponentBuilderProvider;

  private Provider<GeneratePDFActivitySubcomponent.Builder>
      generatePDFActivitySubcomponentBuilderProvider;

  /**
   * Maps each activity class to the provider of its injector factory; the dispatching injector
   * reads it to find the subcomponent builder for the activity it is given.
   */
  private
      Provider<
              Map<
                  Class<? extends Activity>,
                  Provider<AndroidInjector.Factory<? extends Activity>>>>
      mapOfClassOfAndProviderOfFactoryOfProvider;

  /**
   * Each bind...InjectorFactoryProvider field holds the same object as the matching builder
   * provider, retyped by a raw cast in initialize so it fits the map's value type.
   */
  private Provider<AndroidInjector.Factory<? extends Activity>>
      bindMainActivityInjectorFactoryProvider;

  private Provider<AndroidInjector.Factory<? extends Activity>>
      bindTrainingActivityInjectorFactoryProvider;

  private Provider<AndroidInjector.Factory<? extends Activity>>
      bindTestActivityInjectorFactoryProvider;

  private Provider<AndroidInjector.Factory<? extends Activity>>
      bindFilesListActivityInjectorFactoryProvider;

  private Provider<AndroidInjector.Factory<? extends Activity>>
      bindResultsActivityInjectorFactoryProvider;

  private Provider<AndroidInjector.Factory<? extends Activity>>
      bindGeneratePDFActivityInjectorFactoryProvider;

  private Provider<DispatchingAndroidInjector<Activity>> dispatchingAndroidInjectorProvider;

  private MembersInjector<CPRApplication> cPRApplicationMembersInjector;

  /**
   * Wrapped in DoubleCheck: the first get() calls PresenterModule.providePresenter, and every
   * later get() returns that same presenter to any of the six subcomponents.
   */
  private Provider<CPRPresenter> providePresenterProvider;

  /**
   * Only reachable through Builder.build, which has already rejected a missing PresenterModule.
   */
  private DaggerApplicationComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Assignments run in dependency order: each map entry reads a factory provider set above it, the
   * dispatcher reads the map, and the application injector reads the dispatcher. Moving a line
   * above one it depends on would hand a null provider to the next step.
   */
  private void initialize(final Builder builder) {
    // Anonymous Factory that creates a new MainActivitySubcomponentBuilder on every call, with no
    // caching.
    this.mainActivitySubcomponentBuilderProvider =
        new dagger.internal.Factory<MainActivitySubcomponent.Builder>() {
          @Override
          public MainActivitySubcomponent.Builder get() {
            return new MainActivitySubcomponentBuilder();
          }
        };
    // Raw cast needed because generic types are invariant:
    // Provider<MainActivitySubcomponent.Builder> is not a Provider<AndroidInjector.Factory<?
    // extends Activity>>, even though the builder extends AndroidInjector.Builder and so is a
    // Factory.
    this.bindMainActivityInjectorFactoryProvider =
        (Provider) mainActivitySubcomponentBuilderProvider;
    // The next five provider-plus-raw-cast pairs repeat the main-activity pattern for the
    // training, test, files-list, results and PDF activities.
    this.trainingActivitySubcomponentBuilderProvider =
        new dagger.internal.Factory<TrainingActivitySubcomponent.Builder>() {
          @Override
          public TrainingActivitySubcomponent.Builder get() {
            return new TrainingActivitySubcomponentBuilder();
          }
        };
    this.bindTrainingActivityInjectorFactoryProvider =
        (Provider) trainingActivitySubcomponentBuilderProvider;
    this.testActivitySubcomponentBuilderProvider =
        new dagger.internal.Factory<TestActivitySubcomponent.Builder>() {
          @Override
          public TestActivitySubcomponent.Builder get() {
            return new TestActivitySubcomponentBuilder();
          }
        };
    this.bindTestActivityInjectorFactoryProvider =
        (Provider) testActivitySubcomponentBuilderProvider;
    this.filesListActivitySubcomponentBuilderProvider =
        new dagger.internal.Factory<FilesListActivitySubcomponent.Builder>() {
          @Override
          public FilesListActivitySubcomponent.Builder get() {
            return new FilesListActivitySubcomponentBuilder();
          }
        };
    this.bindFilesListActivityInjectorFactoryProvider =
        (Provider) filesListActivitySubcomponentBuilderProvider;
    this.resultsActivitySubcomponentBuilderProvider =
        new dagger.internal.Factory<ResultsActivitySubcomponent.Builder>() {
          @Override
          public ResultsActivitySubcomponent.Builder get() {
            return new ResultsActivitySubcomponentBuilder();
          }
        };
    this.bindResultsActivityInjectorFactoryProvider =
        (Provider) resultsActivitySubcomponentBuilderProvider;
    this.generatePDFActivitySubcomponentBuilderProvider =
        new dagger.internal.Factory<GeneratePDFActivitySubcomponent.Builder>() {
          @Override
          public GeneratePDFActivitySubcomponent.Builder get() {
            return new GeneratePDFActivitySubcomponentBuilder();
          }
        };
    this.bindGeneratePDFActivityInjectorFactoryProvider =
        (Provider) generatePDFActivitySubcomponentBuilderProvider;
    // Capacity 6 matches the six put calls. Each key is a concrete activity class paired with the
    // provider of that activity's subcomponent builder.
    this.mapOfClassOfAndProviderOfFactoryOfProvider =
        MapProviderFactory.<
                Class<? extends Activity>,
                AndroidInjector.Factory<? extends Activity>>builder(6)
            .put(CPRMainActivity.class, bindMainActivityInjectorFactoryProvider)
            .put(CPRTrainingActivity.class, bindTrainingActivityInjectorFactoryProvider)
            .put(CPRTestActivity.class, bindTestActivityInjectorFactoryProvider)
            .put(CPRFilesListActivity.class, bindFilesListActivityInjectorFactoryProvider)
            .put(CPRResultsActivity.class, bindResultsActivityInjectorFactoryProvider)
            .put(CPRGeneratePDFActivity.class, bindGeneratePDFActivityInjectorFactoryProvider)
            .build();
    // Example: injecting a CPRResultsActivity looks up CPRResultsActivity.class and gets a new
    // ResultsActivitySubcomponentBuilder. The dispatcher seeds it with the activity and builds a
    // ResultsActivitySubcomponentImpl, whose inject fills the activity from
    // providePresenterProvider.
    this.dispatchingAndroidInjectorProvider =
        DispatchingAndroidInjector_Factory.create(
            mapOfClassOfAndProviderOfFactoryOfProvider);
    // CPRApplication_MembersInjector receives the dispatcher provider, so injecting the
    // application supplies it from that provider.
    this.cPRApplicationMembersInjector =
        CPRApplication_MembersInjector.create(dispatchingAndroidInjectorProvider);
    // Safe to dereference builder.presenterModule here because build() refuses to construct the
    // component without it.
    this.providePresenterProvider =
        DoubleCheck.provider(PresenterModule_ProvidePresenterFactory.create(builder.presenterModule));
  }

  /**
   * Sole injection entry point on the root. Activities are reached through the dispatching
   * injector, not through methods here.
   */
  @Override
  public void inject(CPRApplication cprApplication) {
    cPRApplicationMembersInjector.injectMembers(cprApplication);
  }

  /**
   * Call presenterModule(...) before build(). build throws IllegalStateException if it was never
   * set, and presenterModule throws NullPointerException for a null argument; a second call
   * replaces the first module.
   */
  public static final class Builder {
    private PresenterModule presenterModule;

    private Builder() {}

    /**
     * Each call creates an independent component with its own DoubleCheck cache, so two built
     * components hold two separate presenters.
     */
    public ApplicationComponent build() {
      if (presenterModule == null) {
        throw new IllegalStateException(PresenterModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerApplicationComponent(this);
    }

    public Builder presenterModule(PresenterModule presenterModule) {
      this.presenterModule = Preconditions.checkNotNull(presenterModule);
      return this;
    }
  }

  /**
   * Holds the activity for one injection. seedInstance must receive a non-null activity before
   * build, or build throws IllegalStateException; AndroidInjector.Builder.create makes both calls
   * in that order.
   */
  private final class MainActivitySubcomponentBuilder
      extends MainActivitySubcomponent.Builder {
    private CPRMainActivity seedInstance;

    @Override
    public MainActivitySubcomponent build() {
      if (seedInstance == null) {
        throw new IllegalStateException(
            CPRMainActivity.class.getCanonicalName() + " must be set");
      }
      return new MainActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(CPRMainActivity seedInstance) {
      this.seedInstance = Preconditions.checkNotNull(seedInstance);
    }
  }

  /**
   * A non-static inner class, so initialize can read the enclosing component's
   * providePresenterProvider and pass it to CPRMainActivity's members injector.
   */
  private final class MainActivitySubcomponentImpl implements MainActivitySubcomponent {
    private MembersInjector<CPRMainActivity> cPRMainActivityMembersInjector;

    private MainActivitySubcomponentImpl(MainActivitySubcomponentBuilder builder) {
      assert builder != null;
      initialize(builder);
    }

    private void initialize(final MainActivitySubcomponentBuilder builder) {
      this.cPRMainActivityMembersInjector =
          CPRMainActivity_MembersInjector.create(DaggerApplicationComponent.this.providePresenterProvider);
    }

    /**
     * Fills the activity's injected members using the injector created in initialize.
     */
    @Override
    public void inject(CPRMainActivity arg0) {
      cPRMainActivityMembersInjector.injectMembers(arg0);
    }
  }

  /**
   * Same seed-then-build contract as the main-activity builder, for CPRTrainingActivity.
   */
  private final class TrainingActivitySubcomponentBuilder
      extends TrainingActivitySubcomponent.Builder {
    private CPRTrainingActivity seedInstance;

    @Override
    public TrainingActivitySubcomponent build() {
      if (seedInstance == null) {
        throw new IllegalStateException(
            CPRTrainingActivity.class.getCanonicalName() + " must be set");
      }
      return new TrainingActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(CPRTrainingActivity seedInstance) {
      this.seedInstance = Preconditions.checkNotNull(seedInstance);
    }
  }

  /**
   * Inner class so it can share the root's presenter provider with the other subcomponents.
   */
  private final class TrainingActivitySubcomponentImpl
      implements TrainingActivitySubcomponent {
    private MembersInjector<CPRTrainingActivity> cPRTrainingActivityMembersInjector;

    private TrainingActivitySubcomponentImpl(TrainingActivitySubcomponentBuilder builder) {
      assert builder != null;
      initialize(builder);
    }

    private void initialize(final TrainingActivitySubcomponentBuilder builder) {
      // Reads the same DoubleCheck provider as every other subcomponent, so training receives the
      // presenter instance any earlier activity already got.
      this.cPRTrainingActivityMembersInjector =
          CPRTrainingActivity_MembersInjector.create(DaggerApplicationComponent.this.providePresenterProvider);
    }

    @Override
    public void inject(CPRTrainingActivity arg0) {
      cPRTrainingActivityMembersInjector.injectMembers(arg0);
    }
  }

  /**
   * Same seed-then-build contract, for CPRTestActivity; build fails with IllegalStateException
   * while seedInstance is unset.
   */
  private final class TestActivitySubcomponentBuilder
      extends TestActivitySubcomponent.Builder {
    private CPRTestActivity seedInstance;

    @Override
    public TestActivitySubcomponent build() {
      if (seedInstance == null) {
        throw new IllegalStateException(CPRTestActivity.class.getCanonicalName() + " must be set");
      }
      return new TestActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(CPRTestActivity seedInstance) {
      this.seedInstance = Preconditions.checkNotNull(seedInstance);
    }
  }

  /**
   * Creates one members injector per subcomponent instance, reading the root's shared presenter
   * provider.
   */
  private final class TestActivitySubcomponentImpl implements TestActivitySubcomponent {
    private MembersInjector<CPRTestActivity> cPRTestActivityMembersInjector;

    private TestActivitySubcomponentImpl(TestActivitySubcomponentBuilder builder) {
      assert builder != null;
      initialize(builder);
    }

    private void initialize(final TestActivitySubcomponentBuilder builder) {
      this.cPRTestActivityMembersInjector =
          CPRTestActivity_MembersInjector.create(DaggerApplicationComponent.this.providePresenterProvider);
    }

    /**
     * Injects the test activity's members from the cached presenter.
     */
    @Override
    public void inject(CPRTestActivity arg0) {
      cPRTestActivityMembersInjector.injectMembers(arg0);
    }
  }

  /**
   * Same seed-then-build contract, for CPRFilesListActivity.
   */
  private final class FilesListActivitySubcomponentBuilder
      extends FilesListActivitySubcomponent.Builder {
    private CPRFilesListActivity seedInstance;

    @Override
    public FilesListActivitySubcomponent build() {
      if (seedInstance == null) {
        throw new IllegalStateException(
            CPRFilesListActivity.class.getCanonicalName() + " must be set");
      }
      return new FilesListActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(CPRFilesListActivity seedInstance) {
      this.seedInstance = Preconditions.checkNotNull(seedInstance);
    }
  }

  /**
   * Subcomponent for the files-list activity, wired like the others to the shared presenter
   * provider.
   */
  private final class FilesListActivitySubcomponentImpl
      implements FilesListActivitySubcomponent {
    private MembersInjector<CPRFilesListActivity> cPRFilesListActivityMembersInjector;

    private FilesListActivitySubcomponentImpl(FilesListActivitySubcomponentBuilder builder) {
      assert builder != null;
      initialize(builder);
    }

    private void initialize(final FilesListActivitySubcomponentBuilder builder) {
      this.cPRFilesListActivityMembersInjector =
          CPRFilesListActivity_MembersInjector.create(DaggerApplicationComponent.this.providePresenterProvider);
    }

    /**
     * Delegates to the members injector built in initialize.
     */
    @Override
    public void inject(CPRFilesListActivity arg0) {
      cPRFilesListActivityMembersInjector.injectMembers(arg0);
    }
  }

  /**
   * Same seed-then-build contract, for CPRResultsActivity.
   */
  private final class ResultsActivitySubcomponentBuilder
      extends ResultsActivitySubcomponent.Builder {
    private CPRResultsActivity seedInstance;

    @Override
    public ResultsActivitySubcomponent build() {
      if (seedInstance == null) {
        throw new IllegalStateException(
            CPRResultsActivity.class.getCanonicalName() + " must be set");
      }
      return new ResultsActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(CPRResultsActivity seedInstance) {
      this.seedInstance = Preconditions.checkNotNull(seedInstance);
    }
  }

  /**
   * Subcomponent for the results activity; its presenter comes from the root's cached provider.
   */
  private final class ResultsActivitySubcomponentImpl
      implements ResultsActivitySubcomponent {
    private MembersInjector<CPRResultsActivity> cPRResultsActivityMembersInjector;

    private ResultsActivitySubcomponentImpl(ResultsActivitySubcomponentBuilder builder) {
      assert builder != null;
      initialize(builder);
    }

    private void initialize(final ResultsActivitySubcomponentBuilder builder) {
      this.cPRResultsActivityMembersInjector =
          CPRResultsActivity_MembersInjector.create(DaggerApplicationComponent.this.providePresenterProvider);
    }

    /**
     * Delegates to the members injector built in initialize.
     */
    @Override
    public void inject(CPRResultsActivity arg0) {
      cPRResultsActivityMembersInjector.injectMembers(arg0);
    }
  }

  /**
   * Same seed-then-build contract, for CPRGeneratePDFActivity; a null activity is rejected at
   * seedInstance with NullPointerException.
   */
  private final class GeneratePDFActivitySubcomponentBuilder
      extends GeneratePDFActivitySubcomponent.Builder {
    private CPRGeneratePDFActivity seedInstance;

    @Override
    public GeneratePDFActivitySubcomponent build() {
      if (seedInstance == null) {
        throw new IllegalStateException(
            CPRGeneratePDFActivity.class.getCanonicalName() + " must be set");
      }
      return new GeneratePDFActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(CPRGeneratePDFActivity seedInstance) {
      this.seedInstance = Preconditions.checkNotNull(seedInstance);
    }
  }

  /**
   * Subcomponent for the PDF activity, the last of the six map entries.
   */
  private final class GeneratePDFActivitySubcomponentImpl
      implements GeneratePDFActivitySubcomponent {
    private MembersInjector<CPRGeneratePDFActivity> cPRGeneratePDFActivityMembersInjector;

    private GeneratePDFActivitySubcomponentImpl(GeneratePDFActivitySubcomponentBuilder builder) {
      assert builder != null;
      initialize(builder);
    }

    private void initialize(final GeneratePDFActivitySubcomponentBuilder builder) {
      // The same presenter provider again, so PDF generation works on the presenter the other
      // activities use.
      this.cPRGeneratePDFActivityMembersInjector =
          CPRGeneratePDFActivity_MembersInjector.create(DaggerApplicationComponent.this.providePresenterProvider);
    }

    @Override
    public void inject(CPRGeneratePDFActivity arg0) {
      // Delegates to the members injector built in initialize.
      cPRGeneratePDFActivityMembersInjector.injectMembers(arg0);
    }
  }
}
