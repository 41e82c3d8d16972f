package com.oblafen.streamforge.ui

/** Section within My Stuff. */
internal enum class MyStuffTab { HOME, SAVED, WATCHED, DOWNLOADS, LISTS, RATED, HISTORY }
