// Stand-in for the host's Google module: a federated module whose provider is the stand-in on this machine.
package jetbrains.jetpass.auth.module.google.dnq.xd

import jetbrains.jetpass.host.HostData
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdFederatedAuthModule

class XdGoogleAuthModule(id: String, name: String, disabled: Boolean, ordinal: Int, authorizeUrl: String) :
    XdFederatedAuthModule(id, name, disabled, ordinal, authorizeUrl) {
    companion object {
        val activeID: String? get() = HostData.modules.find { it is XdGoogleAuthModule && !it.disabled }?.id
    }
}
