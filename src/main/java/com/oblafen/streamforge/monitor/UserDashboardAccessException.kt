/*
 * An Exception subclass that adds nothing beyond its message string.
 */
package com.oblafen.streamforge.monitor

class UserDashboardAccessException(message: String) : Exception(message)
