// Stand-in for the host's transactions: one lock over the in-memory store.
package jetbrains.jetpass.dnq

import jetbrains.jetpass.host.HostData

inline fun <T> legacyTransactional(block: () -> T): T = synchronized(HostData) { block() }
