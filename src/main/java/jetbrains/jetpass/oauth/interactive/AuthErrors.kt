/*
 * AuthErrors is a factory for every AuthError raised by the interactive login, registration,
 * two-factor, password restore and hardware token flows. Each function pairs a fixed error code
 * with an optional human-readable message. Some functions also attach an additionalProperties map
 * that repeats the offending input, so clients can read it without parsing the message. None of
 * the functions keep state, so callers may invoke them in any order.
 */
package jetbrains.jetpass.oauth.interactive

import jetbrains.jetpass.oauth2.server.AuthError

object AuthErrors {

  // The saved federated authentication state can't be restored
  fun cantRestoreFederatedState(): AuthError = AuthError("hub-auth-federated-cant-restore-state")

  // Unknown authentication module ID
  fun unresolvedAuthProvider(moduleId: String): AuthError =
      AuthError("hub-auth-federated-unresolved-provider", "Unknown federated authentication module (like Google or GitHub) with ID $moduleId.")

  // Authentication module doesn't support federated authentication feature
  fun authUnsupported(moduleName: String): AuthError =
      AuthError("hub-auth-federated-auth-unsupported", "$moduleName doesn't support federated authentication")

  // Guest access is disabled
  fun guestDisabled(): AuthError = AuthError("hub-auth-guest-disabled")

  // Login is restricted by the license
  fun licenseRestriction(message: String?): AuthError = AuthError("hub-auth-license", message)

  /**
   * These codes carry no message. In contrast, licenseRestriction and authFailed pass a
   * caller-supplied, possibly null message through unchanged.
   */
  fun registrationDisabled(): AuthError = AuthError("hub-auth-registration-disabled")

  fun emptyUsername(): AuthError = AuthError("hub-auth-empty-username")
  fun emptyPassword(): AuthError = AuthError("hub-auth-empty-password")
  fun authFailed(message: String?): AuthError = AuthError("hub-auth-failed", message)

  fun emailVerificationFailed(): AuthError = AuthError("hub-auth-email-verification-failed")
  fun verifiedEmailHasChanged(): AuthError = AuthError("hub-auth-email-verification-changed")

  /**
   * A non-null errorCode replaces the default error code. For example, errorCode "x" yields code
   * "x" with the message ReCAPTCHA validation failed with error "x". A null errorCode falls back
   * to hub-auth-recaptcha-failed.
   */
  fun reCaptchaVerificationFailed(errorCode: String?): AuthError {
    return AuthError(errorCode ?: "hub-auth-recaptcha-failed",
        "ReCAPTCHA validation failed with error \"${errorCode}\"")
  }

  /**
   * The rejected session is echoed both in the message and under the "session" property. The
   * two-factor code function below does the same under "code".
   */
  fun twoFactorAuthenticationInvalidSession(session: String) =
      AuthError(
          "hub-auth-2fa-invalid-session",
          "Two-factor authentication session was not found",
          additionalProperties = mapOf("session" to session))

  fun twoFactorAuthenticationInvalidCode(code: String) =
      AuthError(
          "hub-auth-2fa-invalid-code",
          "Two-factor authentication code \"${code}\" is invalid",
          additionalProperties = mapOf("code" to code))

  /**
   * maxAttempts is turned into text so that every property value is a string. For example, 5
   * becomes "5" in the properties and appears as "more than 5 times" in the message.
   */
  fun twoFactorAuthenticationFailuresNumberExceeded(login: String, maxAttempts: Int): AuthError = AuthError(
      "hub-auth-2fa-failure-attempts-exceeded",
      "Invalid two-factor authentication code was entered more than $maxAttempts times for user $login",
      additionalProperties = mapOf(
          "maxAttempts" to maxAttempts.toString(),
          "login" to login
      ))

  /**
   * Unlike the per-user variant, this one takes no login, and its properties hold only
   * maxAttempts.
   */
  fun twoFactorAuthenticationFailuresNumberExceededForAdmin(maxAttempts: Int): AuthError = AuthError(
      "hub-auth-2fa-admin-failure-attempts-exceeded",
      "Invalid two-factor authentication code was entered more than $maxAttempts times for user the admin user",
      additionalProperties = mapOf(
          "maxAttempts" to maxAttempts.toString()
      ))

  fun inviteCodeInvalid(): AuthError {
    return AuthError("hub-auth-invite-code-invalid", "The registration invite code is invalid. You may have already used it to set your password. Try to log in with your current credentials.")
  }

  fun restorePasswordCodeInvalid(): AuthError {
    return AuthError("hub-auth-restore-password-code-invalid", "The password restore code is invalid. You may have already used it to reset your password. Try to log in with your current credentials.")
  }

  fun webauthnInvalidChallenge(): AuthError = AuthError("webauthn-invalid-challenge", "Invalid hardware token response")
  fun webauthnFailedLogin(): AuthError = AuthError("webauthn-login-failed", "Hardware token login failed. Check server logs for details.")
  /**
   * The rejected origin is returned under the "origin" property.
   */
  fun webauthnInvalidOrigin(origin: String): AuthError = AuthError(
      "webauthn-invalid-origin",
      "Domain \"${origin}\" is not registered for access",
      additionalProperties = mapOf("origin" to origin))
}
