/*
 * Mutable holder for an email verification link, address and sent flag.
 */
package jetbrains.jetpass.oauth.interactive

class EmailVerificationJSON {
  var url: String? = null
  var email: String? = null
  /**
   * Stays false until something sets it.
   */
  var sent: Boolean = false
}
