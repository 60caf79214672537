// Stand-in for the host's auth module DTO, as the login form lists a module.
package jetbrains.jetpass.auth.module.dnq.ui.json

class AuthModuleJSON(val id: String, val name: String, val url: String?)
