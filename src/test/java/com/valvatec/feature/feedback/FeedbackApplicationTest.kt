/*
 * Checks that FeedbackApplication sets up FeedbackNetworkManager from the IFeedbackProvider
 * registered in ServiceLocator. Robolectric creates the application and runs onCreate before the
 * test, using the app's own provider; the test then registers its own providers and calls onCreate
 * again. After each test the app's INSTANCE provider is registered again, so later tests see it.
 */
package com.valvatec.feature.feedback

import app.lib.core.common.service.ServiceLocator
import com.valvatec.feature.feedback.network.FeedbackNetworkManager
import com.valvatec.feature.feedback.network.UploadParams
import common.IFeedbackProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FeedbackApplication::class)
class FeedbackApplicationTest {
    /**
     * Registers a provider whose getUploadParams returns the given params, replacing whatever
     * provider was registered before.
     */
    private fun provide(params: UploadParams?) = ServiceLocator.register(IFeedbackProvider::class.java, object : IFeedbackProvider {
        override fun getUploadParams() = params
    })

    @After
    fun restoreTheAppsProvider() = ServiceLocator.register(IFeedbackProvider::class.java, IFeedbackProvider.INSTANCE)

    @Test
    fun setupInitialisesFeedbackFromTheProvidersParamsAndSkipsWithoutThem() {
        val app = RuntimeEnvironment.getApplication() as FeedbackApplication
        // At start the app's own provider names the server of its resources.
        assertEquals(app.getString(R.string.feedback_server_url), FeedbackNetworkManager.params?.url)

        provide(UploadParams("https://feedback.test"))
        app.onCreate()
        assertEquals("https://feedback.test", FeedbackNetworkManager.params?.url)

        // With null params onCreate leaves the params from the previous setup in place.
        provide(null)
        app.onCreate()
        assertEquals("https://feedback.test", FeedbackNetworkManager.params?.url)
    }
}
