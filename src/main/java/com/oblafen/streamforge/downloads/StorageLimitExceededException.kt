package com.oblafen.streamforge.downloads

/** Signals that a download would exceed the storage limit. */
class StorageLimitExceededException(message: String) : Exception(message)
