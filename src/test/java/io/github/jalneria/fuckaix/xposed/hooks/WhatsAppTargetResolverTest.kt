/*
 * Tests WhatsAppTargetResolver against apks built by whatsAppInfo. loadPackage already runs the
 * module, which resolves the apk once, so a later resolve call in a test meets what that first
 * pass left: a cached result for an unchanged apk and a fresh scan for a changed one.
 */
package io.github.jalneria.fuckaix.xposed.hooks

import com.whatsapp.accountlinking.ipc.service.WaAccountsCenterService
import io.github.jalneria.fuckaix.xposed.HookContext
import io.github.jalneria.fuckaix.xposed.loadPackage
import io.github.libxposed.api.XposedModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import xposedhost.XposedHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WhatsAppTargetResolverTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Builds the HookContext by hand with the test's class loader, as the package-loaded parameter
     * would supply it.
     */
    private fun resolve(host: XposedHost, info: android.content.pm.ApplicationInfo) =
        WhatsAppTargetResolver.resolve(info, HookContext(host, XposedModule.PackageLoadedParam("com.whatsapp", info, javaClass.classLoader)))

    @Test
    fun resolvesRolesFromTheApkAndCachesThem() {
        val info = whatsAppInfo(tmp.root)
        val host = loadPackage("com.whatsapp", info)
        val targets = resolve(host, info)
        // Cached, because loadPackage above already resolved this same apk.
        assertTrue(targets.fromCache)
        assertEquals("com.whatsapp.fake.WaAbProps", targets.abPropsClass)
        assertEquals("com.whatsapp.fake.MetaAiMasterGating", targets.metaAiMasterGatingClass)
        assertEquals("com.whatsapp.fake.AiHatchGating", targets.aiHatchGatingClass)
        assertNull(targets.botProductGatingClass)
        // The dex declares no methods, so these method names are not read from the apk.
        assertEquals(setOf("logEvent"), targets.falcoProxyMethods)
        assertEquals(setOf("setSurface"), targets.analyticsContextMethods)
    }

    @Test
    fun changedApkIsResolvedAgain() {
        val info = whatsAppInfo(tmp.root)
        val host = loadPackage("com.whatsapp", info)
        whatsAppInfo(tmp.root, "com.whatsapp.gating.BotProductGating\$1", "com.whatsapp.gating.BotProductGating")
        // The rewrite keeps the same path; moving its time back a minute makes it differ from the
        // first file's time even when both writes fall in the same clock tick.
        File(info.sourceDir).setLastModified(File(info.sourceDir).lastModified() - 60_000)
        val targets = resolve(host, info)
        assertFalse(targets.fromCache)
        assertNull(targets.abPropsClass)
        // The outer class is chosen, not the anonymous BotProductGating$1.
        assertEquals("com.whatsapp.gating.BotProductGating", targets.botProductGatingClass)
        assertEquals(emptySet<String>(), targets.falcoProxyMethods)
    }

    @Test
    fun brokenApkIsLoggedAndLeavesTheOtherLayers() {
        val info = whatsAppInfo(tmp.root)
        File(info.sourceDir).writeText("not a zip")
        val host = loadPackage("com.whatsapp", info)
        assertTrue(ShadowLog.getLogsForTag("XposedHost").any { it.msg.contains("WhatsAppTargetResolver failed") && it.throwable != null })
        val onStartCommand = WaAccountsCenterService::class.java.getMethod(
            "onStartCommand", android.content.Intent::class.java, Int::class.java, Int::class.java
        )
        // The service hook still answers 2, so the failed scan leaves in place the hooks that need
        // no resolved names.
        assertEquals(2, host.invoke(onStartCommand, WaAccountsCenterService(), null, 0, 1))
    }
}
