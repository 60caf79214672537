// Stand-in for the host's URL services: the front end's pages under its base URL setting, and this server's restore link.
package jetbrains.jetpass.service.api

import java.net.URI
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings

class FrontendURLProvider {
    val absoluteFrontEndURL: URI get() = URI.create(XdInternalSettings.getInstance().frontEndUrl)
    val loginUrl get() = page("login")
    val errorUrl get() = page("error")
    val registerUrl get() = page("register")

    fun getRestoreCodeUrl(code: String) = page("restore/$code")
    fun getTotpUrl(session: String) = UriBuilder.fromUri(page("totp")).queryParam("session", session).build()
    fun getWebauthnUrl(session: String) = UriBuilder.fromUri(page("webauthn")).queryParam("session", session).build()
    fun getRequestEmailVerificationURL() = page("verify-email")

    private fun page(path: String) = URI.create("$absoluteFrontEndURL/$path")
}

class UrlDAO {
    /** This server's own base URL, set by the start. */
    lateinit var serverUri: URI

    fun getPasswordRestoreUri(code: String): URI = UriBuilder.fromUri(serverUri).path("oauth2/interactive/restore/{code}").build(code)
}

class JetPassMainApp
