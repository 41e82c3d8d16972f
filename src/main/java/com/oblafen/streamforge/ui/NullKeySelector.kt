/*
 * A key selector that ignores its argument and always yields null.
 */
package com.oblafen.streamforge.ui

private val NullKeySelector: (Any?) -> Nothing? = { null }
