/*
 * Serves the legacy Google landing path by handing the request to the federated landing step under
 * the active Google module's ID. If no Google module is active, it answers with a not-found error.
 * It also serves the Google icon as a PNG from the classpath.
 */
package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BeanParam
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.rest.common.classpathResourceEntity

@Path("/cas/google")
@Produces("application/json;charset=UTF-8")
class LegacyCasGoogleResource {
    @GET
    @Path("/landing")
    fun getLanding(@Context request: HttpServletRequest, @BeanParam info: AuthUrlInfo): Response =
        XdGoogleAuthModule.activeID?.let {
            // The bean-bound AuthUrlInfo serves as the AuthUrl for the landing step.
            FederatedAuthenticationUtil.landFederatedAuthentication(it, request, info)
        } ?: throw NotFoundException("Google auth is not enabled or misconfigured")

    @GET
    @Path("/icon")
    @Produces("image/png")
    fun getIcon(): Response = Response.ok().classpathResourceEntity("img/google_icon.png").build()
}
