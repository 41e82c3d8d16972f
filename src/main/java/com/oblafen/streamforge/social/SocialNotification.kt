/*
 * Holds one social notification: its kind and message, plus optional actor, media and rating
 * details.
 */
package com.oblafen.streamforge.social

data class SocialNotification(
  val id: String,
  val kind: String,
  val message: String,
  val actorProfileId: String? = null,
  val actorName: String? = null,
  val actorHandle: String? = null,
  val mediaType: String? = null,
  val mediaId: String? = null,
  val mediaTitle: String? = null,
  val rating: Int? = null,
  val createdAt: String = ""
) {
  /**
   * True only for the two invitation kinds, not for their accepted follow-ups.
   */
  val isCollectionInvite: Boolean
    get() = kind == "collection_share" || kind == "collection_collaborate"
}
