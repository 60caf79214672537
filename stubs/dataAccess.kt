// Stand-in for the host's data access exception.
package jetbrains.jetpass.dao.api

class DataAccessException(message: String) : RuntimeException(message) {
    var code: String? = null
}
