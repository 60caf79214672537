// Stand-in for the host's authentication API: auth URLs, federated state and handler, credentials.
package jetbrains.jetpass.auth.module.dnq.authentication

import java.net.URI
import java.security.cert.X509Certificate
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdFederatedAuthModule

interface AuthUrl {
    val oAuth2AuthEndpoint: String
    val guestLoginURL: String
    val passwordLoginURL: String
    val totpURL: String
    val webauthnURL: String
    val approvalURL: String
    val registerURL: String
    val emailVerificationURL: String
    val passwordRestoreURL: String
    val passwordRestoreCodeURL: String
    val inviteURL: String
    val certificateLoginURL: String
    fun withParameters(params: Map<String, String>): AuthUrl
    fun getFederatedStartURL(moduleId: String): String
    fun getFederatedReturnURL(moduleId: String): String
}

class State(val authParameters: Map<String, String>, val isRememberMe: Boolean, val landingUri: URI, val isProxied: Boolean) {
    /** A proxied flow ends at its own redirect_uri. */
    fun getProxyURI(): URI? = if (isProxied) authParameters["redirect_uri"]?.let { URI.create(it) } else null
}

/** Sends the user to the module's provider and reads the state id back from the landing request. */
class FederatedAuthenticationHandler<T : XdFederatedAuthModule>(val module: T) {
    fun getReturnUri(authUrl: AuthUrl): URI = URI.create(authUrl.getFederatedReturnURL(module.id))

    fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response = Response.seeOther(
        UriBuilder.fromUri(module.authorizeUrl).queryParam("state", stateId).queryParam("redirect_uri", state.landingUri).build()
    ).build()

    fun restoreState(request: HttpServletRequest, authUrl: AuthUrl, lookup: String.() -> State?): State? =
        request.getParameter("state")?.lookup()
}

class UsernamePasswordCredentials(val username: String, val password: String, val loginContext: LoginContext, val reCaptchaVerified: Boolean) : Credentials

class ServletRequestCredentials(val moduleEntity: XdAuthModule, val request: HttpServletRequest, val state: State, val authUrl: AuthUrl) : Credentials

class CertificateCredentials(val certificates: Array<X509Certificate>) : Credentials
