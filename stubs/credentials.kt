// Stand-in for the host's authority API: credentials and the login context.
package jetbrains.jetpass.api.authority.module

interface Credentials

interface LoginContext {
    class Basic(val remoteAddr: String, val userAgent: String?, val clientId: String?) : LoginContext
}
