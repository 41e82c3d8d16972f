package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.auth.AccountManager

/**
 * Changes the account password and, on success, clears the dialog's fields and closes it.
 */
internal suspend fun changePasswordFromProfiles(
    accounts: AccountManager,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    showPasswordDialog: MutableState<Boolean>,
) {
    // When changePassword returns false, the fields and dialog stay as they are so the user can
    // retry. The confirm value is cleared here but never compared.
    if (accounts.changePassword(currentPassword.value, newPassword.value)) {
        currentPassword.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        showPasswordDialog.value = false
    }
}
