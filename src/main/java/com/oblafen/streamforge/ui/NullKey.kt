/*
 * Key function that gives null for every item, whatever it is.
 */
package com.oblafen.streamforge.ui

object NullKey : Function1<Any?, Any?>{
  override operator fun invoke(item: Any?): Any? = null 
}
