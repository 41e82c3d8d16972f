package com.oblafen.streamforge.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.oblafen.streamforge.auth.AccountState

/**
 * Dismiss button of the password-reset dialog.
 */
private class ProfilesPageCloseButton(
    private val accountState: AccountState,
    private val showResetDialog: MutableState<Boolean>,
    private val resetCodeSent: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        if ((((changed and 3) != 2) || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(-1096080183, changed, -1, "com.oblafen.streamforge.ui.ProfilesPage.<anonymous> (StreamForgeScreen.kt:8644)")
            }
            composer.startReplaceGroup(1411931921)
            val showResetDialog: MutableState<Boolean> = this.showResetDialog
            val resetCodeSent: MutableState<Boolean> = this.resetCodeSent
            var it: Any? = composer.rememberedValue()
            // Remembered once with no keys. The handler only writes the two captured MutableState
            // holders, so it never needs rebuilding.
            if (it == Composer.Empty) {
                // Closing also returns to step one, so reopening shows "Send code". The typed
                // email, code and passwords are not cleared.
                val `value`: Any =
                    {
                        `ProfilesPage$lambda$1016`(showResetDialog, false)
                        `ProfilesPage$lambda$1034`(resetCodeSent, false)
                        Unit
                    }
                composer.updateRememberedValue(`value`)
                it = `value`
            }
            val `function` = it as () -> Unit
            composer.endReplaceGroup()
            // Disabled while an account operation is loading, so the dialog cannot be dismissed
            // this way mid-request.
            TextButton(
                onClick = `function`,
                modifier = null,
                enabled = !accountState.loading,
                content = `ComposableSingletons$StreamForgeScreenKt`.lambda_150,
                `$composer` = composer,
                `$changed` = 805306374,
                `$default` = 506,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
