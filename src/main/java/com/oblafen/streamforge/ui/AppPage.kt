/*
 * Lists the five top-level pages; unlike sibling enums, it is public.
 */
package com.oblafen.streamforge.ui

enum class AppPage { HOME, DISCOVER, AI, MY_STUFF, SETTINGS }
