// Stands in for the app's measurement event listener, which the caller hands in.
package listeners

interface EventListener
