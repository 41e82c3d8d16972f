/*
 * The set of top-level screens the TV interface can navigate to.
 */
package com.oblafen.streamforge.tv

enum class TvDestination {
    FOR_YOU,
    DISCOVER,
    SEARCH,
    AI,
    MY_STUFF,
    SETTINGS
}
