/*
 * Plain holder for four social tallies, each defaulting to zero.
 */
package com.oblafen.streamforge.social

data class SocialCounts(
    val following: Int = 0,
    val followers: Int = 0,
    val friends: Int = 0,
    val pendingRequests: Int = 0,
)
