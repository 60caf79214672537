/*
 * Checks the second factor of a sign-in that is paused on an XdSecondFactorSession, either by a
 * TOTP code or by a WebAuthn assertion, and then finishes the sign-in through complete. Two
 * in-memory maps are shared by all requests: failures counts wrong TOTP codes per user, and
 * assertions keeps the request that generateWebauthnChallenge issued for a session until
 * verifyWebauthnChallenge takes it. So the WebAuthn GET must come before each POST. Each failure
 * becomes a redirect to the login URL with the request's auth parameters.
 */
package jetbrains.jetpass.oauth.interactive

import com.yubico.webauthn.AssertionRequest
import com.yubico.webauthn.CredentialRepository
import com.yubico.webauthn.FinishAssertionOptions
import com.yubico.webauthn.RegisteredCredential
import com.yubico.webauthn.RelyingParty
import com.yubico.webauthn.StartAssertionOptions
import com.yubico.webauthn.data.AuthenticatorAssertionResponse
import com.yubico.webauthn.data.ByteArray
import com.yubico.webauthn.data.ClientAssertionExtensionOutputs
import com.yubico.webauthn.data.PublicKeyCredential
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor
import com.yubico.webauthn.data.RelyingPartyIdentity
import java.net.URI
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.NotFoundException
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.server.copyParams
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdSecondFactorSession
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import mu.KLogging

object TwoFactorAuthentication : KLogging() {
    /**
     * The count must exceed this limit, not just reach it: after five wrong codes the next code is
     * still checked, and only from six failures on is every code refused.
     */
    const val MAX_ATTEMPTS = 5

    private val urlProvider: FrontendURLProvider by SpringUtils.bean()
    // Failed TOTP codes per user uuid, cleared by a correct code.
    private val failures = ConcurrentHashMap<String, Int>()
    // Pending WebAuthn assertions per second-factor session uuid, consumed by the POST.
    private val assertions = ConcurrentHashMap<String, AssertionRequest>()

    fun verifyTotpCode(request: HttpServletRequest,
                       code: String,
                       session: String,
                       rememberMe: Boolean,
                       authUrl: AuthUrl,
                       resetPasswordCode: String?): Response = legacyTransactional {
        val params = request.getAuthParameters()
        // The session is looked up first, so an unknown or closed session reports invalid-session
        // even for a user who is past the limit.
        val secondFactor = XdSecondFactorSession.find(session)
                ?: return@legacyTransactional AuthErrors.twoFactorAuthenticationInvalidSession(session).loginFailed(params)
        val user = secondFactor.details.user
        // Past the limit the code is not checked at all.
        if ((failures[user.uuid] ?: 0) > MAX_ATTEMPTS) {
            val error = if (user.isAdmin) AuthErrors.twoFactorAuthenticationFailuresNumberExceededForAdmin(MAX_ATTEMPTS)
                        else AuthErrors.twoFactorAuthenticationFailuresNumberExceeded(user.login, MAX_ATTEMPTS)
            return@legacyTransactional error.loginFailed(params)
        }
        // A user without TOTP details fails here too, because only an explicit true from checkCode
        // passes.
        if (user.twoFactorAuthentication?.checkCode(code) != true) {
            failures.merge(user.uuid, 1) { a, b -> a + b }
            return@legacyTransactional AuthErrors.twoFactorAuthenticationInvalidCode(code).loginFailed(params)
        }
        // The count is kept per user across sessions and is cleared only here, by a correct code.
        failures.remove(user.uuid)
        secondFactor.complete(request, authUrl, rememberMe, resetPasswordCode)
    }

    fun generateWebauthnChallenge(session: String): AssertionRequest = legacyTransactional {
        val user = (XdSecondFactorSession.find(session)
                ?: throw NotFoundException("Two-factor authentication session was not found")).details.user
        // relyingParty throws NotFoundException for a user with no device. Naming the login lets
        // the library take the allowed credentials from DeviceRepository. The result is stored
        // after the transaction and replaces any earlier request for the same session, so only the
        // latest challenge can be answered.
        relyingParty(user).startAssertion(StartAssertionOptions.builder().username(user.login).build())
    }.also { assertions[session] = it }

