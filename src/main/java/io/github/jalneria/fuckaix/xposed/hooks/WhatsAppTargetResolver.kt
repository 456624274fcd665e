/*
 * Maps each role marker to a WhatsApp class name and bundles those names, plus the void method
 * names of two roles, into WhatsAppResolvedTargets. resolve first tries a properties cache keyed
 * by the APK's path and last-modified time. On a miss it reads the class descriptors of each root
 * dex entry, picks the roles with findRoles and writes them back to the cache. A failed cache
 * write is only logged, so the roles are still returned. The void-method sets come from loading
 * the found classes through the HookContext, so they are rebuilt on every call, whether or not the
 * cache matched.
 */
package io.github.jalneria.fuckaix.xposed.hooks

import android.content.pm.ApplicationInfo
import io.github.jalneria.fuckaix.xposed.HookContext
import java.io.File
import java.lang.reflect.Modifier
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Properties
import java.util.zip.ZipFile

/**
 * Finds the WhatsApp classes that the target-dependent layers hook. The class names come from the
 * class definitions of every classes*.dex in the installed APK; each role takes the first
 * top-level class whose simple name carries its marker. The roles found are cached in the app's
 * data directory under the APK's path and last-modified time, so the dex files are read again
 * only after the APK changes.
 */
object WhatsAppTargetResolver {

    /**
     * The file sits in the app's data directory, and a key mismatch makes readCache ignore
     * everything in it.
     */
    private const val CACHE_FILE_NAME = "fuckaix_wa_targets.properties"
    /**
     * Property that holds the path@mtime key; the marker names serve as the other property keys.
     */
    private const val CACHE_KEY = "apk"

    /**
     * Each marker is matched as a substring of a class's simple name, so WaAbProps fills the
     * AbProps role; the markers are also the cache's property keys.
     */
    private val ROLE_MARKERS = listOf(
        "AbProps", "MetaAiMasterGating", "MetaAiEligibility", "AiFabGating", "AiHatchGating",
        "BotProductGating", "MetaAiThreadGating", "FalcoProxyLogger", "AnalyticsContextHolder",
        "AiVoicePrewarmer", "WaffleDailyLogger"
    )

    /**
     * matches needs the whole entry name, so classes.dex, classes2.dex and so on count only at the
     * archive root, and a nested path is skipped.
     */
    private val DEX_ENTRY = Regex("classes\\d*\\.dex")

    fun resolve(applicationInfo: ApplicationInfo, hookContext: HookContext): WhatsAppResolvedTargets {
        val started = System.nanoTime()
        val apk = File(applicationInfo.sourceDir)
        // For example, base.apk@12345; changing either the path or the modification time gives a
        // new key and forces a rescan.
        val key = "${apk.path}@${apk.lastModified()}"
        val cacheFile = File(applicationInfo.dataDir, CACHE_FILE_NAME)
        val cached = readCache(cacheFile, key)
        // On a hit the APK is not opened. On a miss the roles found are cached even if some
        // markers matched nothing, so a missing role stays missing until the APK changes.
        val roles = cached ?: findRoles(readClassNames(apk)).also { writeCache(cacheFile, key, it, hookContext) }

        // A null role, or a class the app's loader cannot find, gives an empty set rather than an
        // error.
        val falcoProxyMethods = concreteVoidMethodNames(hookContext, roles["FalcoProxyLogger"])
        val analyticsContextMethods = concreteVoidMethodNames(hookContext, roles["AnalyticsContextHolder"])
        val targets = WhatsAppResolvedTargets(
            fromCache = cached != null,
            resolveTimeMs = (System.nanoTime() - started) / 1_000_000,
            abPropsClass = roles["AbProps"],
            metaAiMasterGatingClass = roles["MetaAiMasterGating"],
            metaAiEligibilityClass = roles["MetaAiEligibility"],
            aiFabGatingClass = roles["AiFabGating"],
            aiHatchGatingClass = roles["AiHatchGating"],
            botProductGatingClass = roles["BotProductGating"],
            metaAiThreadGatingClass = roles["MetaAiThreadGating"],
            falcoProxyLoggerClass = roles["FalcoProxyLogger"],
            falcoProxyMethods = falcoProxyMethods,
            analyticsContextClass = roles["AnalyticsContextHolder"],
            analyticsContextMethods = analyticsContextMethods,
            aiVoicePrewarmerClass = roles["AiVoicePrewarmer"],
            waffleDailyLoggerClass = roles["WaffleDailyLogger"],
        )
        // roles.size is at most ROLE_MARKERS.size; for example, 9/11 when two markers match no
        // class.
        hookContext.logInfo(
            "WhatsAppTargetResolver: ${roles.size}/${ROLE_MARKERS.size} role(s) resolved in " +
                "${targets.resolveTimeMs} ms (fromCache=${targets.fromCache})"
        )
        return targets
    }

