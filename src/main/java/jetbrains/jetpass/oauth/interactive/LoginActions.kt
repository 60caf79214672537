/*
 * Handles interactive login requests and turns each outcome into a JAX-RS response. Password login
 * rejects an empty username or password, optionally validates a reCAPTCHA token, then builds
 * credentials for the shared credentials-based login. That login authenticates through the DAO
 * and, inside a transaction, branches on whether the resolved user details are password-based.
 * Password users may be sent to change their password or through a second-factor step before
 * success, while other users may be sent to a proxy URI. Certificate and guest login take their
 * own paths, and auth errors handed back by GodMode.eval become login-failed responses carrying
 * the request's auth parameters.
 */
package jetbrains.jetpass.oauth.interactive

import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.NotFoundException
import javax.ws.rs.core.Response
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth.interactive.recaptcha.ReCAPTCHA
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.rest.common.certificates.loginWithCertificate
import jetbrains.jetpass.rest.common.toJSON
import jetbrains.jetpass.rest.dto.ErrorJSON
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.password.WeakPasswordValidationException

object LoginActions {
    /**
     * Collaborators are supplied through the SpringUtils.bean() property delegate rather than
     * being constructed here.
     */
    val daoContainer: JetPassDAOContainer by SpringUtils.bean()
    val urlProvider: FrontendURLProvider by SpringUtils.bean()
    val jetPass: JetPassMainApp by SpringUtils.bean()

    fun login(request: HttpServletRequest,
              username: String?,
              password: String?,
              rememberMe: Boolean,
              reCaptchaResponse: String?,
              authUrl: AuthUrl): Response {
        val params = request.getAuthParameters()
        // The empty-field checks run before any reCAPTCHA work, so a blank username or password
        // fails without contacting the reCAPTCHA service.
        if (username.isNullOrEmpty()) return AuthErrors.emptyUsername().loginFailed(params)
        if (password.isNullOrEmpty()) return AuthErrors.emptyPassword().loginFailed(params)
        var isReCaptchaVerified = false
        // reCAPTCHA is optional: a null or empty response skips validation and leaves
        // isReCaptchaVerified false, and that flag is passed on in the credentials.
        if (!reCaptchaResponse.isNullOrEmpty()) {
            val authError = GodMode.eval {
                ReCAPTCHA.validate(reCaptchaResponse, request.remoteAddr,
                        XdInternalSettings.getInstance().captchaSecretKey ?: "")
            }
            // A non-null error from the validation block ends the login at once with a failure
            // response.
            if (authError != null) {
                return authError.loginFailed(params)
            }
            isReCaptchaVerified = true
        }

        val credentials = UsernamePasswordCredentials(username, password, request.toLoginContext(), isReCaptchaVerified)
        // The first lambda performs the login; the second maps any reported auth error to a
        // login-failed response built from the same auth parameters.
        return GodMode.eval("Login with username [$username]", {
            login(credentials, authUrl, params, rememberMe)
        }, { authError ->
            authError.loginFailed(params)
        })
    }

    /**
     * Any Credentials type can enter here. The DAO authenticates first, then the user details are
     * resolved by id inside legacyTransactional, and the !! throws if the id cannot be resolved.
     */
    fun login(credentials: Credentials,
              authUrl: AuthUrl,
              params: Map<String, String>,
              rememberMe: Boolean): Response {
        val loggedIn = daoContainer.jetPassAuthModuleDAO.login(credentials, false)
        return legacyTransactional {
            val userDetails = XdBaseUserDetails.resolve(loggedIn.id)!!
            if (userDetails is XdPasswordUserDetails) {
                createResponseCore(userDetails, credentials, authUrl, params, rememberMe)
            } else {
                createResponseExternal(userDetails, credentials, authUrl, params, rememberMe)
            }
        }
    }

    fun certificate(request: HttpServletRequest, authUrl: AuthUrl): Response {
        val params = request.getAuthParameters()
        // The redirect target is fixed before login, so a successful certificate login answers 303
        // See Other to the OAuth2 authorization endpoint.
        val redirectTo = URI.create(authUrl.oAuth2AuthEndpoint)
        return GodMode.eval("Login with a certificate", {
            loginWithCertificate(daoContainer, request)
            Response.seeOther(redirectTo).build()
        }, { authError ->
            authError.loginFailed(params)
        })
    }

    fun getMessages(token: String): List<ErrorJSON> {
        // A null message list from the DAO becomes NotFoundException, which JAX-RS reports as 404.
        val messages = daoContainer.jetPassAuthModuleDAO.getMessages(token) ?: throw NotFoundException("Message list is not found")
        return messages.map { it.toJSON() }
    }

    private fun createResponseExternal(userDetails: XdBaseUserDetails,
                                       credentials: Credentials,
                                       authUrl: AuthUrl,
                                       params: Map<String, String>,
                                       rememberMe: Boolean): Response {
        // Servlet-request credentials go to the proxy URI if the state has one; all others pass the
        // second-factor check before the auth URL.
        if (credentials is ServletRequestCredentials) {
            val state = credentials.state
            val proxy = state.getProxyURI()
            if (proxy != null) {
                return userDetails.success(proxy, rememberMe)
            }
        }
        // A non-null response means a second-factor step must come first; null falls through to
        // success.
        val response = userDetails.checkSecondFactor(params, rememberMe)
        if (response != null) {
            return response
        }
        return userDetails.success(authUrl, rememberMe)
    }

    private fun createResponseCore(userDetails: XdPasswordUserDetails,
                                   credentials: Credentials,
                                   authUrl: AuthUrl,
                                   params: Map<String, String>,
                                   rememberMe: Boolean): Response {
        // A required password change takes precedence, so password strength and the second factor
        // are not checked in that case.
        if (userDetails.passwordChangeRequired) {
            return userDetails.changePassword(params, "hub-auth-login-password-change-request")
        } else {
            // check password strength
            try {
                // For password-based users this cast requires the credentials to be
                // UsernamePasswordCredentials; any other type throws ClassCastException here.
                userDetails.checkPasswordStrength((credentials as UsernamePasswordCredentials).password)
                val response = userDetails.checkSecondFactor(params, rememberMe)
                if (response != null) {
                    return response
                }
                return userDetails.success(authUrl, rememberMe)
            } catch (e: WeakPasswordValidationException) {
                // A password that fails the policy leads to a change-password response that
                // carries the exception's messageId.
                return userDetails.changePassword(params,
                        "hub-auth-login-password-policy-violated", e.messageId)
            }
        }
    }

    fun loginGuest(request: HttpServletRequest, authUrl: AuthUrl): Response {
        return GodMode.eval("Guest login", urlProvider.loginUrl, request, {
            val guest = XdRoots.guest
            // The guest account must exist and not be banned; otherwise the guest-disabled error
            // is returned as a failed login.
            if (guest != null && !guest.banned) {
                guest.successGuest(authUrl)
            } else {
                AuthErrors.guestDisabled().loginFailed(request.getAuthParameters())
            }
        })
    }
}
