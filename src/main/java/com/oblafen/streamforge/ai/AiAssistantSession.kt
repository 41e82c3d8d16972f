package com.oblafen.streamforge.ai

/** A whole assistant session, restored as one coherent unit. */
data class AiAssistantSession(
    val question: String,
    val answer: String,
    val intent: String,
    val selectedType: String,
    val picks: List<AiPick>,
    val generatedAt: Long
)
