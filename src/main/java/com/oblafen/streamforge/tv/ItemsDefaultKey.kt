/*
 * Index-based key function that returns null for every index.
 */
package com.oblafen.streamforge.tv

object ItemsDefaultKey : (Int) -> Any? {

    override fun invoke(index: Int) = null
}
