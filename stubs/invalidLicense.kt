// Stand-in for the host's licence exception.
package jetbrains.ring.license

class InvalidLicenseException(message: String) : Exception(message)
