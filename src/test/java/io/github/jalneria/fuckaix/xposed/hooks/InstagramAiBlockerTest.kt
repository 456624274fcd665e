/*
 * Loads the module as com.instagram.android and calls hooked platform and library methods through
 * the host. The checks cover model files, native model libraries and the model loader being
 * refused, Meta AI screen launches being blocked, views hidden and hints rewritten, AI network
 * requests failed or redirected, and the push service kept from starting. Most cases also show
 * that a neighbouring non-AI input still passes, so a hook that matched everything would fail. No
 * toggle is set here, so these checks rely on unset toggles reading as on.
 */
package io.github.jalneria.fuckaix.xposed.hooks

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.facebook.models.ModelLoader
import com.facebook.rti.pushv2.inapp.InappFbnsService
import io.github.jalneria.fuckaix.xposed.loadPackage
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class InstagramAiBlockerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * JUnit builds a new instance for each test method, so every test gets its own host and hooks.
     */
    private val host = loadPackage("com.instagram.android")
    /**
     * The File-taking constructor; host.invoke receives null as the receiver when calling a
     * constructor.
     */
    private val fileOutputStream = FileOutputStream::class.java.getConstructor(File::class.java)

    @Test
    fun odinModelStorageAndLoadingAreBlocked() {
        val modelDir = File(tmp.root, "app_odin_models_data")
        // Opening a file inside app_odin_models_data fails as if the path could not be opened.
        assertThrows(FileNotFoundException::class.java) {
            host.invoke(fileOutputStream, null, File(modelDir, "m.bin"))
        }
        // mkdirs reports false and creates nothing.
        assertEquals(false, host.invoke(File::class.java.getMethod("mkdirs"), modelDir))
        assertFalse(modelDir.exists())
        // loadLibrary0 is not public, so getDeclaredMethod is needed to reach it; a null result
        // shows the load was answered by the hook.
        val loadLibrary0 = Runtime::class.java.getDeclaredMethod("loadLibrary0", Class::class.java, String::class.java)
        assertNull(host.invoke(loadLibrary0, Runtime.getRuntime(), javaClass, "libExecuTorch"))
        // The real load would return model:swipe, so null shows that the hook answered.
        assertNull(host.invoke(ModelLoader::class.java.getMethod("load", String::class.java), ModelLoader(), "swipe"))

        // A file outside the model directory is created normally; the stream is closed to release
        // it.
        val other = File(tmp.root, "notes.txt")
        (host.invoke(fileOutputStream, null, other) as FileOutputStream).close()
        assertTrue(other.exists())
    }

    @Test
    fun metaAiScreensViewsAndHintsAreBlocked() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val startActivityForResult = Activity::class.java.getMethod(
            "startActivityForResult", Intent::class.java, Int::class.java, Bundle::class.java
        )
        // An action alone flags the intent; a plain component launches.
        host.invoke(startActivityForResult, activity, Intent("com.instagram.genai.OPEN"), 0, null)
        // Nothing was recorded, so the launch never reached Activity; the profile launch below
        // shows the shadow does record launches that go through.
        assertNull(shadowOf(activity).nextStartedActivity)
        val profile = Intent().setComponent(ComponentName("com.instagram.android", "com.instagram.ProfileActivity"))
        host.invoke(startActivityForResult, activity, profile, 0, null)
        assertNotNull(shadowOf(activity).nextStartedActivity)

        val context = RuntimeEnvironment.getApplication()
        val button = View(context)
        // The description is still stored, but the view ends up GONE.
        host.invoke(View::class.java.getMethod("setContentDescription", CharSequence::class.java), button, "Ask Meta AI")
        assertEquals("Ask Meta AI", button.contentDescription)
        assertEquals(View.GONE, button.visibility)

        val search = TextView(context)
        host.invoke(TextView::class.java.getMethod("setHint", CharSequence::class.java), search, "Ask Meta AI or search")
        // The hint is replaced with plain Search rather than cleared.
        assertEquals("Search", search.hint)
    }

    @Test
    fun metaAiNetworkRequestsAreBlocked() {
        val openConnection = URL::class.java.getMethod("openConnection")
        assertThrows(IOException::class.java) {
            // A meta_ai path makes openConnection throw, while the feed URL below still opens.
            host.invoke(openConnection, URL("https://graph.instagram.com/meta_ai/chat"))
        }
        assertNotNull(host.invoke(openConnection, URL("https://graph.instagram.com/feed")))

        val url = Request.Builder::class.java.getMethod("url", String::class.java)
        val builder = Request.Builder()
        // The GENAI path is rewritten to the fixed loopback URL; the Feed call on the same builder
        // shows each url call is judged on its own.
        host.invoke(url, builder, "https://i.instagram.com/api/v1/GENAI/imagine")
        assertEquals("https://127.0.0.1/blocked-by-fuckaix", builder.build().url.toString())
        host.invoke(url, builder, "https://i.instagram.com/api/v1/Feed")
        assertEquals("https://i.instagram.com/api/v1/Feed", builder.build().url.toString())
    }

    @Test
    fun inAppPushServiceDoesNotStart() {
        val service = InappFbnsService()
        val onStartCommand = InappFbnsService::class.java.getMethod(
            "onStartCommand", Intent::class.java, Int::class.java, Int::class.java
        )
        // The blocked call returns 2 instead of the original 1 and never runs the body.
        assertEquals(2, host.invoke(onStartCommand, service, null, 0, 1))
        assertFalse(service.started)
    }
}
