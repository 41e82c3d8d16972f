package com.oblafen.streamforge.ui

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.auth.PasskeyClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * List item with a full-width passkey sign-in button. It is enabled only when there is a host
 * activity and no account operation is loading.
 */
private class ProfilesPageSignInItem(
    private val activity: Activity?,
    private val accountState: AccountState,
    private val scope: CoroutineScope,
    private val accounts: AccountManager,
    private val passkeyClient: PasskeyClient,
    private val passkeyNotice: MutableState<String?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        val dirty = changed
        // Bit 16 set with bit 1 clear means nothing relevant changed. If the composer also allows
        // skipping, the previous output is reused and the button is not rebuilt.
        if ((dirty and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1021509820, dirty, -1, "com.oblafen.streamforge.ui.ProfilesPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StreamForgeScreen.kt:8901)")
            }
            OutlinedButton(
                onClick = {
                    // Passkey sign-in needs a host activity; without one the click does nothing.
                    activity?.let { activity ->
                        scope.launch {
                            // On success the account goes to accounts.signInWithPasskeyResult. On
                            // failure its localized message becomes the notice, and a null message
                            // clears the notice.
                            passkeyClient
                                .signIn(
                                    activity = activity,
                                    onAccount = accounts::signInWithPasskeyResult,
                                    ).onFailure { error ->
                                    passkeyNotice.value = error.localizedMessage
                                }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = activity != null && !accountState.loading,
                content = `ComposableSingletons$StreamForgeScreenKt`.lambda_166,
                `$composer` = composer,
                `$changed` = 805306416,
                `$default` = 504,
            )
            // Paired with the traceEventStart above. Both run only while tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
