/*
 * Registers one AuthStateStore as a Spring bean in the application context.
 */
package jetbrains.jetpass.oauth.interactive

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class SpringBeansConfiguration {
    @Bean
    open fun authStateStore() = AuthStateStore()
}
