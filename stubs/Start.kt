// Stand-in for the host's start: loads the data file, builds the Spring context and serves the module on Jetty, with the outside services' stand-ins.
package jetbrains.jetpass.host

import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.oauth.interactive.LegacyCasGithubResource
import jetbrains.jetpass.oauth.interactive.LegacyCasGoogleResource
import jetbrains.jetpass.oauth.interactive.OAuth2ProxyResource
import jetbrains.jetpass.oauth.interactive.Oauth2InteractiveResource
import jetbrains.jetpass.oauth.interactive.SpringBeansConfiguration
import jetbrains.jetpass.oauth2.server.ApproveAction
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.servlet.ServletContainer
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class HostBeans {
    @Bean open fun daoContainer() = JetPassDAOContainer()
    @Bean open fun urlProvider() = FrontendURLProvider()
    @Bean open fun urlDAO() = UrlDAO()
    @Bean open fun licenseCache() = HubLicenseCache()
    @Bean open fun approveActionStore(): OneTimeStore<ApproveAction> = OneTimeStore()
    @Bean open fun mainApp() = JetPassMainApp()
}

/** reCAPTCHA and the external sign-in providers, stood in for on this machine. */
@Path("/stub")
class OutsideServices {
    companion object {
        private val usedTokens = ConcurrentHashMap.newKeySet<String>()
    }

    /** Checks the secret against the configured key and accepts each response token once. */
    @GET
    @Path("/recaptcha/siteverify")
    @Produces("application/json")
    fun siteVerify(@QueryParam("secret") secret: String?, @QueryParam("response") response: String?): Map<String, Any> {
        // Any non-empty response token that has not been seen before passes here. The real
        // reCAPTCHA service also rejects a token that was not issued for the site key, and answers
        // invalid-input-response.
        val error = when {
            secret.isNullOrEmpty() || secret != XdInternalSettings.getInstance().captchaSecretKey -> "invalid-input-secret"
            response.isNullOrEmpty() -> "missing-input-response"
            // Here, timeout-or-duplicate comes only from a token being sent a second time. The
            // real service also gives it once a token is more than two minutes old.
            !usedTokens.add(response) -> "timeout-or-duplicate"
            else -> null
        }
        // The reply has only success and error-codes. It omits the challenge_ts and hostname
        // fields that the real service adds to a successful reply.
        return mapOf("success" to (error == null), "error-codes" to listOfNotNull(error))
    }

    /** The provider signs in the external account named by login and lands back with the state. */
    @GET
    @Path("/provider/authorize")
    fun authorize(@QueryParam("redirect_uri") redirectUri: String, @QueryParam("state") state: String, @QueryParam("login") login: String?): Response =
        Response.seeOther(UriBuilder.fromUri(redirectUri).queryParam("state", state).queryParam("login", login.orEmpty()).build()).build()
}

/** Settings (system properties): port, data, httpsPort, keyStore, keyStorePassword, trustStore, trustStorePassword. */
fun startHost(port: Int, data: File): Server {
    HostData.load(data)
    val context = AnnotationConfigApplicationContext(SpringBeansConfiguration::class.java, HostBeans::class.java)
    SpringUtils.context = context
    val config = ResourceConfig(Oauth2InteractiveResource::class.java, OAuth2ProxyResource::class.java,
        LegacyCasGithubResource::class.java, LegacyCasGoogleResource::class.java, OutsideServices::class.java)
    val server = Server()
    server.addConnector(ServerConnector(server).apply { host = "localhost"; this.port = port })
    System.getProperty("keyStore")?.let { keyStore ->
        val ssl = SslContextFactory.Server().apply {
            keyStorePath = keyStore
            setKeyStorePassword(System.getProperty("keyStorePassword"))
            setTrustStorePath(System.getProperty("trustStore"))
            setTrustStorePassword(System.getProperty("trustStorePassword"))
            wantClientAuth = true
        }
        val https = HttpConfiguration().apply { addCustomizer(SecureRequestCustomizer()) }
        server.addConnector(ServerConnector(server, SslConnectionFactory(ssl, "http/1.1"), HttpConnectionFactory(https))
            .apply { host = "localhost"; this.port = Integer.getInteger("httpsPort", 8443) })
    }
    server.handler = ServletContextHandler().apply { addServlet(ServletHolder(ServletContainer(config)), "/*") }
    server.start()
    val base = "http://localhost:${(server.connectors[0] as ServerConnector).localPort}"
    context.getBean(UrlDAO::class.java).serverUri = URI.create(base)
    if (System.getProperty("recaptcha.verifyUrl") == null) System.setProperty("recaptcha.verifyUrl", "$base/stub/recaptcha/siteverify")
    return server
}

fun main() {
    startHost(Integer.getInteger("port", 8080), File(System.getProperty("data", "stubs/example-data.json"))).join()
}
