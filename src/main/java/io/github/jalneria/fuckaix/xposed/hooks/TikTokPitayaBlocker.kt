/*
 * Hooks an app's Pitaya engine classes, native library loading, file writes, directory creation
 * and outgoing HTTP calls so that matching calls are stubbed, refused or redirected. Each hook is
 * installed unconditionally, and its handler reads a feature flag through HookContext.isEnabled on
 * every call, passing through to chain.proceed() when that flag is off or the target does not
 * match. Matching is done by lowercase substring tests against the marker lists declared here.
 */
package io.github.jalneria.fuckaix.xposed.hooks

import io.github.jalneria.fuckaix.xposed.HookContext
import io.github.libxposed.api.XposedInterface
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Executable
import java.lang.reflect.Method
import java.net.URL

object TikTokPitayaBlocker {

    /**
     * Classes probed with findClassOrNull; any that cannot be loaded are skipped rather than
     * failing the install.
     */
    private val PITAYA_CLASSES = listOf(
        "com.bytedance.pitaya.api.PitayaCoreFactory",
        "com.bytedance.pitaya.inner.impl.CoreDefaultImpl",
        "com.bytedance.pitaya.api.PitayaProxy",
        "com.bytedance.pitaya.cep_engine.CepEngineManager"
    )

    /**
     * Method names hooked on every found class, across all overloads of each name.
     */
    private val PITAYA_BLOCKED_METHODS = listOf(
        "setup",
        "init",
        "runTask",
        "downloadPackage",
        "requestUpdate",
        "requestUpdateAll",
        "queryPackage",
        "registerAppLogRunEventCallback",
        "registerMessageHandler",
        "preDownloadAllPackage"
    )

    /**
     * Matched as substrings of the lowercased library name, so a short entry such as "mnn" hits
     * any library whose name contains it.
     */
    private val PITAYA_NATIVE_LIBS = listOf("pitaya", "cep_engine")
    private val BYTENN_NATIVE_LIBS = listOf("bytenn", "bytebench", "mnn")

    /**
     * Lowercase fragments compared against lowercased file paths, which makes matching
     * case-insensitive.
     */
    private val BYTENN_PATH_MARKERS = listOf(
        ".bytenn",
        "/bytebench/",
        "pitaya_keva",
        "app_m10n_client_ai_pitaya",
        "pitaya_general_settings"
    )

    private val TELEMETRY_PATH_MARKERS = listOf(
        "pitaya.alog",
        "client_ai_log"
    )

    /**
     * Checked against both URL.openConnection targets and OkHttp builder URLs.
     */
    private val TELEMETRY_URL_MARKERS = listOf(
        "/pitaya/",
        "/client_ai/",
        "pitaya_config",
        "bytenn"
    )

    /**
     * The three groups are independent; each one's handlers check their own flags at call time.
     */
    fun install(context: HookContext) {
        installPitayaEngineHooks(context)
        installByteNnAndDiskHooks(context)
        installTelemetryHooks(context)
    }

    private fun installPitayaEngineHooks(context: HookContext) {
        var installedMethods = 0

        PITAYA_CLASSES.forEach { className ->
            if (context.findClassOrNull(className) != null) {
                // Adds the hook count returned by hookAllMethods. With one found class and one
                // match per name this gives 1 for isReady plus 10, so 11.
                installedMethods +=
                    context.hookAllMethods(className, "isReady") { chain ->
                        returnFalseIsReady(context, className, chain)
                    }

                PITAYA_BLOCKED_METHODS.forEach { methodName ->
                    installedMethods +=
                        context.hookAllMethods(
                            className,
                            methodName
                        ) { chain ->
                            blockPitayaCall(context, className, methodName, chain)
                        }
                }
            }
        }

        // Installed even when no listed class was found, and not included in the logged count.
        context.hookAllMethods(Runtime::class.java.name, "loadLibrary0") { chain ->
            blockNativeLibraryLoad(context, chain)
        }
        context.logInfo("TikTok Pitaya engine hooks installed (${installedMethods} method hooks)")
    }

    private fun installByteNnAndDiskHooks(context: HookContext) {
        // Hooks every constructor. Those whose first argument is neither File nor String fall
        // through to proceed in blockFileWrite.
        FileOutputStream::class.java.declaredConstructors.forEach { ctor ->
            context.hookExecutable(ctor) { chain ->
                blockFileWrite(context, chain)
            }
        }

        // Only the no-argument mkdirs overload is hooked.
        context.hookMethod(
            File::class.java.name,
            "mkdirs",
            emptyArray()
        ) { chain ->
            blockFileMkdirs(context, chain)
        }
    }

    private fun installTelemetryHooks(context: HookContext) {
        // Only the no-argument overload is hooked. The Proxy overload is left alone.
        context.hookMethod(URL::class.java.name, "openConnection", emptyArray()) { chain ->
            blockUrlOpenConnection(context, chain)
        }

        // Only the String overload of url is hooked.
        context.hookMethod(
            "okhttp3.Request\$Builder",
            "url",
            arrayOf(String::class.java)
        ) { chain ->
            redirectOkHttpRequest(context, chain)
        }
    }

