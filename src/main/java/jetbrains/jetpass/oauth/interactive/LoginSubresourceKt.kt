package jetbrains.jetpass.oauth.interactive

import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.oauth2.server.copyParams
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

/**
 * Sets each entry as a query parameter, replacing any parameter of the same name.
 */
fun UriBuilder.queryMatrixParam(params: Map<String, String>): UriBuilder = copyParams(params)
