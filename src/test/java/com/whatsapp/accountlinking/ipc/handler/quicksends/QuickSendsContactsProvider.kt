// Stand-in of the WhatsApp app's quick-sends contacts provider; it records each body that runs.
package com.whatsapp.accountlinking.ipc.handler.quicksends

class QuickSendsContactsProvider {
    val ran = mutableListOf<String>()

    fun query(selection: String?): Any? = "rows".also { ran += "query" }

    fun update(selection: String?): Int = 1.also { ran += "update" }
}