    private fun blockPitayaCall(context: HookContext, className: String, methodName: String, chain: XposedInterface.Chain): Any? {
        if (!context.isEnabled("tt_block_pitaya_engine")) return chain.proceed()

        context.logVerbose("Blocked Pitaya call: $className#$methodName")
        // The original method body never runs. A constructor, a void method or an object return
        // type gets null.
        return defaultReturnForMethod(chain.executable)
    }

    // Neutral value for primitive return types; null for everything else.
    private fun defaultReturnForMethod(executable: Executable): Any? {
        val method = executable as? Method ?: return null
        return when (method.returnType) {
            Boolean::class.javaPrimitiveType -> false
            Int::class.javaPrimitiveType -> 0
            Long::class.javaPrimitiveType -> 0L
            Float::class.javaPrimitiveType -> 0f
            Double::class.javaPrimitiveType -> 0.0
            Short::class.javaPrimitiveType -> 0.toShort()
            Byte::class.javaPrimitiveType -> 0.toByte()
            Char::class.javaPrimitiveType -> '\u0000'
            else -> null
        }
    }

    private fun returnFalseIsReady(context: HookContext, className: String, chain: XposedInterface.Chain): Any? {
        if (!context.isEnabled("tt_block_pitaya_engine")) return chain.proceed()

        context.logVerbose("Pitaya isReady() -> false ($className)")
        return false
    }

    private fun blockNativeLibraryLoad(context: HookContext, chain: XposedInterface.Chain): Any? {
        // The first String argument is taken rather than a fixed index, so the library name is
        // found wherever it sits in the parameter list.
        val libName = (chain.args.firstOrNull { it is String } as? String)?.lowercase()
        if (libName != null) {
            if (context.isEnabled("tt_block_pitaya_engine")) {
                if (PITAYA_NATIVE_LIBS.any { libName.contains(it) }) {
                    context.logInfo("Blocked Pitaya native library: $libName")
                    // Returning null skips the real load, so the caller sees no
                    // UnsatisfiedLinkError. The Pitaya list is checked first, so a name matching
                    // both lists is logged as Pitaya.
                    return null
                }
            }

            if (context.isEnabled("tt_block_bytenn_models")) {
                if (BYTENN_NATIVE_LIBS.any { libName.contains(it) }) {
                    context.logInfo("Blocked ByteNN native library: $libName")
                    return null
                }
            }
        }

        return chain.proceed()
    }

    private fun blockFileWrite(context: HookContext, chain: XposedInterface.Chain): Any? {
        val path = when (val first = chain.args.firstOrNull()) {
            is File -> first.path
            is String -> first
            else -> null
        }?.lowercase()

        if (path != null) {
            if (context.isEnabled("tt_block_bytenn_models") && BYTENN_PATH_MARKERS.any { path.contains(it) }) {
                context.logVerbose("Blocked ByteNN/Pitaya file write: $path")
                // FileNotFoundException is what FileOutputStream constructors declare, so the
                // caller's existing error handling receives it as an ordinary open failure.
                throw FileNotFoundException("Blocked by FuckAiX ByteNN shield: $path")
            }

            // This check is reached only if the ByteNN check did not throw first.
            if (context.isEnabled("tt_block_ai_telemetry") && TELEMETRY_PATH_MARKERS.any { path.contains(it) }) {
                context.logVerbose("Blocked Pitaya alog write: $path")
                throw FileNotFoundException("Blocked by FuckAiX Pitaya telemetry shield: $path")
            }
        }

        return chain.proceed()
    }

    private fun blockFileMkdirs(context: HookContext, chain: XposedInterface.Chain): Any? {
        if (!context.isEnabled("tt_block_bytenn_models")) return chain.proceed()

        val path = (chain.thisObject as? File)?.path?.lowercase() ?: return chain.proceed()
        if (BYTENN_PATH_MARKERS.any { path.contains(it) }) {
            context.logVerbose("Blocked ByteNN/Pitaya mkdirs: $path")
            // false is the value mkdirs returns when the directory could not be created, so
            // nothing is made on disk.
            return false
        }

        return chain.proceed()
    }

    private fun blockUrlOpenConnection(context: HookContext, chain: XposedInterface.Chain): Any? {
        if (context.isEnabled("tt_block_ai_telemetry")) {
            val urlText = (chain.thisObject as? URL)?.toString()?.lowercase()
            if (urlText != null && TELEMETRY_URL_MARKERS.any { urlText.contains(it) }) {
                context.logVerbose("Blocked Pitaya/ByteNN network call: $urlText")
                // openConnection declares IOException, so callers treat this like a failed
                // connection.
                throw IOException("Blocked by FuckAiX TikTok AI telemetry shield")
            }
        }

        return chain.proceed()
    }

    // Rewrites matching OkHttp request URLs to an unreachable loopback address.
    private fun redirectOkHttpRequest(context: HookContext, chain: XposedInterface.Chain): Any? {
        if (!context.isEnabled("tt_block_ai_telemetry")) return chain.proceed()

        val urlText = chain.args.getOrNull(0) as? String ?: return chain.proceed()
        val lowercase = urlText.lowercase()
        if (TELEMETRY_URL_MARKERS.any { lowercase.contains(it) }) {
            context.logVerbose("Blocked Pitaya/ByteNN OkHttp call: $lowercase")
            return chain.proceed(arrayOf("https://127.0.0.1/blocked-by-fuckaix"))
        }

        return chain.proceed()
    }
}
