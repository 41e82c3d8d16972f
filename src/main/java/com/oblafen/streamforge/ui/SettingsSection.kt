package com.oblafen.streamforge.ui

/** Sub-page selected from Settings' own menu. */
internal enum class SettingsSection { ADDONS, PLAYBACK, DOWNLOADS, SUBTITLES, ALERTS, SOCIAL, UPDATES, DIAGNOSTICS, DEVELOPER, PRO, PROFILES }
