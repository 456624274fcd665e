// Stand-in of a WhatsApp Meta AI screen.
package com.whatsapp.metaai

import android.app.Activity

class MetaAiHomeActivity : Activity()
