package jetbrains.jetpass.oauth.interactive

import javax.ws.rs.core.UriBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.javaMethod

/**
 * Appends the @Path of a subresource locator's getter.
 */
fun UriBuilder.path(kClass: KClass<*>, property: KProperty<*>): UriBuilder = path(property.javaGetter)

fun UriBuilder.path(kMethod: KFunction<*>): UriBuilder = path(kMethod.javaMethod)

fun UriBuilder.path(kClass: KClass<*>, kMethod: KFunction<*>): UriBuilder = path(kClass.java, kMethod.name)
