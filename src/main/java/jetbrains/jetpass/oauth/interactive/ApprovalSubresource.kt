package jetbrains.jetpass.oauth.interactive

import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BeanParam
import javax.ws.rs.Consumes
import javax.ws.rs.FormParam
import javax.ws.rs.GET
import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.server.ApproveAction
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.oauth2.server.getUserSession
import jetbrains.jetpass.spring.SpringUtils

class ApprovalSubresource {
    private val store: OneTimeStore<ApproveAction> by SpringUtils.bean()

    /**
     * The client and scope the signed-in user is asked to approve, with the csrf key the approval
     * form sends back.
     */
    @GET
    @Produces("application/json;charset=UTF-8")
    fun get(@Context request: HttpServletRequest, @BeanParam authUrl: AuthUrlInfo): OauthDataJSON = legacyTransactional {
        val session = request.getUserSession(false) ?: throw NotAuthorizedException("Not signed in")
        ApproveAction(session.user, request.getAuthParameters()).getOAuthData(store, authUrl)
    }

    /**
     * The csrf key is handed out once, so a used or unknown key is an error.
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    fun post(@FormParam("csrf") csrf: String, @BeanParam authUrl: AuthUrlInfo): Response = legacyTransactional {
        val action = store[csrf] ?: return@legacyTransactional AuthErrors.authFailed("Unknown or used approval key").fatal()
        action.approve()
        Response.seeOther(URI.create(authUrl.withParameters(action.authParameters).oAuth2AuthEndpoint)).build()
    }
}
