package io.github.jalneria.fuckaix.xposed

import io.github.jalneria.fuckaix.xposed.hooks.InstagramAiBlocker
import io.github.jalneria.fuckaix.xposed.hooks.TikTokPitayaBlocker
import io.github.jalneria.fuckaix.xposed.hooks.WhatsAppAiBlocker
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule

/**
 * The module entry, listed in META-INF/xposed/java_init.list: the framework creates it and calls
 * onPackageLoaded for each app in scope, which gets the blocker for that app.
 */
class ModuleMain(base: XposedInterface) : XposedModule(base) {

    override fun onPackageLoaded(param: PackageLoadedParam) {
        when (param.packageName) {
            "com.whatsapp" -> WhatsAppAiBlocker.INSTANCE.install(HookContext(this, param))
            "com.instagram.android" -> InstagramAiBlocker.install(HookContext(this, param))
            "com.zhiliaoapp.musically", "com.ss.android.ugc.trill" -> TikTokPitayaBlocker.install(HookContext(this, param))
        }
    }
}
