/*
 * Starts the module as the Xposed framework would, with the framework stand-in in stubs/ as the
 * host: it loads the module into Instagram, then calls a hooked method, File.mkdirs on a model
 * directory, with the ig_block_odin_ml toggle on and then off, and prints what came back.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package example

import io.github.jalneria.fuckaix.xposed.HookContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xposedhost.XposedHost
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val host = XposedHost(app)
        host.loadModule(HookContext::class.java.classLoader!!)
        host.loadPackage("com.instagram.android", app.applicationInfo, javaClass.classLoader)
        println("Loaded into com.instagram.android: ${host.hookCount()} hook(s)")

        val mkdirs = File::class.java.getMethod("mkdirs")
        val modelDir = File(Files.createTempDirectory("instagram").toFile(), "app_odin_models_data")
        val toggles = app.getSharedPreferences(HookContext.PREFERENCES_GROUP, 0)
        for (on in listOf(true, false)) {
            toggles.edit().putBoolean("ig_block_odin_ml", on).commit()
            println("ig_block_odin_ml=$on: mkdirs($modelDir) -> ${host.invoke(mkdirs, modelDir)}")
        }
        modelDir.parentFile.deleteRecursively()
    }
}
