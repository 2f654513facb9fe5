// Stands in for the Flutter engine's renderer (not rebuilt): it keeps its display listeners.
package io.flutter.embedding.engine.renderer

class FlutterRenderer {
    val displayListeners = mutableSetOf<Any?>()

    fun addIsDisplayingFlutterUiListener(listener: Any?) {
        displayListeners.add(listener)
    }

    fun removeIsDisplayingFlutterUiListener(listener: Any?) {
        displayListeners.remove(listener)
    }
}
