// Stands in for Google Play services' connection result.
package connection

class ConnectionResult(val statusCode: Int)
