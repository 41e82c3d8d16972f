package com.oblafen.streamforge.monitor

/**
 * Holds only a message. No cause is passed to the superclass.
 */
class DiagnosticAccessException(message: String) : Exception(message)
