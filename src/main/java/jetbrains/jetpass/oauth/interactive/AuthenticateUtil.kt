/*
 * Turns the results of an interactive login into JAX-RS redirect responses and builds the JSON
 * that drives the login page. On success, a user gets an encoded session cookie and a 303 redirect
 * to the OAuth2 endpoint. checkSecondFactor can send the user to a WebAuthn or TOTP page first,
 * changePassword sends them to the restore-code page, and the AuthError extensions redirect back
 * to the login, register or error page. getLoginFormSettings runs inside legacyTransactional and
 * combines the requested service, the AuthUrl, the enabled auth modules and the current session.
 * Every page URL comes from the one FrontendURLProvider bean obtained through Spring.
 */
package jetbrains.jetpass.oauth.interactive

import com.intellij.hub.auth.request.AuthRequestParameter.RequestCredentials
import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.CertificateCredentials
import jetbrains.jetpass.core.lang.Try
import jetbrains.jetpass.core.lang.Try.Failure
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.server.ApproveAction
import jetbrains.jetpass.oauth2.server.AuthError
import jetbrains.jetpass.oauth2.server.CookieHandler
import jetbrains.jetpass.oauth2.server.CookieHandler.CookieData
import jetbrains.jetpass.oauth2.server.PersistentMaxAgeInfo
import jetbrains.jetpass.oauth2.server.copyParams
import jetbrains.jetpass.oauth2.server.getQueryParameters
import jetbrains.jetpass.oauth2.server.getUserSession
import jetbrains.jetpass.oauth2.server.q
import jetbrains.jetpass.oauth2.server.redirectToUri
import jetbrains.jetpass.oauth2.server.setCookieData
import jetbrains.jetpass.rest.common.certificates.extractClientCertificates
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordRestoreToken
import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import org.joda.time.DateTime
import org.joda.time.Hours

/**
 * Resolved through the SpringUtils.bean() delegate and shared by every function below that builds
 * a frontend URL.
 */
private val urlProvider: FrontendURLProvider by SpringUtils.bean()

/**
 * Forwards to the URI overload, targeting the OAuth2 authorization endpoint of the given AuthUrl.
 */
fun XdBaseUserDetails.success(authUrl: AuthUrl, rememberMe : Boolean): Response {
    return success(
        URI.create(authUrl.oAuth2AuthEndpoint),
        rememberMe
    )
}

fun XdBaseUserDetails.changePassword(
    authParameters: Map<String, String>,
    vararg messageCodes: String
): Response {
    // At least one message code is required, because first() below throws on an empty vararg; the
    // stored codes are referenced later only by the returned token.
    val messagesToken = LoginActions.daoContainer.jetPassAuthModuleDAO.putMessages(*messageCodes)
    // Map plus lets these three entries replace any same-named keys already present in
    // authParameters.
    val authParametersMap = authParameters + mapOf(
        "userId" to user.uuid,
        "message" to messageCodes.first(),
        "messages_token" to messagesToken
    )
    // The restore token expires one hour after creation; email is null when the account has no
    // email.
    val restoreToken = XdPasswordRestoreToken.createToken(
        user = user,
        details = this,
        email = this.email?.email,
        validTill = DateTime.now().plus(Hours.ONE),
        hashCode = false
    )

    return Response.seeOther(
        UriBuilder
            .fromUri(
                urlProvider.getRestoreCodeUrl(restoreToken.code)
            )
            .copyParams(authParametersMap).build()
    ).build()
}

/**
 * Returns null when neither second factor is enabled, so the caller can go on to success().
 */
