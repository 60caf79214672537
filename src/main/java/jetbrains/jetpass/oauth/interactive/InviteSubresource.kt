/*
 * Accepts an invite in one DAO transaction. The posted code is looked up as a password restore
 * token, restorePassword sets the posted password, and success signs the user in and redirects to
 * the OAuth2 auth endpoint. A rejected lookup, or a null anywhere along that chain, redirects to
 * the login page with the invite-code-invalid error. Any other exception is logged by GodMode.eval
 * and sent to the login URL as authFailed.
 */
package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BeanParam
import javax.ws.rs.Consumes
import javax.ws.rs.FormParam
import javax.ws.rs.POST
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.PasswordRestoreException
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordRestoreToken

class InviteSubresource {
    private val daoContainer: JetPassDAOContainer by SpringUtils.bean()
    private val urlProvider: FrontendURLProvider by SpringUtils.bean()

    /**
     * Sets the invited user's password through the invite code, as resetPassword does, and signs
     * the user in. An unknown or used code goes back to the login page.
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    fun post(@FormParam("code") code: String,
             @FormParam("password") password: String,
             @FormParam("rememberMe") rememberMe: Boolean,
             @Context request: HttpServletRequest,
             @BeanParam authUrl: AuthUrlInfo): Response =
            GodMode.eval("Accept invite", urlProvider.loginUrl, request) {
                daoContainer.daoTransaction {
                    // A PasswordRestoreException from the lookup is treated like an unknown code,
                    // so it ends in the invite-code-invalid redirect instead of reaching the
                    // generic GodMode handler.
                    val token = try {
                        XdPasswordRestoreToken.findToken(code)
                    } catch (ex: PasswordRestoreException) {
                        null
                    }
                    token?.restorePassword(password)?.success(authUrl, rememberMe)
                            ?: AuthErrors.inviteCodeInvalid().loginFailed(request.getAuthParameters())
                }
            }
}
