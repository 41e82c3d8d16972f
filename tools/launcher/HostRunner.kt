package launcher

import androidx.mediarouter.media.MediaRouter
import javax.inject.Named
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.ShadowProvider
import org.robolectric.manifest.AndroidManifest
import org.robolectric.pluginapi.Sdk
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.pluginapi.config.ConfigurationStrategy

/**
 * The host's part (not app code): Robolectric run as a device starts an app, installing the manifest's content
 * providers (androidx.startup's InitializationProvider, which initializes WorkManager) before Application.onCreate.
 */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(
    testClass,
    defaultInjector().bind(
        AndroidSandbox.TestEnvironmentSpec::class.java,
        AndroidSandbox.TestEnvironmentSpec(ProviderInstallingEnvironment::class.java)
    ).build()
)

class ProviderInstallingEnvironment(
    @Named("runtimeSdk") runtimeSdk: Sdk,
    @Named("compileSdk") compileSdk: Sdk,
    shadowProviders: Array<ShadowProvider>,
    plugins: Array<TestEnvironmentLifecyclePlugin>,
) : AndroidTestEnvironment(runtimeSdk, compileSdk, shadowProviders, plugins) {
    init {
        setInstallContentProviders(true)
    }

    /** The launcher creates its Application lazily, so storage kept from its last run is in place before the app starts. */
    override fun setUpApplicationState(tmpDirName: String, config: ConfigurationStrategy.Configuration, appManifest: AndroidManifest) {
        // Each test is a new device in the same JVM: the media router's process-wide state starts afresh with it.
        MediaRouter.resetGlobalRouter()
        super.setUpApplicationState(tmpDirName, config, appManifest)
        Device.restoreStorage(appManifest.packageName)
        // An app created now (not lazily, as the launcher's is) gets the device's services and surfaces at once.
        if (config.get(LazyApplication.LazyLoad::class.java) != LazyApplication.LazyLoad.ON) Device.hostComponents(RuntimeEnvironment.getApplication())
    }
}
