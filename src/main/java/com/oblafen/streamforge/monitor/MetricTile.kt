package com.oblafen.streamforge.monitor

/**
 * One dashboard tile: a titled count with a short subtitle.
 */
data class MetricTile(val title: String, val value: Int, val subtitle: String)
