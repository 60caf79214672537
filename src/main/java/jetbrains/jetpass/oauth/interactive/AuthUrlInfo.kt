/*
 * AuthUrlInfo implements AuthUrl by building absolute URLs for the login, registration, restore
 * and OAuth2 endpoints. Each URL starts from the request's base URI and walks down resource
 * classes and their members. Most URLs then get the current authorization parameters copied on
 * through addParamsAndBuild and are rendered as ASCII strings. withParameters yields a sibling
 * instance with the same UriInfo but different parameters, so callers can rebuild every URL for
 * another parameter set.
 */
package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriBuilder
import javax.ws.rs.core.UriInfo
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.oauth2.server.copyParams
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.oauth2.server.Oauth2Resource
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils

/**
 * Frontend URL provider obtained through the SpringUtils bean delegate. It is shared at file level
 * by all instances.
 */
private val urlProvider: FrontendURLProvider by SpringUtils.bean<FrontendURLProvider>()

class AuthUrlInfo(
        val info: UriInfo,
        val paramsMap: Map<String, String>
) : AuthUrl {

    // Constructor for JAX-RS injection, which takes the parameters from the current request via
    // getAuthParameters.
    constructor(@Context info: UriInfo, @Context request: HttpServletRequest) : this(info, request.getAuthParameters())

    override val oAuth2AuthEndpoint: String
        get() = oauth2(Oauth2Resource::auth).addParamsAndBuild()

    override fun withParameters(params: Map<String, String>) = AuthUrlInfo(info, params)

    // moduleId fills the path template of startFederated, and the current parameters are appended.
    override fun getFederatedStartURL(moduleId: String): String {
        return login()
                .path(LoginSubresource::startFederated)
                .addParamsAndBuild(moduleId)
    }

    // Unlike the start URL, the return URL carries no copied parameters and depends only on
    // moduleId. approvalURL below likewise omits them.
    override fun getFederatedReturnURL(moduleId: String): String {
        return login()
                .path(LoginSubresource::getFederatedLand)
                .build(moduleId).toASCIIString()
    }

    val builder: UriBuilder get() = info.baseUriBuilder

    override val guestLoginURL: String
        get() = login()
                .path(LoginSubresource::getGuest)
                .addParamsAndBuild()

    override val passwordLoginURL
        get() = login().addParamsAndBuild()

    override val totpURL
        get() = login()
                .path(LoginSubresource::twoFactorAuthentication)
                .addParamsAndBuild()

    override val webauthnURL
        get() = login()
                .path(LoginSubresource::verifyWebauthnResponse)
                .addParamsAndBuild()

    override val approvalURL: String
        get() = oauth2Interactive(Oauth2InteractiveResource::approval).build().toASCIIString()

    private fun login() = oauth2Interactive(Oauth2InteractiveResource::login)

    override val registerURL: String
        get() = oauth2Interactive(Oauth2InteractiveResource::register).addParamsAndBuild()

    override val emailVerificationURL: String
        get() = oauth2Interactive(Oauth2InteractiveResource::verifyEmail).addParamsAndBuild()

    override val passwordRestoreURL: String
        get() = restore().addParamsAndBuild()

    override val passwordRestoreCodeURL: String
        get() = restore().path(RestorePasswordSubresource::resetPassword).addParamsAndBuild()

    private fun restore() = oauth2Interactive(Oauth2InteractiveResource::restore)

    override val inviteURL: String
        get() = oauth2Interactive(Oauth2InteractiveResource::invite).addParamsAndBuild()

    override val certificateLoginURL: String
        get() = login().path(LoginSubresource::certificateLogin).addParamsAndBuild()

    // This URL starts from the provider's login URL rather than the request base URI, but still
    // gets the same parameters appended.
    val frontEndLoginURL: String
        get() = UriBuilder.fromUri(urlProvider.loginUrl)
                .addParamsAndBuild()

    // copyParams applies paramsMap to the builder. The varargs then fill any path template values
    // in order before the URI is rendered as ASCII.
    private fun UriBuilder.addParamsAndBuild(vararg params: Any): String {
        return copyParams(paramsMap).build(*params).toASCIIString()
    }

    // Each call takes a fresh base builder from UriInfo, so paths from earlier URLs never
    // accumulate. The class path comes first, then the path of the given member.
    private fun oauth2Interactive(property: KProperty<*>) = info.baseUriBuilder
            .path(Oauth2InteractiveResource::class.java)
            .path(Oauth2InteractiveResource::class, property)

    private fun oauth2(kMethod: KFunction<*>) = info.baseUriBuilder
            .path(Oauth2Resource::class.java)
            .path(Oauth2Resource::class, kMethod)
}
