// Stand-in of the Instagram app's in-app push service.
package com.facebook.rti.pushv2.inapp

import android.content.Intent

class InappFbnsService {
    var started = false

    fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        started = true
        return 1
    }
}
