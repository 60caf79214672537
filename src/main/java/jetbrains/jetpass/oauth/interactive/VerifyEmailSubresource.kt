/*
 * Re-sends the email verification message for the signed-in user's current address from a form
 * POST. The session is looked up first; then, through GodMode.eval and inside a DAO transaction,
 * the submitted address is checked against the profile's stored address before sending. The error
 * results and the success redirect both point at the request-email-verification page, with the
 * auth parameters carried over.
 */
package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Consumes
import javax.ws.rs.FormParam
import javax.ws.rs.POST
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.server.builder
import jetbrains.jetpass.oauth2.server.copyParams
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.oauth2.server.getUserSession
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils

class VerifyEmailSubresource {
    val urlProvider by SpringUtils.bean<FrontendURLProvider>()
    val daoContainer by SpringUtils.bean<JetPassDAOContainer>()

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    fun post(@Context request: HttpServletRequest,
             @FormParam("email") expectedEmail: String?): Response {
        // Passing false only finds an existing session; without one the request fails before any
        // transaction is opened.
        val userSession = legacyTransactional { request.getUserSession(false) }
                ?: return AuthErrors.emailVerificationFailed().failed(
                                 urlProvider.getRequestEmailVerificationURL(),
                                 request.getAuthParameters())
        val emailVerificationURL = urlProvider.getRequestEmailVerificationURL().builder().apply { copyParams(request.getAuthParameters()) }.build()
        return GodMode.eval("Send verification email", emailVerificationURL, request) {
            daoContainer.daoTransaction {
                val profile = userSession.user.profile
                val actualEmail = profile?.email
                // If the stored address differs from the one on the form, nothing is sent. A
                // missing profile with no email field submitted gives null against null, which
                // counts as a match, so the else branch runs and sends nothing.
                if (actualEmail?.email != expectedEmail) {
                    AuthErrors.verifiedEmailHasChanged().failed(
                           urlProvider.getRequestEmailVerificationURL(),
                           request.getAuthParameters())
                } else {
                    actualEmail?.sendVerification()
                    Response.seeOther(emailVerificationURL).build()
                }
            }
        }
    }
}
