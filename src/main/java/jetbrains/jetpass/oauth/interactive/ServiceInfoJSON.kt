package jetbrains.jetpass.oauth.interactive

/**
 * A service as the approval page shows it; every field defaults to null.
 */
class ServiceInfoJSON {
    var name: String? = null
    var description: String? = null
    var icon: String? = null
    var url: String? = null
}
