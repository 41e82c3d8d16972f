package com.oblafen.streamforge.ui

/**
 * Always returns null, whatever argument it is given.
 */
private val NullItemKey: (Any?) -> Nothing? = { null }
