// Stand-in for the host's licence cache: its checker always refuses more users.
package jetbrains.jetpass.userManagement.persistence.license

import jetbrains.ring.license.InvalidLicenseException

class HubLicenseCache {
    val hostLicenseChecker = LicenseChecker()
}

class LicenseChecker {
    fun checkAllowsMoreUsers(): Unit = throw InvalidLicenseException("The licence does not allow more users")
}
