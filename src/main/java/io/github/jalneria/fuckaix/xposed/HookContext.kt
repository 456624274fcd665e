package io.github.jalneria.fuckaix.xposed

import android.content.pm.ApplicationInfo
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import java.lang.reflect.Executable
import java.lang.reflect.Method

/**
 * What a blocker needs from the framework for one loaded app: its toggles, its classes and the
 * hook calls. A hook whose class or method is missing is skipped, and one that cannot be
 * registered is logged and skipped, so one missing target never stops a blocker's other hooks.
 */
class HookContext(
    private val xposed: XposedInterface,
    param: XposedModule.PackageLoadedParam,
) {
    private val classLoader: ClassLoader = param.classLoader
    val applicationInfo: ApplicationInfo = param.applicationInfo

    /** Read on every call, so a toggle changed in the module's settings applies at once; unset is on. */
    fun isEnabled(key: String): Boolean =
        xposed.getRemotePreferences(PREFERENCES_GROUP).getBoolean(key, true)

    fun findClassOrNull(name: String): Class<*>? =
        try {
            Class.forName(name, false, classLoader)
        } catch (e: ClassNotFoundException) {
            null
        } catch (e: LinkageError) {
            null
        }

    fun hookExecutable(
        executable: Executable,
        priority: Int = XposedInterface.PRIORITY_DEFAULT,
        hooker: XposedInterface.Hooker,
    ): XposedInterface.HookHandle? =
        try {
            xposed.hook(executable, priority, hooker)
        } catch (e: Throwable) {
            logError("Failed to hook $executable", e)
            null
        }

    /** Hooks the method declared by the class with exactly these parameter types; null when either is missing. */
    fun hookMethod(
        className: String,
        methodName: String,
        parameterTypes: Array<Class<*>>,
        priority: Int = XposedInterface.PRIORITY_DEFAULT,
        hooker: XposedInterface.Hooker,
    ): XposedInterface.HookHandle? {
        val cls = findClassOrNull(className) ?: return null
        val method = try {
            cls.getDeclaredMethod(methodName, *parameterTypes)
        } catch (e: NoSuchMethodException) {
            return null
        }
        return hookExecutable(method, priority, hooker)
    }

    /** Hooks every method of that name the class declares; returns how many hooks went in. */
    fun hookAllMethods(
        className: String,
        methodName: String,
        priority: Int = XposedInterface.PRIORITY_DEFAULT,
        hooker: XposedInterface.Hooker,
    ): Int = hookDeclaredMethods(className, { it.name == methodName }, priority, hooker)

    /** Hooks every method the class declares that the filter accepts; returns how many hooks went in. */
    fun hookDeclaredMethods(
        className: String,
        filter: (Method) -> Boolean,
        priority: Int = XposedInterface.PRIORITY_DEFAULT,
        hooker: XposedInterface.Hooker,
    ): Int {
        val cls = findClassOrNull(className) ?: return 0
        return cls.declaredMethods.filter(filter).count { hookExecutable(it, priority, hooker) != null }
    }

    fun logInfo(message: String) = xposed.log("$LOG_PREFIX $message")

    fun logVerbose(message: String) = xposed.log("$LOG_PREFIX [verbose] $message")

    fun logError(message: String, throwable: Throwable) = xposed.log("$LOG_PREFIX $message", throwable)

    companion object {
        /** The module's remote preferences group that holds the toggles. */
        const val PREFERENCES_GROUP = "settings"
        private const val LOG_PREFIX = "[FuckAiX]"
    }
}
