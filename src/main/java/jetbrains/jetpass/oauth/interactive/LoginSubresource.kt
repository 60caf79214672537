/*
 * Interactive login endpoints, reached through the login locator of Oauth2InteractiveResource.
 * Each handler is a thin JAX-RS method that binds form, query and path parameters and passes them
 * to LoginActions, TwoFactorAuthentication or FederatedAuthenticationUtil. Most handlers also pass
 * along the raw servlet request and an AuthUrlInfo bean param unchanged. The TOTP and WebAuthn
 * handlers are tied to a pending login by a shared session parameter. The extension functions at
 * the end build URIs from @Path annotations on Kotlin references.
 */
package jetbrains.jetpass.oauth.interactive

import com.fasterxml.jackson.core.type.TypeReference
import com.yubico.internal.util.WebAuthnCodecs
import com.yubico.webauthn.data.AuthenticatorAssertionResponse
import com.yubico.webauthn.data.ClientAssertionExtensionOutputs
import com.yubico.webauthn.data.PublicKeyCredential

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BeanParam
import javax.ws.rs.Consumes
import javax.ws.rs.FormParam
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.rest.dto.ErrorJSON
import jetbrains.jetpass.spring.bean

import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.javaMethod

class LoginSubresource {
    val daoContainer: JetPassDAOContainer by bean()

    /**
     * Handles GET /settings. Building the settings is left entirely to the getLoginFormSettings
     * extension on the request, given the URL info.
     */
    @GET
    @Path("/settings")
    @Produces("application/json;charset=UTF-8")
    fun getSettings(@Context request: HttpServletRequest, @BeanParam info: AuthUrlInfo): LoginFormSettingsJSON =
            request.getLoginFormSettings(info)

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    fun post(@FormParam("username") username: String,
             @FormParam("password") password: String,
             @FormParam("rememberMe") rememberMe: Boolean,
             @FormParam("g-recaptcha-response") reCaptchaResponse: String?,
             @Context request: HttpServletRequest,
             @BeanParam authUrl: AuthUrlInfo): Response =
            LoginActions.login(request, username, password, rememberMe, reCaptchaResponse, authUrl)

    /**
     * The code and session identify the pending login. The optional resetPasswordCode goes last to
     * verifyTotpCode, after authUrl, which is not this method's parameter order.
     */
    @POST
    @Path("/totp")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    fun twoFactorAuthentication(@FormParam("code") code: String,
                                @FormParam("session") session: String,
                                @FormParam("rememberMe") rememberMe: Boolean,
                                @FormParam("resetPasswordCode") resetPasswordCode: String?,
                                @Context request: HttpServletRequest,
                                @BeanParam authUrl: AuthUrlInfo): Response =
            TwoFactorAuthentication.verifyTotpCode(request,
                    code,
                    session,
                    rememberMe,
                    authUrl,
                    resetPasswordCode)

    @GET
    @Path("/webauthn")
    fun getWebauthnChallenge(@QueryParam("session") session: String): Response =
            TwoFactorAuthentication.generateWebauthnChallenge(session).let {
                Response.ok(WebAuthnCodecs.json().writeValueAsString(it)).build()
            }

    /**
     * The form field named challenge carries the client's assertion as JSON. The anonymous
     * TypeReference keeps PublicKeyCredential's generic arguments, so the mapper builds the right
     * response and extension classes. A malformed body makes readValue throw before verification.
     */
    @POST
    @Path("/webauthn")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    fun verifyWebauthnResponse(@FormParam("session") session: String,
                               @FormParam("rememberMe") rememberMe: Boolean,
                               @FormParam("challenge") body: String,
                               @FormParam("resetPasswordCode") resetPasswordCode: String?,
                               @Context request: HttpServletRequest,
                               @BeanParam authUrl: AuthUrlInfo): Response =
            TwoFactorAuthentication.verifyWebauthnChallenge(request, session, authUrl,
                    rememberMe,
                    WebAuthnCodecs.json().readValue(body, object : TypeReference<PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs>>() {}),
                    resetPasswordCode)

    @GET
    @Path("/messages")
    @Produces("application/json;charset=UTF-8")
    fun getMessages(@QueryParam("token") token: String): List<ErrorJSON> {
        return LoginActions.getMessages(token)
    }

    @GET
    @Path("/guest")
    fun getGuest(@Context request: HttpServletRequest,
                 @BeanParam info: AuthUrlInfo): Response {
        return LoginActions.loginGuest(request, info)
    }

    /**
     * Same call as in OAuth2ProxyResource, except that the final flag is false here.
     */
    @GET
    @Path("/{module}/start")
    fun startFederated(@PathParam("module") module: String,
                       @QueryParam("rememberMe") rememberMe: Boolean,
                       @Context request: HttpServletRequest,
                       @BeanParam info: AuthUrlInfo): Response = FederatedAuthenticationUtil.startFederatedAuthentication(
            module,
            request,
            info,
            rememberMe,
            false
    )

    /**
     * The GET and POST land methods share one delegate, so the module's callback is handled
     * whichever method it arrives with.
     */
    @GET
    @Path("/{module}/land")
    fun getFederatedLand(@PathParam("module") module: String,
                         @Context request: HttpServletRequest,
                         @BeanParam authUrl: AuthUrlInfo): Response =
            FederatedAuthenticationUtil.landFederatedAuthentication(
                    module,
                    request,
                    authUrl
            )

    @POST
    @Path("/{module}/land")
    fun postFederatedLand(@PathParam("module") module: String,
                          @Context request: HttpServletRequest,
                          @BeanParam authUrl: AuthUrlInfo): Response =
            FederatedAuthenticationUtil.landFederatedAuthentication(
                    module,
                    request,
                    authUrl)

    /**
     * Takes no form fields, so LoginActions.certificate gets only the request and the URL info.
     */
    @POST
    @Path("/certificate")
    fun certificateLogin(@Context request: HttpServletRequest,
                         @BeanParam authUrl: AuthUrlInfo): Response = LoginActions.certificate(request, authUrl)

}

/**
 * Appends the @Path of a subresource locator's getter.
 */
fun UriBuilder.path(kClass: KClass<*>, property: KProperty<*>): UriBuilder = path(property.javaGetter)

fun UriBuilder.path(kMethod: KFunction<*>): UriBuilder = path(kMethod.javaMethod)

fun UriBuilder.path(kClass: KClass<*>, kMethod: KFunction<*>): UriBuilder = path(kClass.java, kMethod.name)
