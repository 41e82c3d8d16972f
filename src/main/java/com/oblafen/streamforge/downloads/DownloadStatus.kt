/*
 * Lifecycle states of an offline download; OfflineDownload starts in QUEUED unless a status is
 * given.
 */
package com.oblafen.streamforge.downloads

enum class DownloadStatus { QUEUED, DOWNLOADING, COMPLETE, FAILED, CANCELLED }
