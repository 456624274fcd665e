/*
 * Builds a small apk whose classes.dex names only classes, plus an ApplicationInfo pointing at it,
 * so tests can choose which class names the app appears to hold.
 */
package io.github.jalneria.fuckaix.xposed.hooks

import android.content.pm.ApplicationInfo
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

val WHATSAPP_CLASSES = arrayOf(
    "com.whatsapp.fake.WaAbProps", "com.whatsapp.fake.MetaAiMasterGating", "com.whatsapp.fake.AiHatchGating",
    "com.whatsapp.fake.FalcoProxyLogger", "com.whatsapp.fake.AnalyticsContextHolder",
)

/** A dex holding only what class names need: header, string ids, type ids, class defs, string data. */
fun dex(classNames: Array<out String>): ByteArray {
    val descriptors = classNames.map { "L" + it.replace('.', '/') + ";" }
    val count = descriptors.size
    // The dex header is 0x70 bytes; with five classes the string ids start at 0x70, the type ids
    // at 0x84, the class defs at 0x98 and the string data at 0x138.
    val stringIds = 0x70
    val typeIds = stringIds + 4 * count
    val classDefs = typeIds + 4 * count
    var data = classDefs + 32 * count
    // Each string takes a length byte, its characters and a zero byte, hence 2 extra bytes; one
    // length byte holds the ULEB128 size only for names under 128 characters.
    val dex = ByteBuffer.allocate(data + descriptors.sumOf { it.length + 2 }).order(ByteOrder.LITTLE_ENDIAN)
    dex.put("dex\n035\u0000".toByteArray())
    dex.putInt(0x38, count).putInt(0x3C, stringIds).putInt(0x40, count).putInt(0x44, typeIds)
    dex.putInt(0x60, count).putInt(0x64, classDefs)
    descriptors.forEachIndexed { index, descriptor ->
        dex.putInt(stringIds + 4 * index, data).putInt(typeIds + 4 * index, index).putInt(classDefs + 32 * index, index)
        dex.position(data)
        dex.put(descriptor.length.toByte()).put(descriptor.toByteArray()).put(0)
        data = dex.position()
    }
    return dex.array()
}

/** Writes base.apk with one classes.dex into dir and describes the app as installed there. */
fun whatsAppInfo(dir: File, vararg classNames: String = WHATSAPP_CLASSES): ApplicationInfo {
    val apk = File(dir, "base.apk")
    ZipOutputStream(apk.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry("classes.dex"))
        zip.write(dex(classNames))
    }
    return ApplicationInfo().apply {
        sourceDir = apk.path
        dataDir = dir.path
    }
}