fun XdBaseUserDetails.checkSecondFactor(params: Map<String, String>, rememberMe: Boolean) : Response? {
    val totpDetails = user.twoFactorAuthentication
    val webauthnDevice = user.webauthnDevice
    // WebAuthn is tested first, so a user with both factors enabled is sent to WebAuthn.
    return when {
        webauthnDevice?.enabled == true-> {
            // rememberMe travels as a query string so the login can be completed with the same
            // choice after the second factor.
            val paramsWebauthn = params + mapOf(
                "rememberMe" to rememberMe.toString()
            )
            val webauthnSession = webauthnDevice.startSession(this)
            return Response.seeOther(
                UriBuilder.fromUri(
                    urlProvider.getWebauthnUrl(webauthnSession.uuid)
                ).copyParams(paramsWebauthn).build()
            ).build()
        }
        totpDetails?.enabled == true-> {
            val paramsTotp = params + mapOf(
                    "rememberMe" to rememberMe.toString()
            )
            val totpSession = totpDetails.startSession(this)
            return Response.seeOther(
                    UriBuilder.fromUri(
                            urlProvider.getTotpUrl(totpSession.uuid)
                    ).copyParams(paramsTotp).build()
            ).build()
        }
        else -> {
            return null
        }
    }
}

fun XdBaseUserDetails.success(redirectTo: URI, rememberMe : Boolean): Response {
    // The first flag is the inverse of rememberMe; successGuest always passes true in that
    // position.
    val data = CookieData(!rememberMe, uuid, PersistentMaxAgeInfo())
    // The cookie value is a newly generated secret, encoded by the encoder CookieHandler picks for
    // this cookie data.
    return Response.seeOther(redirectTo).setCookieData(
        data,
        CookieHandler.getEncoder(data).encode(generateSecret())
    ).build()
}

fun XdGuestUser.successGuest(authUrl: AuthUrl) : Response {
    val data = CookieData(true, this.uuid, PersistentMaxAgeInfo())
    // Copying paramsMap leaves the original AuthUrl unchanged while request_credentials is forced
    // to SKIP; if withParameters yields null, the unmodified URL is used.
    val skipAuthUrl = if (authUrl is AuthUrlInfo) {
        val params = LinkedHashMap(authUrl.paramsMap)
        params["request_credentials"] = RequestCredentials.SKIP.name
        authUrl.withParameters(params) ?: authUrl
    } else authUrl

    // Guests get the fixed GUEST_SECRET rather than a generated secret.
    return Response.seeOther(
        URI.create(skipAuthUrl.oAuth2AuthEndpoint)
    ).setCookieData(
        data,
        CookieHandler.getEncoder(data).encode(CookieHandler.GUEST_SECRET)
    ).build()
}

/**
 * Both loginFailed and registerFailed go through failed, which redirects with the caller's auth
 * parameters.
 */
fun AuthError.loginFailed(authParameters : Map<String, String>) = failed(urlProvider.loginUrl, authParameters)

fun AuthError.fatal(): Response {
    // Unlike failed, this redirect drops the auth parameters and carries only the error code and
    // developer message.
    val failURI = UriBuilder.fromUri(urlProvider.errorUrl)
        .q("error", code)
        .q("error_description", developerMessage)
        .build()

    return Response.seeOther(failURI)
        .build()
}

fun AuthError.registerFailed(authParameters : Map<String, String>) = failed(urlProvider.registerUrl, authParameters)

fun AuthError.failed(url: URI, authParameters : Map<String, String>): Response = redirectToUri(url, authParameters)

/**
 * The User-Agent header or the client_id parameter may be null if the request lacks them.
 */
fun HttpServletRequest.toLoginContext(): LoginContext = LoginContext.Basic(
    remoteAddr,
    getHeader("User-Agent"),
    getParameter("client_id")
)

