// Stands in for the injection library's Provider, which javax.inject serves, and a provider of one instance.
package inject

typealias Provider = javax.inject.Provider<Any?>

class InstanceProvider(private val instance: Any?) : Provider {
    override fun get(): Any? = instance
}
