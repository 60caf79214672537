package jetbrains.jetpass.oauth.interactive
