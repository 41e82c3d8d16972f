/*
 * Function object that fills a LazyColumn: invoking it with the list scope forwards the seven
 * captured values, then that scope, to libraryListContent.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState

class StreamForgeScreenLambda31(
    private val libraryState: LibraryState,
    private val manager: LibraryManager,
    private val list: List<String>,
    private val value: Long,
    private val extraState: State<Boolean?>,
    private val extraList: List<String>,
    private val app: StreamForgeApp
) : (LazyListScope) -> Unit {
    /**
     * Arguments are positional; list and extraList are both List<String>, so swapping them still
     * type-checks but misroutes the data.
     */
    override operator fun invoke(`$this$LazyColumn`: LazyListScope): Unit {
        return libraryListContent(
            libraryState,
            manager,
            list,
            value,
            extraState,
            extraList,
            app,
            `$this$LazyColumn`
        )
    }
}
