// Stand-in for the host's password module, with the settings the login pages read.
package jetbrains.jetpass.auth.module.core.dnq.xd

import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.host.HostData
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

class XdCoreAuthModule(
    id: String, name: String, disabled: Boolean, ordinal: Int,
    val isRegistrationDisabled: Boolean, val reCaptchaEnabled: Boolean, val passwordRestoreEnabled: Boolean
) : XdAuthModule(id, name, disabled, ordinal, UsernamePasswordCredentials::class.java) {
    companion object {
        fun getInstance() = HostData.modules.filterIsInstance<XdCoreAuthModule>().first()
    }
}
