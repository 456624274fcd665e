package io.github.jalneria.fuckaix.xposed

import com.facebook.rti.pushv2.inapp.InappFbnsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleEntryTest {
    private val onStartCommand = InappFbnsService::class.java.getMethod(
        "onStartCommand", android.content.Intent::class.java, Int::class.java, Int::class.java
    )

    @Test
    fun unlistedPackageGetsNoHooks() {
        assertEquals(0, loadPackage("com.example.notes").hookCount())
    }

    @Test
    fun toggleSetOffLetsTheOriginalRun() {
        val host = loadPackage("com.instagram.android")
        setToggle("ig_block_fbns_push", false)
        val service = InappFbnsService()
        // The original returns 1 and sets started; the blocked path in InstagramAiBlockerTest
        // returns 2 instead.
        assertEquals(1, host.invoke(onStartCommand, service, null, 0, 1))
        assertTrue(service.started)
    }
}
