// Stand-in for the host's user store entities: users, their details, guest, services, settings, restore tokens and second factor.
package jetbrains.jetpass.userManagement.persistence.dnq

import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.host.HostData
import jetbrains.jetpass.host.Mail
import jetbrains.jetpass.host.newId
import jetbrains.jetpass.userManagement.persistence.PasswordRestoreEmailNotFoundException
import jetbrains.jetpass.userManagement.persistence.PasswordRestoreException
import jetbrains.jetpass.userManagement.persistence.password.WeakPasswordValidationException
import org.joda.time.DateTime

open class XdUser(
    val uuid: String,
    val login: String,
    val name: String,
    val profile: XdUserProfile?,
    val banned: Boolean = false,
    val isAdmin: Boolean = false,
    val twoFactorAuthentication: XdTwoFactorAuthentication? = null,
    val webauthnDevice: XdWebauthnDevice? = null
) {
    val approvedClients = mutableSetOf<String>()

    companion object {
        fun register(name: String, email: String, login: String, password: String, loginContext: LoginContext): XdBaseUserDetails =
            XdPasswordUserDetails(XdUser(newId(), login, name, XdUserProfile(XdEmail(email))), password).also { HostData.details += it }
    }
}

class XdUserProfile(val email: XdEmail?) {
    fun isEmailVerificationMessageSent() = email?.verificationSent == true
}

class XdEmail(val email: String) {
    var verificationSent = false

    fun sendVerification() {
        verificationSent = true
        Mail.send(email, "Verify your email", "verification code ${newId()}")
    }
}

/** A user's way to sign in: a password, or a federated module (authModuleId). */
open class XdBaseUserDetails(val user: XdUser, val authModuleId: String? = null) {
    val uuid = newId()
    val secrets = mutableSetOf<String>()
    val email: XdEmail? get() = user.profile?.email

    fun generateSecret() = newId().also { secrets += it }

    companion object {
        fun resolve(id: String) = HostData.details.find { it.uuid == id }
    }
}

class XdPasswordUserDetails(user: XdUser, var password: String, var passwordChangeRequired: Boolean = false) : XdBaseUserDetails(user) {
    fun checkPasswordStrength(password: String) {
        val minLength = XdInternalSettings.getInstance().passwordMinLength
        if (password.length < minLength) throw WeakPasswordValidationException("password-shorter-than-$minLength")
    }
}

class XdGuestUser(uuid: String, banned: Boolean) : XdUser(uuid, "guest", "Guest", null, banned)

object XdRoots {
    val rootService: XdRootService get() = HostData.rootService
    val guest: XdGuestUser? get() = HostData.guest
}

open class XdService(val uuid: String, val name: String, val applicationName: String?, val homeUrl: String?, val iconURI: String?) {
    companion object {
        fun resolve(id: String?) = HostData.services.find { it.uuid == id }
    }
}

class XdRootService(uuid: String, name: String, iconURI: String?, val hostService: XdService) : XdService(uuid, name, null, null, iconURI) {
    companion object {
        fun getInstance() = HostData.rootService
    }
}

class XdInternalSettings(val captchaSecretKey: String?, val passwordMinLength: Int, val frontEndUrl: String) {
    companion object {
        fun getInstance() = HostData.settings
    }
}

class XdPasswordRestoreToken(val code: String, val details: XdBaseUserDetails?, val validTill: DateTime) {
    /** Sets the password and spends the token. */
    fun restorePassword(password: String): XdBaseUserDetails {
        val passwordDetails = details as? XdPasswordUserDetails ?: throw PasswordRestoreException("The user has no password")
        passwordDetails.checkPasswordStrength(password)
        passwordDetails.password = password
        passwordDetails.passwordChangeRequired = false
        HostData.tokens -= this
        return passwordDetails
    }

    fun sendCode(email: String, service: XdService, uri: URI) = Mail.send(email, "Password restore for ${service.name}", uri.toString())

    companion object {
        fun createToken(email: String): XdPasswordRestoreToken {
            val details = HostData.details.filterIsInstance<XdPasswordUserDetails>().find { it.email?.email.equals(email, true) }
                ?: throw PasswordRestoreEmailNotFoundException("No user with email $email")
            return createToken(details.user, details, email, DateTime.now().plusHours(1), true)
        }

        fun createToken(user: XdUser, details: XdBaseUserDetails?, email: String?, validTill: DateTime, hashCode: Boolean) =
            XdPasswordRestoreToken(newId(), details, validTill).also { HostData.tokens += it }

        fun findToken(code: String) = HostData.tokens.find { it.code == code && it.validTill.isAfterNow }
            ?: throw PasswordRestoreException("The password restore code is unknown or expired")
    }
}

/** A second-factor step started after the password step, found again by its uuid. */
class XdSecondFactorSession(val uuid: String, val details: XdBaseUserDetails) {
    fun close() {
        sessions.remove(uuid)
    }

    companion object {
        private val sessions = ConcurrentHashMap<String, XdSecondFactorSession>()

        fun start(details: XdBaseUserDetails) = XdSecondFactorSession(newId(), details).also { sessions[it.uuid] = it }
        fun find(uuid: String) = sessions[uuid]
    }
}

class XdTwoFactorAuthentication(val enabled: Boolean, val secret: String) {
    fun startSession(details: XdBaseUserDetails) = XdSecondFactorSession.start(details)

    /** RFC 6238: HMAC-SHA1 over 30 second steps, 6 digits, one step of clock drift either way. */
    fun checkCode(code: String): Boolean {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(base32(secret), "HmacSHA1")) }
        val step = System.currentTimeMillis() / 30000
        return (-1..1).any { drift ->
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step + drift).array())
            val binary = ByteBuffer.wrap(hash, hash[19].toInt() and 15, 4).int and 0x7fffffff
            "%06d".format(binary % 1000000) == code
        }
    }

    private fun base32(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in text.uppercase().filter { it.isLetterOrDigit() }) {
            buffer = (buffer shl 5) or "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c)
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write(buffer shr bits and 0xff)
            }
        }
        return out.toByteArray()
    }
}

/** A registered WebAuthn device: base64url credential id and COSE public key. */
class XdWebauthnDevice(val enabled: Boolean, val credentialId: String, val publicKey: String) {
    fun startSession(details: XdBaseUserDetails) = XdSecondFactorSession.start(details)
}
