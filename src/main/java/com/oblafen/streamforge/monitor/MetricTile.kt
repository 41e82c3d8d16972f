package com.oblafen.streamforge.monitor

/**
 * Private at top level, so only code in this file can use it.
 */
private data class MetricTile(val title: String, val value: Int, val subtitle: String)
