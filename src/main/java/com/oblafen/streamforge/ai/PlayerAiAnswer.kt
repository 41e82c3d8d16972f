/*
 * Holds a player AI answer with a context note, confidence and optional error.
 */
package com.oblafen.streamforge.ai

data class PlayerAiAnswer(
    val answer: String = "",
    val contextNote: String = "",
    val confidence: Int = 0,
    val error: String? = null,
)