    fun verifyWebauthnChallenge(request: HttpServletRequest,
                                session: String,
                                authUrl: AuthUrl,
                                rememberMe: Boolean,
                                credential: PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs>,
                                resetPasswordCode: String?): Response = legacyTransactional {
        val params = request.getAuthParameters()
        val secondFactor = XdSecondFactorSession.find(session)
                ?: return@legacyTransactional AuthErrors.twoFactorAuthenticationInvalidSession(session).loginFailed(params)
        // Removing the request before any other check makes it single-use: a wrong origin or a bad
        // signature consumes it too, and a POST with no prior GET finds nothing.
        val assertion = assertions.remove(session)
                ?: return@legacyTransactional AuthErrors.webauthnInvalidChallenge().loginFailed(params)
        val origin = credential.response.clientData.origin
        // Only the scheme, host and port of the front-end URL are compared, with an undefined port
        // of -1 left out, so the URL's path plays no part.
        if (origin != allowedOrigin()) {
            return@legacyTransactional AuthErrors.webauthnInvalidOrigin(origin).loginFailed(params)
        }
        // A library exception counts as a failed assertion and ends in the webauthn-login-failed
        // redirect.
        val success = try {
            relyingParty(secondFactor.details.user).finishAssertion(
                    FinishAssertionOptions.builder().request(assertion).response(credential).build()).isSuccess
        } catch (e: Exception) {
            logger.warn("WebAuthn assertion failed for session $session", e)
            false
        }
        if (success) secondFactor.complete(request, authUrl, rememberMe, resetPasswordCode)
        else AuthErrors.webauthnFailedLogin().loginFailed(params)
    }

    private fun XdSecondFactorSession.complete(request: HttpServletRequest,
                                               authUrl: AuthUrl,
                                               rememberMe: Boolean,
                                               resetPasswordCode: String?): Response {
        // The details are kept before close(); a later request with the same session is then
        // answered with invalid-session.
        val userDetails = details
        close()
        // With a reset code the user is not signed in here: the response goes to the restore-code
        // page with the auth parameters and sets no cookie.
        return if (resetPasswordCode == null) userDetails.success(authUrl, rememberMe)
        else Response.seeOther(UriBuilder.fromUri(urlProvider.getRestoreCodeUrl(resetPasswordCode))
                .copyParams(request.getAuthParameters()).build()).build()
    }

    private fun allowedOrigin(): String = urlProvider.absoluteFrontEndURL.let {
        URI(it.scheme, null, it.host, it.port, null, null, null).toString()
    }

    private fun relyingParty(user: XdUser): RelyingParty {
        // The relying-party id and name are both the front-end host, and allowedOrigin() is the
        // only accepted origin.
        val host = urlProvider.absoluteFrontEndURL.host
        val device = user.webauthnDevice ?: throw NotFoundException("No hardware token is registered")
        // The user handle is the UTF-8 bytes of the user's uuid; the credential id and the COSE
        // public key are base64url-decoded from the stored device.
        return RelyingParty.builder()
                .identity(RelyingPartyIdentity.builder().id(host).name(host).build())
                .credentialRepository(DeviceRepository(user.login, ByteArray(user.uuid.toByteArray()),
                        ByteArray.fromBase64Url(device.credentialId), ByteArray.fromBase64Url(device.publicKey)))
                .origins(setOf(allowedOrigin()))
                .build()
    }

    // Holds plain values only, so it can be used outside the transaction.
    private class DeviceRepository(val login: String, val handle: ByteArray, val id: ByteArray, key: ByteArray) : CredentialRepository {
        private val credential = RegisteredCredential.builder().credentialId(id).userHandle(handle).publicKeyCose(key).build()

        /**
         * Each lookup answers only for the login, handle and credential id given to the
         * constructor; anything else gets an empty result.
         */
        override fun getCredentialIdsForUsername(username: String): Set<PublicKeyCredentialDescriptor> =
                if (username == login) setOf(PublicKeyCredentialDescriptor.builder().id(id).build()) else emptySet()

        override fun getUserHandleForUsername(username: String) = Optional.ofNullable(handle.takeIf { username == login })

        override fun getUsernameForUserHandle(userHandle: ByteArray) = Optional.ofNullable(login.takeIf { userHandle == handle })

        override fun lookup(credentialId: ByteArray, userHandle: ByteArray) =
                Optional.ofNullable(credential.takeIf { credentialId == id && userHandle == handle })

        override fun lookupAll(credentialId: ByteArray): Set<RegisteredCredential> =
                if (credentialId == id) setOf(credential) else emptySet()
    }
}
