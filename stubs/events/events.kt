// Stands in for the measurement service's task that hands a logged event to the host.
package events

import android.os.Bundle
import app.measurement.DelegateHolder
import measurement.MeasurementHost

class LogEventTask(private val holder: DelegateHolder, private val appId: String?, private val name: String?, private val params: Bundle?) : Runnable {
    override fun run() {
        (holder.target as MeasurementHost).events.add(Triple(appId, name, params))
    }
}
