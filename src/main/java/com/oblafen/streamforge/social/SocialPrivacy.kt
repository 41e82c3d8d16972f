/*
 * Social privacy settings: every area defaults to friends, except currently watching and history,
 * which default to private.
 */
package com.oblafen.streamforge.social

data class SocialPrivacy(
  val discoverable: Boolean = true,
  val favorites: String = "friends",
  val likes: String = "friends",
  val ratings: String = "friends",
  val activity: String = "friends",
  val currentlyWatching: String = "private",
  val history: String = "private"
)
