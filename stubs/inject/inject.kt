// Stands in for the injection library's provider of one instance.
package inject

import javax.inject.Provider

class InstanceProvider(private val instance: Any?) : Provider<Any?> {
    override fun get(): Any? = instance
}
