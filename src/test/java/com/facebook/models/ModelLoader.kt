// Stand-in of the Instagram app's model loader.
package com.facebook.models

class ModelLoader {
    fun load(name: String): Any? = "model:$name"
}
