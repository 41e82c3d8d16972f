package com.oblafen.streamforge.ui

/**
 * Yields no value for a lazy Details list item.
 */
private val DetailsNoKey: (Any) -> Any? = { null }
