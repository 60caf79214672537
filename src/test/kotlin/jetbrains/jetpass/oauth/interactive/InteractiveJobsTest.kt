/*
 * Starts the host once with generated key stores, a generated WebAuthn key and patched test data.
 * Each test then drives one sign-in job over HTTP and checks the redirects, error codes, cookies
 * and JSON the server answers with. TOTP codes and WebAuthn assertions are computed in the test
 * itself, and mail is read from captured standard error. Several jobs hand out one-time values,
 * such as restore and invite codes, csrf keys and federated state, and the tests check that a
 * second use is refused.
 */
package jetbrains.jetpass.oauth.interactive

import com.yubico.internal.util.WebAuthnCodecs
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import jetbrains.jetpass.host.startHost
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Each job as a user sends it to the server that the start serves with test-data.json.
 */
class InteractiveJobsTest {
    companion object {
        /**
         * newHttpClient() never follows redirects, so each test sees the server's 303 and its
         * Location directly.
         */
        private val client = HttpClient.newHttpClient()
        /**
         * Its public half goes into the test data as the registered device key, and assertion()
         * signs with its private half by default.
         */
        private val webauthnKey = keyPair()
        private val certificates = Files.createTempDirectory("certificates").toFile()
        private lateinit var server: Server
        private lateinit var base: String

        @BeforeAll
        @JvmStatic
        fun start() {
            keytool("server", "localhost")
            keytool("alice", "alice")
            // keyStore names the server store and trustStore the client store, each with its
            // password; the certificate login test depends on this pairing.
            mapOf("keyStore" to "server", "trustStore" to "alice").forEach { (name, store) ->
                System.setProperty(name, File(certificates, "$store.p12").path)
                System.setProperty("${name}Password", "changeit")
            }
            System.setProperty("httpsPort", "0")
            // The COSE form of the generated public key replaces the @COSE_KEY@ placeholder, so
            // the device in the test data holds this run's key.
            val cose = WebAuthnCodecs.ecPublicKeyToCose(webauthnKey.public as ECPublicKey).base64Url
            val data = File.createTempFile("data", ".json").apply {
                writeText(InteractiveJobsTest::class.java.getResource("/test-data.json")!!.readText().replace("@COSE_KEY@", cose))
            }
            server = startHost(0, data)
            // Connector 0 is used as plain HTTP, and connector 1 as HTTPS in the certificate test.
            base = "http://localhost:${port(0)}"
        }

        private fun port(connector: Int) = (server.connectors[connector] as ServerConnector).localPort

        /**
         * The localhost SAN lets HTTPS hostname checks pass for either certificate, and a non-zero
         * keytool exit fails the setup.
         */
        private fun keytool(alias: String, cn: String) = assertEquals(0, ProcessBuilder(
            "${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-alias", alias, "-keyalg", "EC", "-dname", "CN=$cn",
            "-ext", "SAN=dns:localhost", "-keystore", "$certificates/$alias.p12", "-storepass", "changeit"
        ).inheritIO().start().waitFor())

        private fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    }

    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /**
     * Relative paths are resolved against base. A form or json body turns the request into a POST,
     * even when the form is empty; with neither, the request stays a GET.
     */
    private fun send(path: String, form: String? = null, cookie: String? = null, http: HttpClient = client, json: String? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI.create(if (path.startsWith("http")) path else base + path))
        cookie?.let { request.header("Cookie", "SESSION=$it") }
        form?.let { request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(it)) }
        json?.let { request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(it)) }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun HttpResponse<String>.location() = headers().firstValue("Location").orElse("")
    /**
     * Returns the SESSION value from the first Set-Cookie header, or an empty string when there is
     * no such header.
     */
    private fun HttpResponse<String>.cookie() = headers().firstValue("Set-Cookie").orElse("").substringAfter("SESSION=").substringBefore(";")
    /**
     * The value stays URL-encoded: for a Location ending in ?a=1&error=x, param("error") gives x,
     * and an absent name gives null.
     */
    private fun HttpResponse<String>.param(name: String) = Regex("[?&]$name=([^&]*)").find(location())?.groupValues?.get(1)
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * With no error given, the Location must carry no error parameter at all.
     */
    private fun assertRedirect(response: HttpResponse<String>, path: String, error: String? = null) {
        assertEquals(303, response.statusCode(), response.body())
        assertEquals(path, URI.create(response.location()).path, response.location())
        assertEquals(error, response.param("error"), response.location())
    }

    private fun assertSignedIn(response: HttpResponse<String>, endpoint: String = "/oauth2/auth") {
        assertRedirect(response, endpoint)
        assertTrue(response.cookie().isNotEmpty(), response.headers().toString())
    }

    /**
     * Posts with client_id=tracker and rememberMe=true; the default password is the login followed
     * by -password.
     */
    private fun login(user: String, password: String = "$user-password") =
        send("/oauth2/interactive/login?client_id=tracker", "username=$user&password=$password&rememberMe=true")

    /** What the host mails while the block runs (mail goes to the log). */
    private fun mail(block: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val err = System.err
        // Autoflush pushes each line into the buffer at once, and the finally block restores the
        // real stream even if the block fails.
        System.setErr(PrintStream(out, true))
        try { block() } finally { System.setErr(err) }
        return out.toString()
    }

    private fun totp(at: Long = System.currentTimeMillis()): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec("Hello!".toByteArray() + byteArrayOf(-34, -83, -66, -17), "HmacSHA1")) }
        // HMAC-SHA1 over the count of 30-second steps, written as eight big-endian bytes; for at =
        // 90000 ms the count is 3.
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(at / 30000).array())
        // Dynamic truncation: the low four bits of the last hash byte pick where four bytes are
        // read, the sign bit is masked off, and the rest modulo 10^6 is zero-padded to six digits.
        return "%06d".format((ByteBuffer.wrap(hash, hash[19].toInt() and 15, 4).int and 0x7fffffff) % 1000000)
    }

    @Test
    fun `login form settings`() {
        val json = send("/oauth2/interactive/login/settings?client_id=tracker").body()
        assertTrue(json.contains("\"serviceName\":\"Tracker\""), json)
        assertTrue(json.contains("\"guestLoginUrl\":\"$base/oauth2/interactive/login/guest?client_id=tracker\""), json)
        // The ids are checked in order, because the server lists enabled modules by their ordinal.
        assertTrue(Regex("\"id\":\"(\\w+)\"").findAll(json).map { it.groupValues[1] }.toList() == listOf("password", "certificate", "github"), json)
        assertTrue(json.contains("\"url\":\"$base/oauth2/interactive/login/github/start?client_id=tracker\""), json)
        // Without a session there is no email-verification block, and over plain HTTP no
        // certificate URL is offered, unlike the TLS request in the certificate test.
        assertTrue(json.contains("\"emailVerification\":null") && json.contains("\"certificateLoginUrl\":null"), json)
        assertTrue(send("/oauth2/interactive/login/settings").body().contains("\"serviceName\":\"Root\""))
        // A state parameter reaches the module start URLs still encoded.
        assertTrue(send("/oauth2/interactive/login/settings?state=%7Bx%7D").body().contains("start?state=%7Bx%7D"))
        val signedIn = send("/oauth2/interactive/login/settings", cookie = login("alice").cookie()).body()
        assertTrue(signedIn.contains("\"emailVerification\":{\"url\":\"$base/oauth2/interactive/verification\",\"email\":\"alice@example.com\""), signedIn)
    }

    @Test
    fun `password login and its mistakes`() {
        val ok = login("alice")
        assertSignedIn(ok)
        assertEquals("tracker", ok.param("client_id"))
        assertTrue(ok.headers().firstValue("Set-Cookie").get().contains("Max-Age"))
        assertRedirect(send("/oauth2/interactive/login", "username=&password=x"), "/app/login", "hub-auth-empty-username")
        assertRedirect(send("/oauth2/interactive/login", "username=alice&password="), "/app/login", "hub-auth-empty-password")
        assertRedirect(login("alice", "wrong"), "/app/login", "hub-auth-failed")
        val captcha = "username=alice&password=alice-password&g-recaptcha-response=token-1"
        assertSignedIn(send("/oauth2/interactive/login", captcha))
        // The same captcha token is accepted once and refused the second time.
        assertRedirect(send("/oauth2/interactive/login", captcha), "/app/login", "timeout-or-duplicate")
    }

    @Test
    fun `password change and weak password lead to the restore page with messages`() {
        val change = login("dave")
        assertTrue(change.location().startsWith("https://app.test/app/restore/"), change.location())
        // A login flagged for a password change ends at the restore page, with the first message
        // code as message.
        assertEquals("hub-auth-login-password-change-request", change.param("message"))
        val weak = login("carol", "short")
        assertTrue(weak.location().startsWith("https://app.test/app/restore/"), weak.location())
        // The messages token returns every code given to changePassword, in order; an unknown
        // token gives a 404.
        val messages = send("/oauth2/interactive/login/messages?token=${weak.param("messages_token")}").body()
        assertEquals("""[{"error":"hub-auth-login-password-policy-violated","error_description":null},""" +
                """{"error":"password-shorter-than-8","error_description":null}]""", messages)
        assertEquals(404, send("/oauth2/interactive/login/messages?token=unknown").statusCode())
    }

    @Test
    fun `TOTP second factor`() {
        val step = login("bob")
        assertRedirect(step, "/app/totp")
        val session = step.param("session")!!
        assertRedirect(send("/oauth2/interactive/login/totp", "code=${totp() xor 1}&session=$session"), "/app/login", "hub-auth-2fa-invalid-code")
        assertSignedIn(send("/oauth2/interactive/login/totp?client_id=tracker", "code=${totp()}&session=$session&rememberMe=true"))
        // The successful check closed the session, so even a valid code now reports an invalid
        // session.
        assertRedirect(send("/oauth2/interactive/login/totp", "code=${totp()}&session=$session"), "/app/login", "hub-auth-2fa-invalid-session")
    }

    /**
     * Flips the low bit of the last digit, so the code is always wrong: 123456 becomes 123457, and
     * 123457 becomes 123456.
     */
    private infix fun String.xor(bit: Int) = dropLast(1) + (last().digitToInt() xor bit)

    @Test
    fun `too many TOTP failures`() {
        val session = login("tom").param("session")!!
        // Six wrong codes raise the count to 6, which is above MAX_ATTEMPTS of 5, so the next
        // correct code is refused without being checked.
        repeat(6) { send("/oauth2/interactive/login/totp", "code=${totp() xor 1}&session=$session") }
        assertRedirect(send("/oauth2/interactive/login/totp", "code=${totp()}&session=$session"), "/app/login", "hub-auth-2fa-failure-attempts-exceeded")
    }

    /**
     * Builds the credential an authenticator would send for the server's challenge. The default
     * key and origin make it valid, and the tests swap them to forge one.
     */
    private fun assertion(challenge: String, key: KeyPair = webauthnKey, origin: String = "https://app.test"): String {
        val mapper = WebAuthnCodecs.json()
        val sha256 = { bytes: ByteArray -> MessageDigest.getInstance("SHA-256").digest(bytes) }
        val nonce = mapper.readTree(challenge).at("/publicKeyCredentialRequestOptions/challenge").asText()
        val clientData = mapper.writeValueAsBytes(mapOf("type" to "webauthn.get", "challenge" to nonce, "origin" to origin))
        // Authenticator data is the SHA-256 of the relying-party id app.test, then flags byte 1
        // for user present, then a four-byte signature counter of 1, 37 bytes in all.
        val authData = sha256("app.test".toByteArray()) + byteArrayOf(1, 0, 0, 0, 1)
        // The signature covers the authenticator data followed by the SHA-256 of the client data
        // JSON.
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(key.private); update(authData + sha256(clientData)); sign() }
        val response = mapOf("authenticatorData" to authData, "clientDataJSON" to clientData, "signature" to signature).mapValues { b64.encodeToString(it.value) }
        // The whole credential JSON is URL-encoded so it can travel as the challenge form field.
        return enc(mapper.writeValueAsString(mapOf("id" to "AQID", "type" to "public-key", "response" to response, "clientExtensionResults" to emptyMap<String, Any>())))
    }

    @Test
    fun `WebAuthn comes before TOTP and signs the user in`() {
        val step = login("wendy")
        assertRedirect(step, "/app/webauthn")
        val session = step.param("session")!!
        val challenge = send("/oauth2/interactive/login/webauthn?session=$session")
        assertEquals(200, challenge.statusCode())
        // rpId is the host of the front-end URL, which the assertion hashes into its authenticator
        // data.
        assertTrue(challenge.body().contains("\"rpId\":\"app.test\""), challenge.body())
        assertRedirect(send("/oauth2/interactive/login/webauthn", "session=$session&challenge=${assertion(challenge.body())}"), "/oauth2/auth")
    }

    @Test
    fun `WebAuthn mistakes`() {
        val session = login("wendy").param("session")!!
        val webauthn = "/oauth2/interactive/login/webauthn"
        // Signed over a made-up challenge before any GET, so the server holds no request for the
        // session.
        val early = assertion("""{"publicKeyCredentialRequestOptions":{"challenge":"AQID"}}""")
        assertRedirect(send(webauthn, "session=$session&challenge=$early"), "/app/login", "webauthn-invalid-challenge")
        // Each further case fetches a new challenge, because every POST consumes the stored one.
        val origin = assertion(send("$webauthn?session=$session").body(), origin = "https://evil.test")
        assertRedirect(send(webauthn, "session=$session&challenge=$origin"), "/app/login", "webauthn-invalid-origin")
        // A fresh key pair gives a signature that the registered public key cannot verify.
        val forged = assertion(send("$webauthn?session=$session").body(), keyPair())
        assertRedirect(send(webauthn, "session=$session&challenge=$forged"), "/app/login", "webauthn-login-failed")
    }

    @Test
    fun `guest login`() {
        val guest = send("/oauth2/interactive/login/guest?client_id=tracker")
        assertSignedIn(guest)
        // successGuest adds request_credentials=SKIP to the auth URL.
        assertEquals("SKIP", guest.param("request_credentials"))
    }

    /**
     * A federated start redirects to the provider, and its state parameter is what the landing
     * later presents.
     */
    private fun federatedStart(path: String): String {
        val start = send(path)
        assertEquals("provider.test", URI.create(start.location()).host)
        return start.param("state")!!
    }

    @Test
    fun `federated start and landing`() {
        val state = federatedStart("/oauth2/interactive/login/github/start?client_id=tracker&rememberMe=true")
        assertSignedIn(send("/oauth2/interactive/login/github/land?state=$state&login=alice"))
        // The state is one-time: a second landing cannot restore it and goes to the error page.
        assertRedirect(send("/oauth2/interactive/login/github/land?state=$state&login=alice"), "/app/error", "hub-auth-federated-cant-restore-state")
        assertRedirect(send("/oauth2/interactive/login/nope/start"), "/app/login", "hub-auth-federated-unresolved-provider")
        // The password module exists but does not support a federated start.
        assertRedirect(send("/oauth2/interactive/login/password/start"), "/app/login", "hub-auth-federated-auth-unsupported")
        val unlinked = federatedStart("/oauth2/interactive/login/github/start?client_id=tracker")
        assertRedirect(send("/oauth2/interactive/login/github/land?state=$unlinked&login=bob"), "/app/login", "hub-auth-failed")
        val twoFactor = federatedStart("/oauth2/interactive/login/github/start?client_id=tracker")
        // Federated landings pass through the second factor too, so this user is sent to the TOTP
        // step.
        assertRedirect(send("/oauth2/interactive/login/github/land?state=$twoFactor&login=tom"), "/app/totp")
    }

    @Test
    fun `proxied federated landing ends at the redirect_uri`() {
        val state = federatedStart("/oauth2/github/proxy?client_id=tracker&redirect_uri=${enc("https://tracker.test/done")}")
        val land = send("/oauth2/interactive/login/github/land?state=$state&login=alice")
        // A proxied start ends exactly at the client's redirect_uri, with the session cookie set.
        assertEquals("https://tracker.test/done", land.location())
        assertTrue(land.cookie().isNotEmpty())
    }

    @Test
    fun `certificate login`() {
        val keys = KeyManagerFactory.getInstance("PKIX").apply { init(load("alice"), "changeit".toCharArray()) }
        val trust = TrustManagerFactory.getInstance("PKIX").apply { init(load("server")) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        val https = "https://localhost:${port(1)}/oauth2/interactive/login"
        // The empty form makes this a POST, sent over TLS with the client certificate.
        val ok = send("$https/certificate?client_id=tracker", "", http = HttpClient.newBuilder().sslContext(tls).build())
        assertRedirect(ok, "/oauth2/auth")
        assertTrue(send("$https/settings", http = HttpClient.newBuilder().sslContext(tls).build()).body().contains("\"certificateLoginUrl\":\"$https/certificate\""))
        val none = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        // Without client keys the same POST fails and returns to the login page.
        assertRedirect(send("$https/certificate", "", http = HttpClient.newBuilder().sslContext(none).build()), "/app/login", "hub-auth-failed")
    }

    private fun load(store: String) = KeyStore.getInstance("PKCS12").apply { File(certificates, "$store.p12").inputStream().use { load(it, "changeit".toCharArray()) } }

    @Test
    fun `registration is refused by the licence`() {
        val register = send("/oauth2/interactive/register", "name=Zed&login=zed&email=zed@example.com&password=zed-password")
        assertRedirect(register, "/app/register", "hub-auth-license")
        assertRedirect(login("zed"), "/app/login", "hub-auth-failed")
    }

    @Test
    fun `send email verification`() {
        val cookie = login("alice").cookie()
        val sent = mail { assertRedirect(send("/oauth2/interactive/verification", "email=alice@example.com", cookie), "/app/verify-email") }
        assertTrue(sent.contains("Mail to alice@example.com"), sent)
        assertTrue(send("/oauth2/interactive/login/settings", cookie = cookie).body().contains("\"sent\":true"))
        // An address other than the profile's gives verification-changed; without a cookie the
        // request fails outright.
        assertRedirect(send("/oauth2/interactive/verification", "email=old@example.com", cookie), "/app/verify-email", "hub-auth-email-verification-changed")
        assertRedirect(send("/oauth2/interactive/verification", "email=alice@example.com"), "/app/verify-email", "hub-auth-email-verification-failed")
    }

    private fun restoreLink(email: String): String {
        // The answer is 204 whether or not the address is known. The link is the first http URL in
        // the mail, or an empty string when there is none.
        val sent = mail { assertEquals(204, send("/oauth2/interactive/restore?client_id=tracker", json = "\"$email\"").statusCode()) }
        return Regex("http://\\S+").find(sent)?.value ?: ""
    }

    @Test
    fun `password restore by mail`() {
        assertEquals("", restoreLink("nobody@example.com"))
        val link = restoreLink("rita@example.com")
        val code = URI.create(link).path.substringAfterLast('/')
        assertEquals("https://app.test/app/restore/$code?client_id=tracker", send(link).location())
        val bad = send("/oauth2/interactive/restore/unknown?client_id=tracker")
        assertRedirect(bad, "/oauth2/auth", "hub-auth-restore-password-code-invalid")
        // Even for an invalid code, the redirect carries client_id and the defaults DEFAULT and
        // token.
        assertEquals(listOf("tracker", "DEFAULT", "token"), listOf("client_id", "request_credentials", "response_type").map { bad.param(it) })
        // A short password is refused and sends the user back to the same restore page.
        assertRedirect(send("/oauth2/interactive/restore/password", "password=short&code=$code"), "/app/restore/$code", "hub-auth-failed")
        assertSignedIn(send("/oauth2/interactive/restore/password", "password=rita-new-password&code=$code"))
        assertRedirect(send("/oauth2/interactive/restore/password", "password=rita-other-password&code=$code"), "/app/restore/$code", "hub-auth-failed")
        assertSignedIn(login("rita", "rita-new-password"))
    }

    @Test
    fun `a restore code goes through the second factor first`() {
        val code = URI.create(restoreLink("bob@example.com")).path.substringAfterLast('/')
        val step = send("/oauth2/interactive/restore/$code")
        // A restore link for a user with TOTP goes to the second factor first.
        assertRedirect(step, "/app/totp")
        val totp = send("/oauth2/interactive/login/totp", "code=${totp()}&session=${step.param("session")}&resetPasswordCode=$code")
        // With resetPasswordCode, a passed TOTP leads to the restore page instead of signing the
        // user in.
        assertRedirect(totp, "/app/restore/$code")
    }

    @Test
    fun `accept an invite`() {
        assertSignedIn(send("/oauth2/interactive/invite", "code=invite-erin&password=erin-password"))
        assertRedirect(send("/oauth2/interactive/invite", "code=invite-erin&password=erin-password"), "/app/login", "hub-auth-invite-code-invalid")
        assertSignedIn(login("erin"))
    }

    @Test
    fun `approve a client`() {
        // The approval data is served only to a signed-in user, so the session cookie from a login
        // is sent.
        val data = send("/oauth2/interactive/approval?client_id=tracker&scope=tracker+host&redirect_uri=${enc("https://tracker.test/")}", cookie = login("alice").cookie()).body()
        assertTrue(data.startsWith("""{"client":{"name":"Tracker","description":"Tracker","icon":"/tracker.png","url":"https://tracker.test"},"scope":[{"name":"Tracker""""), data)
        assertTrue(data.contains("\"approveUrl\":\"$base/oauth2/interactive/approval\""), data)
        val csrf = Regex("\"csrf\":\"([^\"]+)\"").find(data)!!.groupValues[1]
        val approved = send("/oauth2/interactive/approval", "csrf=$csrf")
        assertRedirect(approved, "/oauth2/auth")
        assertEquals("https%3A%2F%2Ftracker.test%2F", approved.param("redirect_uri"))
        // A used csrf key is fatal and goes to the error page.
        assertRedirect(send("/oauth2/interactive/approval", "csrf=$csrf"), "/app/error", "hub-auth-failed")
    }

    @Test
    fun `legacy CAS landing and icons`() {
        val state = federatedStart("/oauth2/interactive/login/github/start")
        assertSignedIn(send("/cas/github/landing?state=$state&login=alice"))
        assertEquals(404, send("/cas/google/landing").statusCode())
        val icon = client.send(HttpRequest.newBuilder(URI.create("$base/cas/google/icon")).build(), HttpResponse.BodyHandlers.ofByteArray())
        assertEquals("image/png", icon.headers().firstValue("Content-Type").get())
        assertEquals("PNG", String(icon.body(), 1, 3))
        assertNull(send("/cas/github/icon").headers().firstValue("Location").orElse(null))
    }
}
