package io.github.jalneria.fuckaix.xposed.hooks

import com.bytedance.pitaya.api.PitayaProxy
import io.github.jalneria.fuckaix.xposed.loadPackage
import io.github.jalneria.fuckaix.xposed.setToggle
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class TikTokPitayaBlockerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Shared by all the cases; a load that reaches the real loader throws UnsatisfiedLinkError
     * here, as the last check of the second case expects.
     */
    private val loadLibrary0 = Runtime::class.java.getDeclaredMethod("loadLibrary0", Class::class.java, String::class.java)
    /**
     * The String-path constructor, unlike the File constructor used in the Instagram test.
     */
    private val fileOutputStream = FileOutputStream::class.java.getConstructor(String::class.java)

    @Test
    fun pitayaEngineIsNeutralised() {
        val host = loadPackage("com.ss.android.ugc.trill")
        val pitaya = PitayaProxy()
        // The Boolean methods return false and runTask returns null; calls staying 0 shows that no
        // original body ran.
        assertEquals(false, host.invoke(PitayaProxy::class.java.getMethod("isReady"), pitaya))
        assertEquals(false, host.invoke(PitayaProxy::class.java.getMethod("init"), pitaya))
        assertNull(host.invoke(PitayaProxy::class.java.getMethod("runTask", String::class.java), pitaya, "rank"))
        // A primitive result gets its zero, never a null the framework cannot unbox.
        assertEquals(0.toShort(), host.invoke(PitayaProxy::class.java.getMethod("queryPackage", String::class.java), pitaya, "p"))
        assertEquals(0, pitaya.calls)
        // Null shows this load never reached the real loader.
        assertNull(host.invoke(loadLibrary0, Runtime.getRuntime(), javaClass, "pitaya_core"))
    }

    @Test
    fun byteNnLibrariesAndModelFilesAreRefused() {
        val host = loadPackage("com.zhiliaoapp.musically")
        // bytenn_core is refused the same way under the other package name.
        assertNull(host.invoke(loadLibrary0, Runtime.getRuntime(), javaClass, "bytenn_core"))
        assertThrows(FileNotFoundException::class.java) {
            // A file named face.BYTENN cannot be opened for writing.
            host.invoke(fileOutputStream, null, File(tmp.root, "face.BYTENN").path)
        }
        val benchDir = File(tmp.root, "bytebench/models")
        // mkdirs on a bytebench/models path returns false and the directory is not created.
        assertEquals(false, host.invoke(File::class.java.getMethod("mkdirs"), benchDir))
        assertFalse(benchDir.exists())

        // With the ByteNN toggle off, the same library is loaded for real.
        setToggle("tt_block_bytenn_models", false)
        // Now the load reaches the real loader, which throws because no such library exists.
        assertThrows(UnsatisfiedLinkError::class.java) {
            host.invoke(loadLibrary0, Runtime.getRuntime(), javaClass, "bytenn_core")
        }
    }

    @Test
    fun aiTelemetryIsRefused() {
        val host = loadPackage("com.zhiliaoapp.musically")
        // The telemetry toggle alone refuses alog writes: the ByteNN check does not match them.
        setToggle("tt_block_bytenn_models", false)
        assertThrows(FileNotFoundException::class.java) {
            host.invoke(fileOutputStream, null, File(tmp.root, "pitaya.alog").path)
        }
        assertThrows(IOException::class.java) {
            host.invoke(URL::class.java.getMethod("openConnection"), URL("https://log.tiktokv.com/client_ai/report"))
        }
        val builder = Request.Builder()
        // The Pitaya_Config URL is rewritten to the same loopback URL the Instagram blocker uses.
        host.invoke(Request.Builder::class.java.getMethod("url", String::class.java), builder, "https://api.tiktokv.com/Pitaya_Config")
        assertEquals("https://127.0.0.1/blocked-by-fuckaix", builder.build().url.toString())
    }
}
