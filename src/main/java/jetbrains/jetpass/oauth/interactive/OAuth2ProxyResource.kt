/*
 * Serves /oauth2/{module}/proxy by making the same startFederatedAuthentication call as
 * LoginSubresource.startFederated, except that the final flag is true. The class-level @Produces
 * applies to its response.
 */
package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BeanParam
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

@Path("/oauth2")
@Produces("application/json;charset=UTF-8")
class OAuth2ProxyResource {
    @GET
    @Path("/{module}/proxy")
    fun proxyAuthModuleToken(@PathParam("module") module: String,
                             @QueryParam("rememberMe") rememberMe: Boolean,
                             @Context request: HttpServletRequest,
                             @BeanParam info: AuthUrlInfo): Response {
        // This last argument is the only one that differs from LoginSubresource.startFederated,
        // which passes false.
        return FederatedAuthenticationUtil.startFederatedAuthentication(
                module,
                request,
                info,
                rememberMe,
                true
        )
    }
}
