package jetbrains.jetpass.oauth.interactive

import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils

/**
 * A top-level val can't be injected, so the bean is looked up through a delegate.
 */
private val urlProvider: FrontendURLProvider by SpringUtils.bean<FrontendURLProvider>()
