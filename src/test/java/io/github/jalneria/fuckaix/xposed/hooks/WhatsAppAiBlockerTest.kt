/*
 * Checks that once the module is loaded into com.whatsapp, its hooks change what the fake WhatsApp
 * classes and some Android methods return, and that turning a group's toggle off lets the original
 * behaviour through again. Every call goes through host.invoke, because the host runs hookers only
 * for calls made that way. Each toggle is turned off after the hooks are registered, so the
 * passing checks show that a hook reads its toggle on every call, not once when hooking.
 */
package io.github.jalneria.fuckaix.xposed.hooks

import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.whatsapp.accountlinking.ipc.handler.quicksends.QuickSendsContactsProvider
import com.whatsapp.accountlinking.ipc.service.WaAccountsCenterService
import com.whatsapp.fake.AiHatchGating
import com.whatsapp.fake.FalcoProxyLogger
import com.whatsapp.fake.MetaAiMasterGating
import com.whatsapp.fake.WaAbProps
import com.whatsapp.metaai.MetaAiHomeActivity
import io.github.jalneria.fuckaix.xposed.loadPackage
import io.github.jalneria.fuckaix.xposed.setToggle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xposedhost.XposedHost

@RunWith(RobolectricTestRunner::class)
class WhatsAppAiBlockerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Lazy so that the host is built inside the test body: TemporaryFolder creates its root only
     * when the rule runs, and reading tmp.root earlier throws. Each test thus gets a fresh apk and
     * host.
     */
    private val host: XposedHost by lazy { loadPackage("com.whatsapp", whatsAppInfo(tmp.root)) }
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Searches only the methods the class itself declares, so an inherited method is not found and
     * a name declared twice makes single throw.
     */
    private fun call(target: Any, name: String, vararg args: Any?): Any? =
        host.invoke(target.javaClass.declaredMethods.single { it.name == name }, target, *args)

    @Test
    fun abPropsGettersReturnNeutralValuesForListedIds() {
        val props = WaAbProps()
        assertEquals(false, call(props, "getBoolean", 34186))
        assertEquals(true, call(props, "getBoolean", 1))
        // The 8-parameter getter looks the id up in the boolean, int and string sets in turn.
        assertEquals(false, call(props, "read", null, null, null, null, null, null, 34186, true))
        // 34393 is found in the int set and 32812 in the string set, so they read 0 and the empty
        // string; an id in no set reaches the fake's own body, which returns "real".
        assertEquals(0, call(props, "read", null, null, null, null, null, null, 34393, true))
        assertEquals("", call(props, "read", null, null, null, null, null, null, 32812, true))
        assertEquals("real", call(props, "read", null, null, null, null, null, null, 1, true))
        setToggle("wa_block_abprops", false)
        assertEquals(true, call(props, "getBoolean", 34186))
    }

    @Test
    fun gatingClassesAnswerFalse() {
        assertEquals(false, call(MetaAiMasterGating(), "isEnabled"))
        assertEquals(false, call(AiHatchGating(), "canHatch"))
        setToggle("wa_block_gating", false)
        assertEquals(true, call(MetaAiMasterGating(), "isEnabled"))
    }

    @Test
    fun telemetryLoggersBecomeNoOps() {
        val logger = FalcoProxyLogger()
        call(logger, "logEvent", "ai_open")
        assertEquals(0, call(logger, "size"))
        setToggle("wa_block_telemetry", false)
        call(logger, "logEvent", "ai_open")
        assertEquals(listOf("ai_open"), logger.events)
    }

    @Test
    fun waffleServiceIsBlocked() {
        val service = WaAccountsCenterService()
        // Blocked, onStartCommand answers 2, the value of Service.START_NOT_STICKY; with the
        // toggle off, the fake's own 1 comes back.
        assertEquals(2, call(service, "onStartCommand", null, 0, 1))
        // Provider calls return null, or 0 rows for update and delete, without their bodies.
        val provider = QuickSendsContactsProvider()
        assertEquals(null, call(provider, "query", "x"))
        assertEquals(0, call(provider, "update", "x"))
        assertEquals(emptyList<String>(), provider.ran)
        setToggle("wa_block_waffle", false)
        assertEquals(1, call(service, "onStartCommand", null, 0, 1))
        assertEquals("rows", call(provider, "query", "x"))
    }

    @Test
    fun metaAiScreensViewsAndConversationRowAreHidden() {
        // Hooks are found by the exact Executable, so the test takes onCreate as declared on
        // Activity itself; the same Method then serves both the Meta AI screen and an ordinary
        // chat.
        val onCreate = android.app.Activity::class.java.getDeclaredMethod("onCreate", Bundle::class.java)
        // get() creates the activity without running its lifecycle, so onCreate runs only once,
        // through the host.
        val screen = Robolectric.buildActivity(MetaAiHomeActivity::class.java).get()
        host.invoke(onCreate, screen, null)
        assertTrue(screen.isFinishing)
        val chat = Robolectric.buildActivity(android.app.Activity::class.java, Intent().putExtra("jid", "15550001@s.whatsapp.net")).get()
        host.invoke(onCreate, chat, null)
        assertFalse(chat.isFinishing)

        val names = mapOf(0x7f0a0001 to "meta_ai_banner", 0x7f0a0002 to "contact_row_container", 0x7f0a0003 to "conversations_row_contact_name")
        // Only these three ids have entry names; any other id throws NotFoundException, as real
        // Resources does for an unknown id, so the hooks see only the names the test chose.
        val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun getResourceEntryName(resid: Int) = names[resid] ?: throw NotFoundException()
        }
        // A view takes its Resources from the context given to its constructor, so this context
        // must exist before the views below are built.
        val context = object : ContextWrapper(app) {
            override fun getResources() = resources
        }
        val banner = View(context).apply { id = 0x7f0a0001 }
        host.invoke(View::class.java.getMethod("setVisibility", Int::class.java), banner, View.VISIBLE)
        assertEquals(View.GONE, banner.visibility)

        val row = FrameLayout(context).apply { id = 0x7f0a0002; layoutParams = ViewGroup.LayoutParams(-1, 120) }
        val name = TextView(context).apply { id = 0x7f0a0003 }
        row.addView(name)
        val setText = TextView::class.java.getMethod("setText", CharSequence::class.java, TextView.BufferType::class.java)
        host.invoke(setText, name, " meta ai ", TextView.BufferType.NORMAL)
        assertEquals(View.GONE, row.visibility)
        assertEquals(0, row.layoutParams.height)
        // Any other name restores visibility and the 120-pixel height the row had before it was
        // collapsed, so that earlier height is kept while the row is hidden.
        host.invoke(setText, name, "Alice", TextView.BufferType.NORMAL)
        assertEquals(View.VISIBLE, row.visibility)
        assertEquals(120, row.layoutParams.height)

        setToggle("wa_block_ui", false)
        host.invoke(View::class.java.getMethod("setVisibility", Int::class.java), banner, View.VISIBLE)
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun metaAiPreferencesReadFalse() {
        val prefs = app.getSharedPreferences("wa", 0)
        prefs.edit().putBoolean("Show_AI_Tab", true).putBoolean("ai_x", true).putBoolean("dark_mode", true).commit()
        // Taken from the runtime preferences class, not the SharedPreferences interface, because
        // the host matches hookers to the exact Method passed in.
        val getBoolean = prefs.javaClass.getMethod("getBoolean", String::class.java, Boolean::class.java)
        assertEquals(false, host.invoke(getBoolean, prefs, "Show_AI_Tab", true))
        assertEquals(false, host.invoke(getBoolean, prefs, "ai_x", true))
        assertEquals(true, host.invoke(getBoolean, prefs, "dark_mode", false))
        setToggle("wa_block_prefs", false)
        // With false as the default, the true that comes back can only be the stored value.
        assertEquals(true, host.invoke(getBoolean, prefs, "Show_AI_Tab", false))
    }
}
