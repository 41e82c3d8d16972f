/*
 * A Boolean extension that passes its own value to the library manager's
 * setPreferredDownloadPreferRd.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.library.LibraryManager

internal fun Boolean.saveAsPreferRdDownloads(libraryManager: LibraryManager) {
    libraryManager.setPreferredDownloadPreferRd(this)
}
