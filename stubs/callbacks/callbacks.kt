// Stands in for the SQLite plugin's operation callback, answered with an error or a result.
package callbacks

import java.io.Serializable

interface OperationCallback {
    fun error(message: String?, details: HashMap<*, *>?)

    fun success(serializable: Serializable?)
}
