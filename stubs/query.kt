// Stand-in for the store's query helpers: filter, sort and iterate what XdAuthModule.all() returns.
package kotlinx.dnq.query

import kotlin.reflect.KProperty1

class XdQuery<T>(val entities: List<T>)

fun <T> XdQuery<T>.query(filter: (T) -> Boolean) = XdQuery(entities.filter(filter))

infix fun <T, V> KProperty1<T, V>.ne(value: V): (T) -> Boolean = { get(it) != value }

fun <T, V : Comparable<V>> XdQuery<T>.sortedBy(property: KProperty1<T, V>) = XdQuery(entities.sortedBy(property))

fun <T> XdQuery<T>.asSequence() = entities.asSequence()
