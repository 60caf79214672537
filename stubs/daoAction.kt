// Stand-in for the host's REST helper that turns a DataAccessException into an error response with its code.
package jetbrains.jetpass.rest.api.resource

import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.rest.dto.ErrorJSON

inline fun daoAction(block: () -> Response): Response = try {
    block()
} catch (e: DataAccessException) {
    Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(ErrorJSON(e.code ?: "data-access-error", e.message)).build()
}
