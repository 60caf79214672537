/*
 * Serves the password restore flow over JAX-RS. The root POST emails a restore link, the GET on a
 * code either starts a second-factor check or redirects to the restore page, and POST /password
 * sets the new password. Each endpoint does its data work inside a DAO transaction. The OAuth
 * request parameters are copied into every built link, so the flow can return to the original
 * authorization request afterwards.
 */
package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BeanParam
import javax.ws.rs.Consumes
import javax.ws.rs.FormParam
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder

import com.intellij.hub.auth.request.AuthRequestParameter.RequestCredentials

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.oauth2.server.copyParams
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.oauth2.server.redirectToUri
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.PasswordRestoreEmailNotFoundException
import jetbrains.jetpass.userManagement.persistence.PasswordRestoreException
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordRestoreToken
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import mu.KLogging

import org.apache.commons.lang.StringUtils
import java.net.URI

class RestorePasswordSubresource {

    companion object : KLogging()

    /**
     * Delegated properties that take their values from SpringUtils.bean().
     */
    private val daoContainer: JetPassDAOContainer by SpringUtils.bean()
    private val urlDAO: UrlDAO by SpringUtils.bean()
    private val urlProvider: FrontendURLProvider by SpringUtils.bean()

    /**
     * Sends a password restore link to the given email
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun requestRestoreEmail(email: String, @Context request: HttpServletRequest): Response = daoAction {
        GodMode.eval {
            daoContainer.daoTransaction {
                // Runs before any token is created, so a disabled module never sends mail.
                assertPasswordRestoreIsEnabled()
                val strippedEmail = StringUtils.strip(email, "'\"")
                try {
                    val token = XdPasswordRestoreToken.createToken(strippedEmail)
                    val clientId = request.getParameter("client_id")
                    // Falls back to the root service when client_id is missing or doesn't resolve.
                    val service = XdService.resolve(clientId) ?: XdRoots.rootService
                    // Copies the current auth parameters onto the link, so the emailed URL still
                    // carries the pending OAuth request.
                    val restoreURL = UriBuilder.fromUri(urlDAO.getPasswordRestoreUri(token.code))
                            .copyParams(request.getAuthParameters())
                            .build()
                    token.sendCode(strippedEmail, service, restoreURL)
                } catch (e: PasswordRestoreEmailNotFoundException) {
                    // An unknown email is only logged, and the caller gets the same 204 either
                    // way.
                    logger.warn("Password restore requested for an unknown email $strippedEmail")
                }
                Response.noContent().build()
            }
        }
    }

    @POST
    @Path("/password")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    fun resetPassword(@FormParam("password") password: String,
                      @FormParam("code") code: String,
                      @FormParam("rememberMe") rememberMe: Boolean,
                      @Context request: HttpServletRequest,
                      @BeanParam authUrl: AuthUrlInfo): Response =
            GodMode.eval("Password restore", urlProvider.getRestoreCodeUrl(code), request) {
                daoContainer.daoTransaction {
                    // Looks up the token by code, applies the new password and builds the response
                    // from the token's details, authUrl and rememberMe.
                    val token = XdPasswordRestoreToken.findToken(code)
                    val details = token.restorePassword(password)
                    details.success(authUrl, rememberMe)
                }
            }

    /**
     * The {code:.+} pattern lets the code contain slashes. Without it, such a code would not match
     * this path.
     */
    @GET
    @Path("{code:.+}")
    fun checkCodeAndRedirect(@PathParam("code") code: String,
                             @Context request: HttpServletRequest,
                             @BeanParam authUrl: AuthUrlInfo): Response =
            daoContainer.daoTransaction {
                try {
                    val token = XdPasswordRestoreToken.findToken(code)
                    val restoreUri = UriBuilder.fromUri(urlProvider.getRestoreCodeUrl(code)).copyParams(request.getAuthParameters()).build()
                    // When the token has details, a second-factor check runs with
                    // resetPasswordCode added to the auth parameters. Otherwise the response is a
                    // 303 to the restore page.
                    token.details?.checkSecondFactor(request.getAuthParameters() + ("resetPasswordCode" to code), false)
                            ?: Response.seeOther(restoreUri).build()
                } catch (ex: PasswordRestoreException) {
                    // A PasswordRestoreException from either lookup sends the user back to the
                    // OAuth2 authorization endpoint with a restore-code-invalid error and
                    // request_credentials=DEFAULT.
                    val authUri = URI.create(authUrl.oAuth2AuthEndpoint)
                    AuthErrors.restorePasswordCodeInvalid()
                            .redirectToUri(authUri.withAuthDefaults(),
                                    mapOf("request_credentials" to RequestCredentials.DEFAULT.name))
                }
            }

    /**
     * Throws a DataAccessException carrying code hub-auth-password-restore-disabled when
     * XdCoreAuthModule has password restore turned off.
     */
    private fun assertPasswordRestoreIsEnabled() {
        if (!XdCoreAuthModule.getInstance().passwordRestoreEnabled) {
            throw DataAccessException("Password restore is disabled").apply {
                code = "hub-auth-password-restore-disabled"
            }
        }
    }
}
