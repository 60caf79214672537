// Stand-in for the host's password restore exceptions.
package jetbrains.jetpass.userManagement.persistence

open class PasswordRestoreException(message: String) : RuntimeException(message)

class PasswordRestoreEmailNotFoundException(message: String) : PasswordRestoreException(message)
