package com.oblafen.streamforge.ai

/** A single AI suggestion as presented to the user. */
data class AiPick(
    val id: String = "",
    val title: String,
    val year: String? = null,
    val type: String? = null,
    val reason: String,
    val confidence: Int
)
