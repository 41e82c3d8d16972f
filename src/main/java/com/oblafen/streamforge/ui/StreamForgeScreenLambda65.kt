/*
 * Function object that fills a LazyColumn with account content: invoking it with the list scope
 * forwards flag, the coroutine scope, accountState, app, extraState and mutable1 to mutable5, then
 * the list scope, to accountListContent.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.auth.AccountState
import kotlinx.coroutines.CoroutineScope

class StreamForgeScreenLambda65(
    private val flag: Boolean,
    private val scope: CoroutineScope,
    private val accountState: AccountState,
    private val app: StreamForgeApp,
    private val extraState: State<Boolean?>,
    private val mutable1: MutableState<Boolean?>,
    private val mutable2: MutableState<String?>,
    private val mutable3: MutableState<String?>,
    private val mutable4: MutableState<String?>,
    private val mutable5: MutableState<String?>
) : (LazyListScope) -> Unit {
    /**
     * Order must match accountListContent; mutable2 to mutable5 are all MutableState<String?>, so
     * a swap still type-checks yet routes values to the wrong parameter.
     */
    override operator fun invoke(`$this$LazyColumn`: LazyListScope): Unit {
        return accountListContent(
            flag,
            scope,
            accountState,
            app,
            extraState,
            mutable1,
            mutable2,
            mutable3,
            mutable4,
            mutable5,
            `$this$LazyColumn`
        )
    }
}
