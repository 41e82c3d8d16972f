/*
 * Three-state binge setting whose only values are OFF, ASK and AUTO.
 */
package com.oblafen.streamforge.library

enum class BingeMode { OFF, ASK, AUTO }
