/*
 * Installs hooks that stop ODIN/ML model storage and loading, Meta AI screens and labels, Meta AI
 * network requests and the in-app push service, each behind its own toggle. Each hook matches the
 * intercepted argument or receiver against lowercase substring lists held in this object, then
 * either calls the original or returns, rewrites or throws in its place. The toggles are read
 * inside each callback on every call, not when hooks are installed. So install needs to run only
 * once, and later toggle changes still take effect.
 */
package io.github.jalneria.fuckaix.xposed.hooks

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.view.View
import io.github.jalneria.fuckaix.xposed.HookContext
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

/**
 * Blocks Meta's on-device AI plumbing in the Instagram client:
 *   - ODIN/ML model downloads   → model file writes, model dirs, native libs, ModelLoader family
 *   - Meta AI entry points      → Activities, buttons, search hints
 *   - Meta AI network traffic   → OkHttp / HttpURLConnection destinations
 *   - Push infra (FBNS)         → InappFbnsService
 *
 * Every hook is gated on its tweak's `ig_block_*` toggle.
 *
 * Network layer:
 *   - `URL#openConnection` → Meta AI / model download URLs fail with an IOException
 *   - `Request.Builder#url(String)` → Meta AI URLs rewritten before OkHttp sends
 */
object InstagramAiBlocker {

    // Heuristic substrings that flag a file path as ODIN/ML model data.
    private val ODIN_PATH_MARKERS = listOf(
        "app_odin_models_data",
        "app_models_data",
        "odml_swipe_left_model",
        "igsignals_casper",
        "dcp_direct_feature_model",
        "bi_fbnet",
        "bi_pdcnn",
        "ns_model_for_android",
        "talnet_student",
        "video_flow_quality",
        "bwe_mobile_congestion_characterization",
        "instagram_search_bar_meta_ai_tooltip",
        "instagram_explore_meta_ai_bottomsheet"
    )

    /**
     * Matched as lowercase substrings of the requested library name, so "pytorch_jni" also matches
     * "torch", and any name containing "odin" is blocked.
     */
    private val ODIN_NATIVE_LIBS = listOf(
        "odin",
        "executorch",
        "pytorch_jni",
        "torch",
        "dcp_ml",
        "fb_onnx"
    )

    // Heuristic substrings for Meta AI component / intent matching.
    private val META_AI_INTENT_MARKERS = listOf(
        "meta_ai",
        "metaai",
        "genai",
        "ai_studio",
        "aistudio",
        "imagine_me",
        "bonsai",
        "agent_chat"
    )

    // Text/desc substrings that identify Meta AI UI.
    private val META_AI_UI_TEXT_MARKERS = listOf(
        "ask meta ai",
        "frag meta ai",
        "meta ai",
        "imagine with meta ai",
        "chat with meta ai",
        "ai studio"
    )

    /**
     * Matched against the whole lowercased URL, including host, path and query, so a marker
     * anywhere in a query parameter also blocks the request.
     */
    private val META_AI_URL_MARKERS = listOf(
        "meta_ai",
        "genai",
        "ai_studio",
        "odin_model",
        "dcp_model",
        "igsignals_casper",
        "odml_swipe"
    )

    /**
     * The installers are independent. Each one registers its own hooks and checks its own toggle,
     * so their order does not change what gets blocked.
     */
    fun install(context: HookContext) {
        installOdinAndModelDiskHooks(context)
        installOdinClassHooks(context)
        installMetaAiUiHooks(context)
        installMetaAiNetworkHooks(context)
        installFbnsPushHooks(context)
    }

