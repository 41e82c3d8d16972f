/*
 * Stores account, passkey, email sign-in and library sync dependencies together with their mutable
 * UI state, then runs them against a LazyListScope. Each invocation passes all nineteen fields in
 * declaration order, with the receiving scope last, to streamForgeScreenContent157 and returns its
 * Unit result. The MutableState holders are passed as they are, so reads and writes in the callee
 * reach the shared state the rest of the screen observes.
 */
package com.oblafen.streamforge.ui

import android.app.Activity
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.auth.PasskeyClient
import com.oblafen.streamforge.library.LibraryAccountBridge
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.CoroutineScope

/**
 * The Activity and CoroutineScope are held for the lifetime of this object and are passed through
 * unchanged on every call.
 */
class StreamForgeScreenLambda157(
    val accountState: AccountState,
    val accountManager: AccountManager,
    val isSigningIn: MutableState<Boolean>,
    val isLoading: MutableState<Boolean>,
    val errorMessage: MutableState<String?>,
    val showPasskeyDialog: MutableState<Boolean>,
    val showSignOutDialog: MutableState<Boolean>,
    val scope: CoroutineScope,
    val activity: Activity,
    val passkeyClient: PasskeyClient,
    val passkeyName: MutableState<String>,
    val passkeyStatus: MutableState<String>,
    val emailInput: MutableState<String>,
    val passwordInput: MutableState<String>,
    val showEmailSignIn: MutableState<Boolean>,
    val libraryAccountBridge: LibraryAccountBridge,
    val isSyncing: MutableState<Boolean>,
    val syncError: MutableState<String?>,
    val showSyncDialog: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope): Unit {
        // The LazyListScope argument is passed last, after every captured field. The callee's
        // positional parameters must match this order.
        return streamForgeScreenContent157(
            accountState,
            accountManager,
            isSigningIn,
            isLoading,
            errorMessage,
            showPasskeyDialog,
            showSignOutDialog,
            scope,
            activity,
            passkeyClient,
            passkeyName,
            passkeyStatus,
            emailInput,
            passwordInput,
            showEmailSignIn,
            libraryAccountBridge,
            isSyncing,
            syncError,
            showSyncDialog,
            p1
        )
    }
}
