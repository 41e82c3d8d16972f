package com.oblafen.streamforge.ui

/** Sub-area of the Social experience. */
private enum class SocialTab { FEED, FIND, PRIVACY, CONNECTIONS }
