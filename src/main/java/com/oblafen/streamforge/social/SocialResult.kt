/*
 * Wraps an optional value and an optional error message, both null by default.
 */
package com.oblafen.streamforge.social

data class SocialResult<T>(val value: T? = null, val error: String? = null)
