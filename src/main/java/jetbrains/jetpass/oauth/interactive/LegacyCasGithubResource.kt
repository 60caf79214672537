/*
 * Serves the legacy GitHub landing path by handing the request to the federated landing step under
 * the active GitHub module's ID. If no GitHub module is active, it answers with a not-found error.
 * It also serves the GitHub icon as a PNG from the classpath.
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

import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.rest.common.classpathResourceEntity

@Path("/cas/github")
@Produces("application/json;charset=UTF-8")
class LegacyCasGithubResource {
    @GET
    @Path("/landing")
    fun getLanding(@Context request: HttpServletRequest, @BeanParam info: AuthUrlInfo): Response =
        XdGithubAuthModule.activeID?.let {
            // The bean-bound AuthUrlInfo serves as the AuthUrl for the landing step.
            FederatedAuthenticationUtil.landFederatedAuthentication(it, request, info)
        } ?: throw NotFoundException("GitHub auth is not enabled or misconfigured")

    @GET
    @Path("/icon")
    @Produces("image/png")
    fun getIcon(): Response = Response.ok().classpathResourceEntity("img/git_icon.png").build()
}