    // ---------------------------------------------------------------
    // ODIN/ML model downloads — storage + file outputs
    // ---------------------------------------------------------------
    private fun installOdinAndModelDiskHooks(context: HookContext) {
        // FileOutputStream(File) / (String) covers most path-based writes.
        for (ctor in FileOutputStream::class.java.declaredConstructors) {
            // Every declared constructor is hooked, including ones whose first argument is neither
            // File nor String; those fall through to the original.
            context.hookExecutable(ctor) { chain ->
                if (!context.isEnabled("ig_block_odin_ml")) return@hookExecutable chain.proceed()
                // getOrNull keeps a constructor called with no arguments from failing here; it
                // proceeds normally.
                val arg0 = chain.args.getOrNull(0)
                val path = when (arg0) {
                    is File -> arg0.path
                    is String -> arg0
                    else -> null
                } ?: return@hookExecutable chain.proceed()
                // For example, new FileOutputStream(File(".../app_odin_models_data/m.bin")) throws
                // here. FileNotFoundException is what the real constructor throws when a file
                // cannot be opened, so callers' existing catch blocks handle it.
                if (isOdinModelPath(path)) {
                    context.logVerbose("Blocked ODIN/ML FileOutputStream: $path")
                    // Fail the write as if the file could not be opened.
                    throw FileNotFoundException(
                        "Blocked by FuckAiX ODIN-ML shield: $path"
                    )
                }
                chain.proceed()
            }
        }

        // Returning false matches what mkdirs returns when the directories could not be created,
        // so a model directory is simply never made.
        context.hookMethod("java.io.File", "mkdirs", arrayOf()) { chain ->
            if (!context.isEnabled("ig_block_odin_ml")) return@hookMethod chain.proceed()
            val target = chain.getThisObject() as? File ?: return@hookMethod chain.proceed()
            if (isOdinModelPath(target.path)) {
                context.logVerbose("Blocked ODIN/ML mkdirs: ${target.path}")
                return@hookMethod false
            }
            chain.proceed()
        }

        // Block only ODIN/DCP companion native libs from being linked into the
        // process; all other .so loads proceed.
        context.hookAllMethods("java.lang.Runtime", "loadLibrary0") { chain ->
            if (!context.isEnabled("ig_block_odin_ml")) return@hookAllMethods chain.proceed()

            // The first String argument is taken as the library name, whatever overload of
            // loadLibrary0 is hit.
            val libName = chain.args.firstOrNull { it is String } as? String
                ?: return@hookAllMethods chain.proceed()
            // Lowercasing lets "libExecuTorch" match the "executorch" marker.
            val candidate = libName.lowercase()
            if (ODIN_NATIVE_LIBS.any { candidate.contains(it) }) {
                // Returning without calling the original skips the library load.
                context.logInfo("Blocked native ODIN/ML library load: $candidate")
                // loadLibrary0 returns nothing, so null is the only result callers can see.
                return@hookAllMethods null
            }
            chain.proceed()
        }
    }

    /**
     * Hook Instagram's ODIN/ML model-loading classes by name.
     */
    private fun installOdinClassHooks(context: HookContext) {
        // Sums the counts returned by hookAllMethods for both method names across all four
        // classes, and is used only for the summary log.
        var hooked = 0
        for (cls in listOf(
            "com.facebook.models.IgModelLoader",
            "com.facebook.models.ModelLoader",
            "com.facebook.dcp.model.DcpData",
            "com.instagram.odml.p13n.room.UseCase"
        )) {
            hooked += context.hookAllMethods(cls, "load") { chain ->
                if (!context.isEnabled("ig_block_odin_ml")) return@hookAllMethods chain.proceed()
                context.logVerbose("Short-circuited $cls#load")
                // The null replaces whatever load would have returned, so callers receive no model
                // object.
                null
            }
            hooked += context.hookAllMethods(cls, "loadModel") { chain ->
                if (!context.isEnabled("ig_block_odin_ml")) return@hookAllMethods chain.proceed()
                context.logVerbose("Short-circuited $cls#loadModel")
                null
            }
        }
        if (hooked > 0) {
            context.logInfo("Hooked $hooked Instagram ODIN/ModelLoader method(s)")
        }
    }

    // ---------------------------------------------------------------
    // Meta AI — Activities, view text/visibility
    // ---------------------------------------------------------------
    private fun installMetaAiUiHooks(context: HookContext) {
        // Block Meta AI Activity launches before they render.
        context.hookMethod(
            "android.app.Activity", "startActivityForResult",
            arrayOf(Intent::class.java, Int::class.javaPrimitiveType!!, Bundle::class.java)
        ) { chain ->
            if (!context.isEnabled("ig_block_meta_ai_ui")) return@hookMethod chain.proceed()
            // Without an Intent argument there is nothing to match, so the launch goes ahead.
            val intent = chain.args.getOrNull(0) as? Intent ?: return@hookMethod chain.proceed()
            if (isMetaAiIntent(intent)) {
                // The log names the explicit component class when there is one, otherwise the
                // intent's data URI.
                val target = intent.component?.className ?: intent.dataString
                context.logInfo("Blocked Meta AI Activity launch: $target")
                return@hookMethod null
            }
            chain.proceed()
        }

        // Hide views whose content description marks them as Meta AI.
        context.hookMethod(
            "android.view.View", "setContentDescription",
            arrayOf(CharSequence::class.java)
        ) { chain ->
            val result = chain.proceed()
            // The original runs first so the description is still stored; only afterwards is the
            // view hidden. For example, "Ask Meta AI" lowercases to "ask meta ai", which matches.
            if (!context.isEnabled("ig_block_meta_ai_ui")) return@hookMethod result
            val desc = (chain.args.getOrNull(0) as? CharSequence)?.toString()?.lowercase()
                ?: return@hookMethod result
            if (isMetaAiUiText(desc)) {
                (chain.getThisObject() as? View)?.let { view ->
                    if (view.visibility != View.GONE) {
                        view.visibility = View.GONE
                        context.logVerbose("Hid Meta AI view (desc=$desc)")
                    }
                }
            }
            result
        }

        // Replace "Ask Meta AI" / "Frag Meta AI" placeholder text in search.
        context.hookMethod(
            "android.widget.TextView", "setHint",
            arrayOf(CharSequence::class.java)
        ) { chain ->
            if (!context.isEnabled("ig_block_meta_ai_ui")) return@hookMethod chain.proceed()
            val hint = (chain.args.getOrNull(0) as? CharSequence)?.toString()?.lowercase()
                ?: return@hookMethod chain.proceed()
            // The match is on a lowercased copy; the replacement "Search" is passed to the
            // original in place of the whole hint.
            if (isMetaAiUiText(hint)) {
                context.logVerbose("Replaced Meta AI search hint: $hint")
                return@hookMethod chain.proceed(arrayOf("Search"))
            }
            chain.proceed()
        }
    }

