/*
 * Turns a friend-request index into the key lambda's result for items[index].
 */
package com.oblafen.streamforge.ui

class SocialFriendRequestsKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
