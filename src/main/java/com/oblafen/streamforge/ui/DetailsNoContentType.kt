/*
 * Returns null for every item, so items carry no content type.
 */
package com.oblafen.streamforge.ui

private val DetailsNoContentType: (Any) -> Any? = { null }
