/*
 * Root of /oauth2/interactive. Each property getter is a JAX-RS subresource locator, so a request
 * under its sub-path goes to the instance that property holds, which is created once per resource
 * object.
 */
package jetbrains.jetpass.oauth.interactive

import javax.ws.rs.Path

@Path("/oauth2/interactive")
class Oauth2InteractiveResource {
    @get:Path("/login")
    val login = LoginSubresource()

    @get:Path("/register")
    val register = RegisterSubresource()

    @get:Path("/verification")
    val verifyEmail = VerifyEmailSubresource()

    @get:Path("/restore")
    val restore = RestorePasswordSubresource()

    @get:Path("/invite")
    val invite = InviteSubresource()

    @get:Path("/approval")
    val approval = ApprovalSubresource()
}
