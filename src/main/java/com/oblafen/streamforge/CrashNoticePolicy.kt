/*
 * Decides whether to show a crash notice: only when an unseen crash exists, no saved state was
 * restored, and the launch didn't come from Recents.
 */
package com.oblafen.streamforge

import android.content.Intent

object CrashNoticePolicy {
    const val FLAG_LAUNCHED_FROM_HISTORY = Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY

    fun shouldPromptOnLaunch(
        hasUnseenRealCrash: Boolean,
        restoredFromSavedState: Boolean,
        intentFlags: Int
    ): Boolean = hasUnseenRealCrash &&
        !restoredFromSavedState &&
        (intentFlags and FLAG_LAUNCHED_FROM_HISTORY) == 0
}
