// Stands in for the SQLite plugin's operation callback, answered with an error or a result.
package callbacks

import java.io.Serializable

interface OperationCallback {
    fun error(s: String?, map: HashMap<*, *>?)

    fun success(serializable: Serializable?)
}