fun HttpServletRequest.getLoginFormSettings(authUrl: AuthUrl) = legacyTransactional {
    val serviceId = getParameter("client_id")
    // A missing or unresolvable client_id falls back to the root service.
    val service = XdService.resolve(serviceId) ?: XdRoots.rootService
    return@legacyTransactional LoginFormSettingsJSON().apply {
        serviceName = service.name
        iconUrl = service.iconURI
        passwordLoginUrl = authUrl.passwordLoginURL
        totpUrl = authUrl.totpURL
        webauthnUrl = authUrl.webauthnURL
        registerUrl = authUrl.registerURL
        emailVerification = getEmailVerification(authUrl)
        restoreUrl = authUrl.passwordRestoreURL
        restoreCodeUrl = authUrl.passwordRestoreCodeURL
        inviteUrl = authUrl.inviteURL
        // The guest link is hidden only when a guest user exists and is banned; with no guest
        // user, the URL is still offered.
        guestLoginUrl = if (XdRoots.guest?.banned == true) null else authUrl.guestLoginURL
        // loginOnly is true only for an exact match on this application name.
        loginOnly = service.applicationName == "Hub Exporter"
        modules = getAuthModules(authUrl)
        frontEndUrl = urlProvider.absoluteFrontEndURL.toString()
        certificateLoginUrl = getCertificateLoginUrl(authUrl)
    }
}

private fun HttpServletRequest.getCertificateLoginUrl(authUrl: AuthUrl): String? {
    // Certificate login is offered only if some auth module accepts CertificateCredentials and
    // reading the client certificates does not fail.
    if (XdAuthModule.all().asSequence().any { it.isApplicable(CertificateCredentials::class.java)}) {
        if (Try.compute { extractClientCertificates() } !is Failure) {
            return authUrl.certificateLoginURL
        }
    }
    return null
}

/**
 * Keeps modules that are not disabled, sorted by ordinal, and drops those whose descriptor is
 * null.
 */
private fun getAuthModules(authUrl: AuthUrl) = XdAuthModule.all()
    .query(XdAuthModule::disabled ne true)
    .sortedBy(XdAuthModule::ordinal)
    .asSequence()
    .mapNotNull { module -> module.getAuthModuleDescriptor(authUrl) }.toList()


private fun HttpServletRequest.getEmailVerification(authUrl: AuthUrl): EmailVerificationJSON? {
    // With no session, the form gets no email-verification block at all.
    val session = getUserSession(false) ?: return null
    return EmailVerificationJSON().apply {
        url = authUrl.emailVerificationURL
        val profile = session.user.profile
        // email and sent stay unset unless the profile has an email.
        profile?.email?.let {
            email = it.email
            sent = profile.isEmailVerificationMessageSent()
        }
    }
}

fun ApproveAction.getOAuthData(
    store : OneTimeStore<ApproveAction>,
    authUrl: AuthUrl
): OauthDataJSON {
    return OauthDataJSON().apply {
        client = this@getOAuthData.client.serviceInfo
        scope = this@getOAuthData.scope.map { it.serviceInfo }
        approveUrl = authUrl.approvalURL
        // The csrf value is the one-time-store key under which this ApproveAction is kept, so the
        // approval request can retrieve it once.
        csrf = store.put(this@getOAuthData)
    }
}

/**
 * Defaults come first and the existing query parameters are added after them, so a parameter
 * already in the URI overrides its default. The scope is the space-joined root and host service
 * UUIDs, collapsing to one UUID when both are the same.
 */
fun URI.withAuthDefaults() : URI =
    UriBuilder.fromUri(this).copyParams(
        mapOf(
            "client_id"      to XdRoots.rootService.hostService.uuid,
            "scope"          to setOf(XdRootService.getInstance().uuid, XdRoots.rootService.hostService.uuid).joinToString(" "),
            "response_type"  to "token",
            "redirect_uri"   to urlProvider.absoluteFrontEndURL.toString()
        ) +
            getQueryParameters()
    ).build()

/**
 * Maps a service to the JSON shape used for both the client and the scope entries in getOAuthData.
 */
private val XdService.serviceInfo : ServiceInfoJSON
    get() = ServiceInfoJSON().apply {
        name = this@serviceInfo.name
        description = applicationName
        icon = this@serviceInfo.iconURI
        url = homeUrl
    }
