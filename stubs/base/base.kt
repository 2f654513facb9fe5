// Stands in for the measurement service's component base: a part that belongs to an owner.
package base

open class ComponentBase(val owner: Any?)
