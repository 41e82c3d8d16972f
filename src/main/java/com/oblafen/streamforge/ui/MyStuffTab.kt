package com.oblafen.streamforge.ui

/** Section within My Stuff. */
private enum class MyStuffTab { HOME, SAVED, WATCHED, DOWNLOADS, LISTS, RATED, HISTORY }
