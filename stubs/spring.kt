// Stand-in for the host's Spring helpers: delegates that look a bean up by its full generic type when first read.
package jetbrains.jetpass.spring

import org.springframework.context.ApplicationContext
import org.springframework.core.ParameterizedTypeReference
import org.springframework.core.ResolvableType

object SpringUtils {
    lateinit var context: ApplicationContext

    inline fun <reified T : Any> bean(): Lazy<T> {
        val type = ResolvableType.forType(object : ParameterizedTypeReference<T>() {})
        return lazy { context.getBeanProvider<T>(type).getObject() }
    }
}

inline fun <reified T : Any> bean(): Lazy<T> = SpringUtils.bean()
