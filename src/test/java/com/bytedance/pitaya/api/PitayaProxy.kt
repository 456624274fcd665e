// Stand-in of the TikTok app's Pitaya engine entry.
package com.bytedance.pitaya.api

class PitayaProxy {
    var calls = 0

    fun isReady(): Boolean = true

    fun init(): Boolean {
        calls++
        return true
    }

    fun runTask(name: String): String {
        calls++
        return "ran $name"
    }

    fun queryPackage(name: String): Short {
        calls++
        return 1
    }
}
