// Stand-in of the WhatsApp app's accounts-center service.
package com.whatsapp.accountlinking.ipc.service

import android.content.Intent

class WaAccountsCenterService {
    fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = 1
}
