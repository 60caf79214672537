// Stand-in for the host's DAO: messages under tokens, login with each kind of credentials, transactions.
package jetbrains.jetpass.dao.dnq.api

import java.util.concurrent.ConcurrentHashMap
import javax.naming.ldap.LdapName
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.CertificateCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.host.HostData
import jetbrains.jetpass.host.newId
import jetbrains.jetpass.oauth2.server.AuthError
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails

class JetPassDAOContainer {
    val jetPassAuthModuleDAO = JetPassAuthModuleDAO()
}

class LoginResult(val id: String)

class JetPassAuthModuleDAO {
    private val messages = ConcurrentHashMap<String, List<AuthError>>()

    fun putMessages(vararg codes: String): String = newId().also { messages[it] = codes.map { code -> AuthError(code) } }

    fun getMessages(token: String): List<AuthError>? = messages[token]

    fun login(credentials: Credentials, createSession: Boolean): LoginResult = legacyTransactional {
        val details = when (credentials) {
            is UsernamePasswordCredentials -> HostData.details.filterIsInstance<XdPasswordUserDetails>()
                .find { it.user.login == credentials.username || it.email?.email == credentials.username }
                ?.takeIf { it.password == credentials.password }
                ?: fail("Invalid username or password")
            is ServletRequestCredentials -> findDetails(credentials.request.getParameter("login"), credentials.moduleEntity.id)
                ?: fail("No user is linked to ${credentials.moduleEntity.name}")
            is CertificateCredentials -> {
                val cn = LdapName(credentials.certificates.first().subjectX500Principal.name).rdns.find { it.type == "CN" }?.value
                findDetails(cn.toString(), null) ?: fail("No user for the certificate $cn")
            }
            else -> fail("Unsupported credentials")
        }
        if (details.user.banned) fail("User ${details.user.login} is banned")
        LoginResult(details.uuid)
    }

    private fun findDetails(login: String?, authModuleId: String?): XdBaseUserDetails? =
        HostData.details.find { it.user.login == login && it.authModuleId == authModuleId }

    private fun fail(message: String): Nothing = throw DataAccessException(message)
}

inline fun <T> JetPassDAOContainer.daoTransaction(block: () -> T): T = legacyTransactional(block)
