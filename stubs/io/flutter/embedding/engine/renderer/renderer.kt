// Stands in for the Flutter engine's renderer (not rebuilt): it keeps its display listeners.
package io.flutter.embedding.engine.renderer

class i_2 {
    val displayListeners = mutableSetOf<Any?>()

    fun a(listener: Any?) {
        displayListeners.add(listener)
    }

    fun g(listener: Any?) {
        displayListeners.remove(listener)
    }
}
