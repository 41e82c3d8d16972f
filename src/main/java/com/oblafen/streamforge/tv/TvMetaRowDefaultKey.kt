package com.oblafen.streamforge.tv

// Default content type for lazy items: none.
private class TvMetaRowDefaultKey : (Any?) -> Void? {
    /**
     * Always null, so every item shares the same content type.
     */
    override fun invoke(item: Any?): Void? = null
}
