package com.oblafen.streamforge.ui

/** Sub-area of the Social experience. */
internal enum class SocialTab { FEED, FIND, PRIVACY, CONNECTIONS }
