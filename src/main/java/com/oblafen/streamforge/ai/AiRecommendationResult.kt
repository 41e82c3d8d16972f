/*
 * Holds one AI recommendation reply: answer text, intent, picks and an optional error.
 */
package com.oblafen.streamforge.ai

data class AiRecommendationResult(
    val answer: String = "",
    val intent: String = "question",
    val picks: List<AiPick> = emptyList(),
    val error: String? = null,
)
