/*
 * Pairs a local profile's id with its name; data-class equality compares both fields.
 */
package com.oblafen.streamforge.library

data class LocalProfile(val id: String, val name: String)
