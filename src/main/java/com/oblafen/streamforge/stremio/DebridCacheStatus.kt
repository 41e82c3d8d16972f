/*
 * Result of DebridCache.detect; UNKNOWN means no rule matched.
 */
package com.oblafen.streamforge.stremio

enum class DebridCacheStatus { CACHED, DOWNLOAD_REQUIRED, UNKNOWN }
