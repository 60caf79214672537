// Stand-in for the host's database and mail: one in-memory store filled from the JSON data file; mail goes to the log.
package jetbrains.jetpass.host

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.util.UUID
import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.auth.module.dnq.authentication.CertificateCredentials
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.*
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import mu.KLogging
import org.joda.time.DateTime

fun newId() = UUID.randomUUID().toString()

object HostData {
    val details = mutableListOf<XdBaseUserDetails>()
    val services = mutableListOf<XdService>()
    val modules = mutableListOf<XdAuthModule>()
    val tokens = mutableListOf<XdPasswordRestoreToken>()
    var guest: XdGuestUser? = null
    lateinit var rootService: XdRootService
    lateinit var settings: XdInternalSettings

    fun load(file: File) {
        val data = ObjectMapper().readTree(file)
        val s = data.path("settings")
        settings = XdInternalSettings(s.text("captchaSecretKey"), s.path("passwordMinLength").asInt(8), s.path("frontEndUrl").asText())
        val host = data.path("hostService").let { XdService(it.path("id").asText(), it.path("name").asText(), null, null, null) }
        rootService = data.path("rootService").let { XdRootService(it.path("id").asText(), it.path("name").asText(), it.text("icon"), host) }
        services += listOf(rootService, host) + data.path("services").map {
            XdService(it.path("id").asText(), it.path("name").asText(), it.text("applicationName"), it.text("homeUrl"), it.text("icon"))
        }
        guest = data.get("guest")?.takeIf { it.isObject }?.let { XdGuestUser(newId(), it.path("banned").asBoolean()) }
        modules += data.path("modules").map { module(it, s) }
        for (u in data.path("users")) {
            val totp = u.text("totpSecret")?.let { XdTwoFactorAuthentication(true, it) }
            val webauthn = u.get("webauthn")?.let { XdWebauthnDevice(true, it.path("credentialId").asText(), it.path("publicKey").asText()) }
            val user = XdUser(newId(), u.path("login").asText(), u.path("name").asText(), XdUserProfile(u.text("email")?.let { XdEmail(it) }),
                u.path("banned").asBoolean(), u.path("admin").asBoolean(), totp, webauthn)
            details += XdPasswordUserDetails(user, u.path("password").asText(), u.path("passwordChangeRequired").asBoolean())
            details += u.path("modules").map { XdBaseUserDetails(user, it.asText()) }
        }
        for (invite in data.path("invites")) {
            val invited = details.first { it.user.login == invite.path("login").asText() && it is XdPasswordUserDetails }
            tokens += XdPasswordRestoreToken(invite.path("code").asText(), invited, DateTime.now().plusDays(7))
        }
    }

    private fun module(m: JsonNode, s: JsonNode): XdAuthModule {
        val id = m.path("id").asText()
        val name = m.path("name").asText()
        val disabled = m.path("disabled").asBoolean()
        val ordinal = m.path("ordinal").asInt()
        return when (m.path("kind").asText()) {
            "core" -> XdCoreAuthModule(id, name, disabled, ordinal, s.path("registrationDisabled").asBoolean(),
                s.path("reCaptchaEnabled").asBoolean(), s.path("passwordRestoreEnabled").asBoolean())
            "github" -> XdGithubAuthModule(id, name, disabled, ordinal, m.path("authorizeUrl").asText())
            "google" -> XdGoogleAuthModule(id, name, disabled, ordinal, m.path("authorizeUrl").asText())
            "certificate" -> XdAuthModule(id, name, disabled, ordinal, CertificateCredentials::class.java)
            else -> throw IllegalArgumentException("Unknown module kind in ${m}")
        }
    }

    private fun JsonNode.text(name: String): String? = get(name)?.takeUnless { it.isNull }?.asText()
}

object Mail : KLogging() {
    fun send(to: String, subject: String, text: String) = logger.info { "Mail to $to, subject \"$subject\": $text" }
}
