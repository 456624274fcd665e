package io.github.jalneria.fuckaix.xposed

import android.content.pm.ApplicationInfo
import org.robolectric.RuntimeEnvironment
import xposedhost.XposedHost

/** Loads the module through the framework stand-in, as the framework does, for one package. */
fun loadPackage(packageName: String, applicationInfo: ApplicationInfo = ApplicationInfo()): XposedHost {
    val host = XposedHost(RuntimeEnvironment.getApplication())
    host.loadModule(ModuleMain::class.java.classLoader!!)
    host.loadPackage(packageName, applicationInfo, ModuleMain::class.java.classLoader)
    return host
}

fun setToggle(key: String, on: Boolean) {
    RuntimeEnvironment.getApplication().getSharedPreferences(HookContext.PREFERENCES_GROUP, 0)
        .edit().putBoolean(key, on).commit()
}
