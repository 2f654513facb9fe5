// Stands in for the Flutter engine's render surface and the view that hosts it.
package renderview

import android.view.View
import io.flutter.embedding.engine.renderer.FlutterRenderer

interface RenderSurface {
    fun attachToRenderer(newRenderer: FlutterRenderer?)

    fun detachFromRenderer()

    fun startListening()
}

class SurfaceHost(val view: View, val displayListener: Any) {
    var renderer: FlutterRenderer? = null
}
