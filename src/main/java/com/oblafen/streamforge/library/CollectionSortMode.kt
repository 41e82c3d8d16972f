/*
 * Sort orders for collection contents: manual order, by name either way, newest first, or movies
 * or series ahead.
 */
package com.oblafen.streamforge.library

enum class CollectionSortMode {
    MANUAL,
    NAME_AZ, NAME_ZA,
    NEWEST,
    MOVIES_FIRST,
    SERIES_FIRST,
}
