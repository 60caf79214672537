// Stand-in for the host's GitHub module: a federated module whose provider is the stand-in on this machine.
package jetbrains.jetpass.auth.module.github.dnq.xd

import jetbrains.jetpass.host.HostData
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdFederatedAuthModule

class XdGithubAuthModule(id: String, name: String, disabled: Boolean, ordinal: Int, authorizeUrl: String) :
    XdFederatedAuthModule(id, name, disabled, ordinal, authorizeUrl) {
    companion object {
        val activeID: String? get() = HostData.modules.find { it is XdGithubAuthModule && !it.disabled }?.id
    }
}
