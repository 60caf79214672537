/*
 * Specializes the generic OneTimeStore for authentication State values.
 */
package jetbrains.jetpass.oauth.interactive

import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.core.store.OneTimeStore

class AuthStateStore : OneTimeStore<State>()
