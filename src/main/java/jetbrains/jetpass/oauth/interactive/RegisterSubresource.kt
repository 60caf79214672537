/*
 * Handles a form-encoded user registration POST by running two gates before creating the account.
 * First a DAO transaction checks that the license allows another user and that registration is
 * switched on. Then a reCAPTCHA answer is validated if the auth module enables it. Each gate
 * returns an AuthError or null, and a non-null error becomes a failed-registration response
 * carrying the request's auth parameters. Only when both pass is the user registered.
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

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.oauth.interactive.recaptcha.ReCAPTCHA
import jetbrains.jetpass.oauth2.server.AuthError
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import jetbrains.ring.license.InvalidLicenseException

class RegisterSubresource {

    /**
     * These collaborators come from the bean() delegate rather than being passed in.
     */
    val urlProvider: FrontendURLProvider by bean()
    val daoContainer: JetPassDAOContainer by bean()
    val licenseCache: HubLicenseCache by bean()

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    fun post(
            @FormParam("name") name: String,
            @FormParam("login") login: String,
            @FormParam("email") email: String,
            @FormParam("password") password: String,
            @FormParam("rememberMe") rememberMe: Boolean,
            @FormParam("g-recaptcha-response") reCaptchaResponse: String?,
            @Context request: HttpServletRequest,
            @BeanParam authUrl: AuthUrlInfo): Response {

        // The label given to GodMode.eval names the login, name and email but not the password;
        // the lambda's last expression is the Response returned.
        return GodMode.eval("User {login: $login, name: $name, email: $email} registration", urlProvider.registerUrl, request) {
            val registrationDisabledResponse = checkRegistrationEnabled()
            if (registrationDisabledResponse != null) {
                registrationDisabledResponse.registerFailed(request.getAuthParameters())
            } else {
                val captchaFailedResponse = checkCaptcha(reCaptchaResponse, request.remoteAddr)
                if (captchaFailedResponse != null) {
                    captchaFailedResponse.registerFailed(request.getAuthParameters())
                } else {
                    // Registration and building the success response (using authUrl and
                    // rememberMe) happen in one transaction.
                    daoContainer.daoTransaction {
                        val details = XdUser.register(name, email, login, password, request.toLoginContext())
                        details.success(authUrl, rememberMe)
                    }
                }
            }
        }
    }

    /**
     * Yields null when registration may go ahead. The license check runs first, so an exhausted
     * license reports licenseRestriction even if registration is also disabled.
     */
    private fun checkRegistrationEnabled(): AuthError? =
            daoContainer.daoTransaction {
                try {
                    licenseCache.hostLicenseChecker.checkAllowsMoreUsers()
                    if (XdCoreAuthModule.getInstance().isRegistrationDisabled)
                        AuthErrors.registrationDisabled()
                    else
                        null
                } catch (ex: InvalidLicenseException) {
                    AuthErrors.licenseRestriction(ex.message)
                }
            }

    /**
     * While reCAPTCHA is off, any response, including null, passes. A null secret key is replaced
     * before the call instead of failing here.
     */
    private fun checkCaptcha(reCaptchaResponse: String?, remoteAddress: String): AuthError? {
        val authModule = XdCoreAuthModule.getInstance()
        val internalSettings = XdInternalSettings.getInstance()
        return if (authModule.reCaptchaEnabled)
            ReCAPTCHA.validate(reCaptchaResponse, remoteAddress, internalSettings.captchaSecretKey ?: "")
        else
            null
    }
}
