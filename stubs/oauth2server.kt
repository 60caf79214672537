// Stand-in for the host's OAuth2 server: auth errors, auth parameters, URI helpers, session cookies and approvals.
package jetbrains.jetpass.oauth2.server

import java.net.URI
import java.util.Base64
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.core.NewCookie
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import org.glassfish.jersey.uri.UriComponent

class AuthError(val code: String, val developerMessage: String? = null, val additionalProperties: Map<String, String> = emptyMap())

private val AUTH_PARAMETERS = listOf("response_type", "client_id", "redirect_uri", "scope", "state", "request_credentials")

fun HttpServletRequest.getAuthParameters(): Map<String, String> =
    AUTH_PARAMETERS.mapNotNull { name -> getParameter(name)?.let { name to it } }.toMap()

fun AuthError.redirectToUri(uri: URI, params: Map<String, String>): Response = Response.seeOther(
    UriBuilder.fromUri(uri).copyParams(params).copyParams(additionalProperties)
        .q("error", code).q("error_description", developerMessage).build()
).build()

fun UriBuilder.copyParams(params: Map<String, String>): UriBuilder =
    apply { params.forEach { (name, value) -> replaceQueryParam(name, UriComponent.encodeTemplateNames(value)) } }

fun UriBuilder.q(name: String, value: String?): UriBuilder = if (value == null) this else copyParams(mapOf(name to value))

fun URI.getQueryParameters(): Map<String, String> = UriComponent.decodeQuery(this, true).mapValues { it.value.first() }

fun URI.builder(): UriBuilder = UriBuilder.fromUri(this)

class UserSession(val user: XdUser)

/** Reads the session cookie that setCookieData wrote and checks its secret. */
fun HttpServletRequest.getUserSession(create: Boolean): UserSession? {
    val value = cookies?.find { it.name == CookieHandler.COOKIE }?.value ?: return null
    val parts = runCatching { String(Base64.getUrlDecoder().decode(value)).split(":", limit = 2) }.getOrNull()
    if (parts == null || parts.size != 2) return null
    val guest = XdRoots.guest
    if (guest != null && guest.uuid == parts[0]) return if (parts[1] == CookieHandler.GUEST_SECRET) UserSession(guest) else null
    return XdBaseUserDetails.resolve(parts[0])?.takeIf { parts[1] in it.secrets }?.let { UserSession(it.user) }
}

object CookieHandler {
    const val COOKIE = "SESSION"
    const val GUEST_SECRET = "guest"

    fun getEncoder(data: CookieData) = Encoder(data)

    class Encoder(private val data: CookieData) {
        fun encode(secret: String): String = Base64.getUrlEncoder().encodeToString("${data.uuid}:$secret".toByteArray())
    }

    class CookieData(val sessionOnly: Boolean, val uuid: String, val maxAge: PersistentMaxAgeInfo)
}

class PersistentMaxAgeInfo(val seconds: Int = 30 * 24 * 3600)

fun Response.ResponseBuilder.setCookieData(data: CookieHandler.CookieData, value: String): Response.ResponseBuilder =
    cookie(NewCookie(CookieHandler.COOKIE, value, "/", null, null,
        if (data.sessionOnly) NewCookie.DEFAULT_MAX_AGE else data.maxAge.seconds, false, true))

/** The host's OAuth2 authorization endpoint: logins redirect to it; it is not served here. */
@Path("/oauth2")
class Oauth2Resource {
    @GET
    @Path("/auth")
    fun auth(): Response = throw NotFoundException("The OAuth2 endpoint belongs to the host")
}

/** A client approval for the signed-in user's request. */
class ApproveAction(val user: XdUser, val authParameters: Map<String, String>) {
    val client: XdService = XdService.resolve(authParameters["client_id"]) ?: throw NotFoundException("Unknown client")
    val scope: List<XdService> = authParameters["scope"].orEmpty().split(' ').mapNotNull { XdService.resolve(it) }

    fun approve() {
        user.approvedClients += client.uuid
    }
}
