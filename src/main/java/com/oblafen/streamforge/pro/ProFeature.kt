/*
 * Lists the Pro features; each id is the key that ProEntitlementState.has looks up in its features
 * map.
 */
package com.oblafen.streamforge.pro

/**
 * defaultEnabledForPro is used only when the features map has no entry for the id; all four
 * entries keep the default of true.
 */
enum class ProFeature(
    val id: String,
    val title: String,
    val description: String,
    val defaultEnabledForPro: Boolean = true
) {
    OFFLINE_DOWNLOADS(
        id = "offline_downloads",
        title = "Offline downloads",
        description = "Save titles to this device and watch without a network."
    ),
    SMART_BINGE(
        id = "smart_binge",
        title = "Smart binge mode",
        description = "Auto-play the next episode with preferred source ranking."
    ),
    SCENE_ASK_AI_PLUS(
        id = "scene_ask_ai_plus",
        title = "Scene Ask AI Plus",
        description = "Richer scene answers using full subtitle context and multi-frame capture."
    ),
    COLLECTIONS(
        id = "collections",
        title = "Collections",
        description = "Create custom collections beyond Saved."
    )
}
