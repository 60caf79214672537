// Stand-in for the host's password policy exception.
package jetbrains.jetpass.userManagement.persistence.password

class WeakPasswordValidationException(val messageId: String) : RuntimeException("The password is too weak: $messageId")
