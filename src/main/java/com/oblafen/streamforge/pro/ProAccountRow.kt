/*
 * One account row with identity fields, Pro flag and an optional update stamp.
 */
package com.oblafen.streamforge.pro

data class ProAccountRow(
    val email: String,
    val displayName: String? = null,
    val handle: String? = null,
    val proEnabled: Boolean = false,
    val updatedAt: String? = null
) {
    fun label(): String =
        listOfNotNull(displayName?.takeIf { it.isNotBlank() }, handle?.takeIf { it.isNotBlank() }?.let { "@$it" }, email.takeIf { it.isNotBlank() })
            .distinct()
            .joinToString(" · ")
}
