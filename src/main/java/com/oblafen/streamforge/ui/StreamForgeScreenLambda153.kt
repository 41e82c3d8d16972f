/*
 * Bundles an account state and five mutable state holders into a no-argument function that
 * forwards them, in order, to streamForgeScreenContent153. Because the holders themselves are
 * passed, the callee reads and writes their current values at call time.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.auth.AccountState
import kotlin.jvm.functions.Function0

class StreamForgeScreenLambda153(
    val accountState: AccountState,
    val isSigningIn: MutableState<Boolean>,
    val errorMessage: MutableState<String?>,
    val showDialog: MutableState<Boolean>,
    val passkeyName: MutableState<String>,
    val isLoading: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        streamForgeScreenContent153(
            accountState,
            isSigningIn,
            errorMessage,
            showDialog,
            passkeyName,
            isLoading
        )
    }
}