    /**
     * The first match wins, so the result depends on the order of the zip entries and of the class
     * definitions within each dex.
     */
    private fun findRoles(classNames: List<String>): Map<String, String> {
        val roles = HashMap<String, String>()
        for (name in classNames) {
            // com.whatsapp.fake.WaAbProps gives WaAbProps; a name without a dot stays whole.
            val simpleName = name.substringAfterLast('.')
            // Names containing a dollar sign, such as Foo$1 or Outer$Inner, are skipped, so a role
            // always names a top-level class.
            if ('$' in simpleName) continue
            for (marker in ROLE_MARKERS) {
                // A class whose simple name holds several markers fills each of those roles that
                // is still empty.
                if (marker !in roles && simpleName.contains(marker)) roles[marker] = name
            }
        }
        return roles
    }

    /**
     * Keeps non-abstract methods returning void, in declaration order, and overloads collapse into
     * a single name.
     */
    private fun concreteVoidMethodNames(hookContext: HookContext, className: String?): Set<String> {
        val cls = className?.let { hookContext.findClassOrNull(it) } ?: return emptySet()
        return cls.declaredMethods
            .filter { !Modifier.isAbstract(it.modifiers) && it.returnType == Void.TYPE }
            .mapTo(LinkedHashSet()) { it.name }
    }

    /**
     * Each dex entry is read fully into memory; a non-dex or truncated entry throws from
     * dexClassNames, and resolve does not catch it.
     */
    private fun readClassNames(apk: File): List<String> =
        ZipFile(apk).use { zip ->
            zip.entries().asSequence()
                .filter { DEX_ENTRY.matches(it.name) }
                .flatMap { entry -> dexClassNames(zip.getInputStream(entry).use { it.readBytes() }) }
                .toList()
        }

    /**
     * Each class_def_item starts with the type id of the class; the type id holds the string id of
     * its descriptor, and the string data is a ULEB128 length followed by MUTF-8 bytes ending in 0.
     */
    private fun dexClassNames(dex: ByteArray): List<String> {
        // 0x70 is the fixed dex header size. Only the four magic bytes are checked, not the
        // version digits after them.
        require(dex.size >= 0x70 && String(dex, 0, 4, Charsets.US_ASCII) == "dex\n") { "Not a dex file" }
        // Dex fields are little-endian, and the absolute getInt reads leave the buffer position
        // untouched.
        val header = ByteBuffer.wrap(dex).order(ByteOrder.LITTLE_ENDIAN)
        val stringIdsOff = header.getInt(0x3C)
        val typeIdsOff = header.getInt(0x44)
        val classDefsSize = header.getInt(0x60)
        val classDefsOff = header.getInt(0x64)
        // For each class, the type index at its class_def is looked up in type_ids (4 bytes each)
        // to get a string index, and that index is looked up in string_ids (4 bytes each) to get
        // the offset of the string data.
        return (0 until classDefsSize).map { index ->
            val typeIdx = header.getInt(classDefsOff + index * 32)
            val stringIdx = header.getInt(typeIdsOff + typeIdx * 4)
            var offset = header.getInt(stringIdsOff + stringIdx * 4)
            // Skips the ULEB128 length, whose bytes carry the high bit until the last one; the
            // length itself is unused because the terminating zero is searched for instead.
            while (dex[offset].toInt() and 0x80 != 0) offset++
            offset++
            var end = offset
            // MUTF-8 encodes the NUL character in two nonzero bytes, so the first zero byte ends
            // the string.
            while (dex[end].toInt() != 0) end++
            // "Lcom/whatsapp/Foo;" -> "com.whatsapp.Foo"
            String(dex, offset, end - offset, Charsets.UTF_8).removePrefix("L").removeSuffix(";").replace('/', '.')
        }
    }

    /**
     * Returns null when the file is absent or its key differs. Markers missing from the file are
     * left out of the map, and read or parse errors are not caught here.
     */
    private fun readCache(cacheFile: File, key: String): Map<String, String>? {
        if (!cacheFile.isFile) return null
        val properties = Properties()
        cacheFile.inputStream().use { properties.load(it) }
        if (properties.getProperty(CACHE_KEY) != key) return null
        return ROLE_MARKERS.mapNotNull { marker -> properties.getProperty(marker)?.let { marker to it } }.toMap()
    }

    private fun writeCache(cacheFile: File, key: String, roles: Map<String, String>, hookContext: HookContext) {
        val properties = Properties()
        properties.setProperty(CACHE_KEY, key)
        roles.forEach { (marker, name) -> properties.setProperty(marker, name) }
        try {
            // The whole file is overwritten each time; Properties.store writes a timestamp comment
            // line even when the comment is null.
            cacheFile.outputStream().use { properties.store(it, null) }
        } catch (e: Exception) {
            // Failures such as an unwritable data directory are logged and ignored, so the next
            // load scans the APK again.
            hookContext.logError("WhatsAppTargetResolver: cannot write ${cacheFile.path}", e)
        }
    }
}
