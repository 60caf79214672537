/*
 * Mutable holder returned as JSON by the login settings endpoint. All fields start null until
 * request.getLoginFormSettings fills them. The URL fields hold the endpoints for each login step,
 * and modules lists the auth modules on offer.
 */
package jetbrains.jetpass.oauth.interactive

import jetbrains.jetpass.auth.module.dnq.ui.json.AuthModuleJSON

class LoginFormSettingsJSON {
    var serviceName: String? = null
    var iconUrl: String? = null
    var passwordLoginUrl: String? = null
    var totpUrl: String? = null
    var webauthnUrl: String? = null
    var registerUrl: String? = null
    var emailVerification: EmailVerificationJSON? = null
    var restoreUrl: String? = null
    var restoreCodeUrl: String? = null
    var inviteUrl: String? = null
    var guestLoginUrl: String? = null
    var loginOnly: Boolean? = null
    var frontEndUrl: String? = null
    var modules: List<AuthModuleJSON>? = null
    var certificateLoginUrl: String? = null
}
