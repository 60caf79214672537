// Stand-in for the host's auth module entities: password, federated (github, google) and certificate modules.
package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.ui.json.AuthModuleJSON
import jetbrains.jetpass.host.HostData
import kotlinx.dnq.query.XdQuery

open class XdAuthModule(val id: String, val name: String, val disabled: Boolean, val ordinal: Int, val credentialsType: Class<out Credentials>) {
    open val authenticationHandler: Any? get() = null
    val entity: XdAuthModule get() = this

    fun isApplicable(credentialsClass: Class<*>) = credentialsType.isAssignableFrom(credentialsClass)

    open fun getAuthModuleDescriptor(authUrl: AuthUrl): AuthModuleJSON? = AuthModuleJSON(id, name, null)

    companion object {
        // Wraps the in-memory list in this stub's eager XdQuery; in kotlinx.dnq, an entity type's
        // all() gives a lazy query over the store.
        fun all() = XdQuery(HostData.modules)
        fun resolve(id: String) = HostData.modules.find { it.id == id }
    }
}

open class XdFederatedAuthModule(id: String, name: String, disabled: Boolean, ordinal: Int, val authorizeUrl: String) :
    XdAuthModule(id, name, disabled, ordinal, ServletRequestCredentials::class.java) {
    override val authenticationHandler = FederatedAuthenticationHandler(this)

    override fun getAuthModuleDescriptor(authUrl: AuthUrl) = AuthModuleJSON(id, name, authUrl.getFederatedStartURL(id))
}
