// Stands in for the Google Play services client: its binding callbacks and the connection to its remote service.
package client

import connection.ConnectionResult

interface ConnectionFailedListener {
    fun onConnectionFailed(result: ConnectionResult?)
}

interface ServiceBindingCallbacks {
    fun onReportServiceBinding(result: ConnectionResult)
}

/** Keeps each request for the remote service with the scopes that it asked for. */
class ServiceClient(private val scopes: Set<String>, val connectionFailedListener: ConnectionFailedListener?) {
    val requests = mutableListOf<Pair<Any?, Set<String>>>()

    fun getScopes(): Set<String> = scopes

    fun getRemoteService(accountAccessor: Any?, scopes: Set<String>) {
        requests.add(Pair(accountAccessor, scopes))
    }
}
