// Stand-in for the host's certificate login: reads the TLS client certificates and logs in with them.
package jetbrains.jetpass.rest.common.certificates

import java.security.cert.X509Certificate
import javax.servlet.http.HttpServletRequest
import jetbrains.jetpass.auth.module.dnq.authentication.CertificateCredentials
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer

@Suppress("UNCHECKED_CAST")
fun HttpServletRequest.extractClientCertificates(): Array<X509Certificate> =
    getAttribute("javax.servlet.request.X509Certificate") as? Array<X509Certificate> ?: throw IllegalStateException("No client certificate")

fun loginWithCertificate(daoContainer: JetPassDAOContainer, request: HttpServletRequest) =
    daoContainer.jetPassAuthModuleDAO.login(CertificateCredentials(request.extractClientCertificates()), false)
