// Stands in for the collection library's ArrayMap: Android's own ArrayMap is that map.
package collection

typealias ArrayMap<K, V> = android.util.ArrayMap<K, V>
