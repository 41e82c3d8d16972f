package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirm button of the password-reset dialog. One button drives both steps, switched by
 * resetCodeSent: "Send code" first, then "Reset password".
 */
private class ProfilesPageResetContent(
    private val scope: CoroutineScope,
    private val accounts: AccountManager,
    private val accountState: AccountState,
    private val resetCodeSent: MutableState<Boolean>,
    private val resetEmail: MutableState<String>,
    private val resetCode: MutableState<String>,
    private val resetNewPassword: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val resetConfirmPassword: MutableState<String>,
    private val showResetDialog: MutableState<Boolean>,
    private val resetNotice: MutableState<String?>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Recomposes unless the change bits equal 2, meaning nothing changed, and the composer
        // allows skipping.
        if ((((changed and 3) != 2) || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(-1219361849, changed, -1, "com.oblafen.streamforge.ui.ProfilesPage.<anonymous> (StreamForgeScreen.kt:8606)")
            }
            composer.startReplaceGroup(1411876770)
            val resetCodeSent: MutableState<Boolean> = this.resetCodeSent
            val resetEmail: MutableState<String> = this.resetEmail
            val resetCode: MutableState<String> = this.resetCode
            val resetNewPassword: MutableState<String> = this.resetNewPassword
            val email: MutableState<String> = this.email
            val password: MutableState<String> = this.password
            val resetConfirmPassword: MutableState<String> = this.resetConfirmPassword
            val showResetDialog: MutableState<Boolean> = this.showResetDialog
            val accounts: AccountManager = this.accounts
            val accountState: AccountState = this.accountState
            val resetNotice: MutableState<String?> = this.resetNotice
            // The click handler is rebuilt only when scope or accounts is a different instance.
            // Field values are read through the MutableState holders when the click runs, so
            // typing never needs a new handler.
            val dirty = composer.changedInstance(this.scope) or composer.changedInstance(this.accounts)
            var it: Any? = composer.rememberedValue()
            if (dirty || it == Composer.Empty) {
                val `value`: Any =
                    {
                        // Two steps: first request a code, then confirm it with the new password.
                        this.scope.launch {
                            // Step two: a code was already sent, so confirm it with the new
                            // password.
                            if (`ProfilesPage$lambda$1033`(resetCodeSent)) {
                                // A false result leaves every field and the dialog as they are, so
                                // the user can correct the input and retry.
                                if (accounts.confirmPasswordReset(
                                        email = `ProfilesPage$lambda$1018`(resetEmail),
                                        code = `ProfilesPage$lambda$1021`(resetCode),
                                        newPassword = `ProfilesPage$lambda$1024`(resetNewPassword),
                                    )
                                ) {
                                    `ProfilesPage$lambda$1004`(email, `ProfilesPage$lambda$1018`(resetEmail).trim())
                                    `ProfilesPage$lambda$1007`(password, "")
                                    `ProfilesPage$lambda$1022`(resetCode, "")
                                    `ProfilesPage$lambda$1025`(resetNewPassword, "")
                                    `ProfilesPage$lambda$1028`(resetConfirmPassword, "")
                                    // Resets the step flag so the next reset starts again at "Send
                                    // code".
                                    `ProfilesPage$lambda$1034`(resetCodeSent, false)
                                    `ProfilesPage$lambda$1016`(showResetDialog, false)
                                    `ProfilesPage$lambda$1037`(resetNotice, "Password reset. Sign in with your new password.")
                                }
                            } else {
                                // Step one. Only a true result advances to the code step; on false
                                // the button stays "Send code".
                                if (accounts.requestPasswordReset(`ProfilesPage$lambda$1018`(resetEmail))) {
                                    `ProfilesPage$lambda$1034`(resetCodeSent, true)
                                }
                            }
                        }
                        Unit
                    }
                composer.updateRememberedValue(`value`)
                it = `value`
            }
            val `function` = it as () -> Unit
            composer.endReplaceGroup()
            Button(
                `function`,
                null,
                if (!`ProfilesPage$lambda$1033`(resetCodeSent)) {
                    // Step one needs a non-blank email and no loading in progress.
                    `ProfilesPage$lambda$1018`(resetEmail).isNotBlank() &&
                        !accountState.loading
                } else {
                    // Step two needs a code of exactly 6 characters and a new password of at least
                    // 8 that equals the confirmation. For example, "123456" with "secret12" typed
                    // twice passes, while a 7-character password keeps the button disabled.
                    `ProfilesPage$lambda$1021`(resetCode).length == 6 &&
                        `ProfilesPage$lambda$1024`(resetNewPassword).length >= 8 &&
                        `ProfilesPage$lambda$1024`(resetNewPassword) == `ProfilesPage$lambda$1027`(resetConfirmPassword) &&
                        !accountState.loading
                },
                null,
                null,
                null,
                null,
                null,
                null,
                rememberComposableLambda(
                    -1596930121,
                    true,
                    { _: RowScope, innerComposer: Composer, innerChanged: Int ->
                        if ((((innerChanged and 17) != 16) || !innerComposer.skipping)) {
                            if (isTraceInProgress()) {
                                traceEventStart(-1596930121, innerChanged, -1, "com.oblafen.streamforge.ui.ProfilesPage.<anonymous>.<anonymous> (StreamForgeScreen.kt:8640)")
                            }
                            // Label follows the current step.
                            Text(
                                if (`ProfilesPage$lambda$1033`(resetCodeSent)) "Reset password" else "Send code",
                                null,
                                0L,
                                0L,
                                null,
                                null,
                                null,
                                0L,
                                null,
                                null,
                                0L,
                                0,
                                false,
                                0,
                                0,
                                null,
                                null,
                                innerComposer,
                                0,
                                0,
                                131070,
                            )
                            if (isTraceInProgress()) {
                                traceEventEnd()
                            }
                        } else {
                            innerComposer.skipToGroupEnd()
                        }
                    },
                    composer,
                    54,
                ),
                composer,
                805306368,
                506,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
