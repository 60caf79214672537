// Stand-in for the host's OAuth request parameter values.
package com.intellij.hub.auth.request

object AuthRequestParameter {
    enum class RequestCredentials { DEFAULT, SKIP }
}
