package jetbrains.jetpass.oauth.interactive

import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import jetbrains.jetpass.oauth2.server.AuthError
import jetbrains.jetpass.oauth2.server.getAuthParameters
import mu.KLogging

/**
 * Runs the interactive actions. The plain form lets exceptions pass, so that daoAction still sees a
 * DataAccessException; the named forms log a failure and turn it into an AuthError.
 */
object GodMode : KLogging() {
    fun <T> eval(action: () -> T): T = action()

    fun eval(action: String, fn: () -> Response, handleError: (AuthError) -> Response): Response {
        return try {
            fn()
        } catch (e: Exception) {
            logger.warn(e) { "$action failed" }
            handleError(AuthErrors.authFailed(e.message))
        }
    }

    /**
     * A failure goes back to failUrl with the request's auth parameters.
     */
    fun eval(action: String, failUrl: URI, request: HttpServletRequest, fn: () -> Response): Response =
        eval(action, fn) { it.failed(failUrl, request.getAuthParameters()) }
}
