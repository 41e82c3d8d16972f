package com.oblafen.streamforge.ui

/** Default `contentType` for `items`: every item has no content type. */
private object NullContentType : (Any?) -> Any? {
    /**
     * Every item reports the same null type.
     */
    override fun invoke(p1: Any?): Any? = null
}
