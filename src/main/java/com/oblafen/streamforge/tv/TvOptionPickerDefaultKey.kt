package com.oblafen.streamforge.tv

// Default content type for lazy items: none.
private class TvOptionPickerDefaultKey : (Any?) -> Void? {
    /**
     * Always null, so every item shares the same content type.
     */
    override fun invoke(value: Any?): Void? = null
}
