// Stand-in for the host's REST helpers: error JSON and classpath resources.
package jetbrains.jetpass.rest.common

import javax.ws.rs.NotFoundException
import javax.ws.rs.core.Response
import jetbrains.jetpass.oauth2.server.AuthError
import jetbrains.jetpass.rest.dto.ErrorJSON

fun AuthError.toJSON() = ErrorJSON(code, developerMessage)

fun Response.ResponseBuilder.classpathResourceEntity(path: String): Response.ResponseBuilder =
    entity(ErrorJSON::class.java.classLoader.getResourceAsStream(path) ?: throw NotFoundException(path))
