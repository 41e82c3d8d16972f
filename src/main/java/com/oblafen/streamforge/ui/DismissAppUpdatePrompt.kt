/*
 * Adapts the manager's prompt dismissal into a plain no-argument callback.
 */
package com.oblafen.streamforge.ui

import com.oblafen.streamforge.update.AppUpdateManager

internal class DismissAppUpdatePrompt(private val manager: AppUpdateManager) :
    Function0<Unit>{
  override operator fun invoke() {
    manager.dismissPrompt()
  }
}
