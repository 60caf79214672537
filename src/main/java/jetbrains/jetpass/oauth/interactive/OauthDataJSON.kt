/*
 * Holds the client, the requested scopes, the approval URL and a CSRF value.
 */
package jetbrains.jetpass.oauth.interactive

class OauthDataJSON {
    var client: ServiceInfoJSON? = null
    var scope: List<ServiceInfoJSON>? = null
    var approveUrl: String? = null
    var csrf: String? = null
}
