// Stands in for the Flutter engine's method call: the name of the method that the app's Dart side calls.
package channel

class MethodCall(@JvmField val method: String?)
