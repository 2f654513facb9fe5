// Stands in for the Flutter engine's render surface and the view that hosts it.
package renderview

import android.view.View
import io.flutter.embedding.engine.renderer.i_2

interface RenderSurface {
    fun attachToRenderer(b: i_2?)

    fun detachFromRenderer()

    fun startListening()
}

class SurfaceHost(val view: View, val displayListener: Any) {
    var renderer: i_2? = null
}
