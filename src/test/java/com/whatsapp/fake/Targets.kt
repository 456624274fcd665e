// Stand-ins of the WhatsApp app's classes that the target resolver finds by name.
package com.whatsapp.fake

class WaAbProps {
    fun getBoolean(id: Int): Boolean = true

    fun read(a: Any?, b: Any?, c: Any?, d: Any?, e: Any?, f: Any?, id: Int, fallback: Boolean): Any? = "real"
}

class MetaAiMasterGating {
    fun isEnabled(): Boolean = true
}

class AiHatchGating {
    fun canHatch(): Boolean = true
}

class FalcoProxyLogger {
    val events = ArrayList<String>()

    fun logEvent(name: String) {
        events += name
    }

    fun size(): Int = events.size
}

class AnalyticsContextHolder {
    fun setSurface(surface: String) {}
}
