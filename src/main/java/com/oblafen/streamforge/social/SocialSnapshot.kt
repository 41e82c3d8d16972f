/*
 * Pairs a list of feed items with a separate count and three string fields.
 */
package com.oblafen.streamforge.social

data class SocialSnapshot(
    val items: List<SocialFeedItem>,
    val count: Int,
    val version: String,
    val revision: String,
    val downloadReceipt: String
)
