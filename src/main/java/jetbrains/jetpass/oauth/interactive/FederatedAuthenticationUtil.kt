/*
 * Runs federated sign-in in two steps. The start step builds a State from the request's auth
 * parameters, puts it in the one-time store and lets the module's handler begin the provider
 * redirect. The land step asks the handler to restore that State from the returning request and
 * then logs the user in with it. Land can only find a State that start has stored, so start must
 * come first. Both steps go through one helper, which resolves the module by ID, checks it takes
 * servlet-request credentials and runs the work under GodMode.eval with an error callback.
 */
package jetbrains.jetpass.oauth.interactive

import java.util.concurrent.ExecutionException

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.oauth2.server.AuthError
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

object FederatedAuthenticationUtil {
    /**
     * Spring bean shared by both steps: start puts each State here, and land looks it up by the ID
     * the handler reads back.
     */
    val authStateStore: OneTimeStore<State> by SpringUtils.bean()

    fun startFederatedAuthentication(
        moduleID: String,
        request: HttpServletRequest,
        authUrl: AuthUrl,
        rememberMe: Boolean,
        proxy: Boolean
    ): Response {
        val authParameters = request.getAuthParameters()
        return moduleID.withFederatedAuthenticationHandler(
            "Federated auth start for module [$moduleID]",
            { _, handler ->
                val landingUri = handler.getReturnUri(authUrl)
                State(authParameters, rememberMe, landingUri, proxy).let { state ->
                    val stateId = authStateStore.put(state)
                    handler.start(request, state, stateId, authUrl)
                }
            },
            { it.loginFailed(authParameters) }
        )
    }

    fun landFederatedAuthentication(
        moduleID: String,
        request: HttpServletRequest,
        authUrl: AuthUrl
    ): Response {
        // Restored state, shared with the error handler to decide between login failure and fatal error
        var actionState: State? = null
        return moduleID.withFederatedAuthenticationHandler(
            "Federated auth land for module [$moduleID]",
            { module, handler ->
                val state = handler.restoreState(request, authUrl) { authStateStore[this] }
                // This is set before the null check so the error callback can tell a restored
                // State from a missing one.
                actionState = state
                if (state == null) {
                    AuthErrors.cantRestoreFederatedState().fatal()
                } else {
                    val credentials = ServletRequestCredentials(module.entity, request, state, authUrl)
                    val authParameters = state.authParameters
                    try {
                        LoginActions.login(credentials, authUrl.withParameters(authParameters), authParameters, state.isRememberMe)
                    } catch (ex: ExecutionException) {
                        // Unwrapping rethrows the underlying cause, so error handling sees the
                        // real failure and not the wrapper.
                        throw ex.cause ?: ex
                    }
                }
            },
            {
                // A missing or proxied State gives a fatal error; otherwise the user gets a login
                // failure with the saved parameters.
                actionState.let { s ->
                    if (s != null && !s.isProxied) {
                        it.loginFailed(s.authParameters)
                    } else {
                        it.fatal()
                    }
                }
            }
        )
    }

    private fun String.withFederatedAuthenticationHandler(
        action: String,
        fn: (XdAuthModule, FederatedAuthenticationHandler<*>) -> Response,
        handleError: (AuthError) -> Response
    ): Response {
        return GodMode.eval(action, {
            val module = XdAuthModule.resolve(this)
            if (module == null) {
                handleError(AuthErrors.unresolvedAuthProvider(this))
            } else {
                // Only modules that take servlet-request credentials pass, and the cast to a
                // federated handler below relies on this check.
                if (module.credentialsType != ServletRequestCredentials::class.java) {
                    handleError(AuthErrors.authUnsupported(module.name))
                } else {
                    fn(module, module.authenticationHandler as FederatedAuthenticationHandler<*>)
                }
            }
        }, handleError)
    }
}