    // ---------------------------------------------------------------
    // Meta AI network — OkHttp requests + java.net traffic
    // ---------------------------------------------------------------
    private fun installMetaAiNetworkHooks(context: HookContext) {
        // Intercept any URL the app opens before transport (HttpURLConnection).
        // Matching connections fail with an IOException.
        context.hookMethod(URL::class.java.name, "openConnection", emptyArray()) { chain ->
            if (!context.isEnabled("ig_block_meta_ai_network")) return@hookMethod chain.proceed()
            // A null or non-URL receiver proceeds untouched.
            val url = chain.getThisObject() as? URL ?: return@hookMethod chain.proceed()
            val urlStr = url.toString().lowercase()

            if (META_AI_URL_MARKERS.any { urlStr.contains(it) }) {
                context.logVerbose("Blocked Meta AI URL connection: $urlStr")
                // openConnection declares IOException, so callers treat the block like an ordinary
                // connection failure.
                throw IOException("Blocked by FuckAiX Meta AI network shield")
            }

            chain.proceed()
        }

        // OkHttp: rewrite blocked Meta AI URLs to a no-op loopback URL.
        context.hookMethod(
            "okhttp3.Request\$Builder",
            "url",
            arrayOf(String::class.java)
        ) { chain ->
            if (!context.isEnabled("ig_block_meta_ai_network")) return@hookMethod chain.proceed()
            // Only the String overload of url is hooked, and only the lowercased copy is matched;
            // a non-matching URL proceeds with its original casing.
            val urlStr = (chain.args.getOrNull(0) as? String)?.lowercase()
                ?: return@hookMethod chain.proceed()
            if (META_AI_URL_MARKERS.any { urlStr.contains(it) }) {
                context.logVerbose("Blocked Meta AI OkHttp request: $urlStr")
                // The builder receives the loopback URL instead, so the eventual request targets
                // the local host rather than the Meta AI endpoint.
                return@hookMethod chain.proceed(arrayOf("https://127.0.0.1/blocked-by-fuckaix"))
            }
            chain.proceed()
        }
    }

    // ---------------------------------------------------------------
    // Push infra (FBNS) — block InappFbnsService from starting
    // ---------------------------------------------------------------
    private fun installFbnsPushHooks(context: HookContext) {
        // All onStartCommand overloads are hooked; when the toggle is on, the original is never
        // called.
        context.hookAllMethods(
            "com.facebook.rti.pushv2.inapp.InappFbnsService", "onStartCommand"
        ) { chain ->
            if (!context.isEnabled("ig_block_fbns_push")) return@hookAllMethods chain.proceed()
            // The returned value stands in for the original's result, so the service's start work
            // does not run.
            context.logInfo("Blocked InappFbnsService start")
            // START_NOT_STICKY: the service is not recreated when killed.
            Service.START_NOT_STICKY
        }
    }

    /**
     * Case-insensitive because the path is lowercased and every marker is already lowercase.
     */
    private fun isOdinModelPath(path: String): Boolean {
        val lower = path.lowercase()
        return ODIN_PATH_MARKERS.any { lower.contains(it) }
    }

    private fun isMetaAiIntent(intent: Intent): Boolean {
        // Null component, data or action becomes an empty string, so a missing field never matches
        // a marker.
        val cls = intent.component?.className?.lowercase().orEmpty()
        val data = intent.dataString?.lowercase().orEmpty()
        val action = intent.action?.lowercase().orEmpty()
        // An intent is flagged if any marker appears in any of the three fields. For example, an
        // action containing "genai" blocks the launch even with no component.
        return META_AI_INTENT_MARKERS.any { marker ->
            cls.contains(marker) || data.contains(marker) || action.contains(marker)
        }
    }

    /**
     * Callers lowercase the text first; with lowercase markers this makes matching
     * case-insensitive. Any text containing "meta ai" matches, so the longer phrases add no extra
     * cases beyond "ai studio".
     */
    private fun isMetaAiUiText(text: String): Boolean {
        return META_AI_UI_TEXT_MARKERS.any { text.contains(it) }
    }
}
