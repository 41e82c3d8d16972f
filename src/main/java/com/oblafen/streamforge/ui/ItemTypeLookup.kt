package com.oblafen.streamforge.ui

/**
 * Every valid index maps to a null content type.
 */
private class ItemTypeLookup(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is only read for its bounds check; there is no content type.
        items[index]
        return null
    }
}
