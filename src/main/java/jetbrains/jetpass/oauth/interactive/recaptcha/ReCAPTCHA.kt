/*
 * Checks a reCAPTCHA token against the verify endpoint, which the recaptcha.verifyUrl system
 * property can override, and returns null on success or an AuthError otherwise.
 */
package jetbrains.jetpass.oauth.interactive.recaptcha

import javax.ws.rs.client.ClientBuilder

import jetbrains.jetpass.oauth.interactive.AuthErrors
import jetbrains.jetpass.oauth2.server.AuthError

import org.glassfish.jersey.uri.UriComponent

object ReCAPTCHA {

    /**
     * One client is created with the object and reused by every call.
     */
    private val client = ClientBuilder.newClient()
    private val VERIFY_URL: String = System.getProperty("recaptcha.verifyUrl", "https://www.google.com/recaptcha/api/siteverify")

    fun validate(reCaptchaResponse: String?,
                 remoteAddress: String?,
                 secret: String
    ): AuthError? {
        // A null token or address is sent as an empty string; encodeTemplateNames escapes braces
        // so values are not read as URI template variables.
        val verification = client
                .target(VERIFY_URL)
                .queryParam("secret", UriComponent.encodeTemplateNames(secret))
                .queryParam("response", UriComponent.encodeTemplateNames(reCaptchaResponse ?: ""))
                .queryParam("remoteip", UriComponent.encodeTemplateNames(remoteAddress ?: ""))
                .request()
                .get(Map::class.java)

        return if (verification["success"] as Boolean) {
            null
        } else {
            // Only the first error code is passed on; with no codes it gets null.
            val errorCodes = (verification["error-codes"] as List<String>?) ?: emptyList()
            AuthErrors.reCaptchaVerificationFailed(errorCodes.firstOrNull())
        }
    }
}
