/*
 * Makes a Hebrew-capable font directory available to the subtitle renderer and builds the style
 * strings that select the FAMILY font. install copies the bundled asset once into files/fonts and
 * returns that directory. If that fails, it returns the system fonts directory when a Noto Sans
 * Hebrew file is found there, or null otherwise. styleOverrides and forceStyle produce the same
 * choices in two key formats, with or without the Default. prefix.
 */
package com.oblafen.streamforge.player

import android.content.Context
import java.io.File

/**
 * Copies the bundled Heebo font into an app-owned fonts directory for subtitle rendering.
 * If that fails, the system directory holding Noto Sans Hebrew is used when present.
 */
object SubtitleFonts {
    const val FAMILY = "Heebo"
    const val ASSET_PATH = "fonts/Heebo-Regular.ttf"
    private const val FILE_NAME = "Heebo-Regular.ttf"

    fun install(context: Context): File? {
        val directory = File(context.applicationContext.filesDir, "fonts")
        if (!directory.exists() && !directory.mkdirs()) return existingSystemHebrewDir()
        val target = File(directory, FILE_NAME)
        val installed = runCatching {
            // A non-empty copy from an earlier run is reused without reopening the asset.
            if (target.length() > 0) return@runCatching true
            context.assets.open(ASSET_PATH).use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            target.length() > 0
        }.getOrDefault(false)
        if (installed) return directory
        // Removes a partial copy so that the next call does not mistake it for an installed font.
        target.delete()
        return existingSystemHebrewDir()
    }

    fun styleOverrides(background: Boolean): String =
        if (background) {
            "Default.Fontname=$FAMILY,Default.BorderStyle=4,Default.Outline=3," +
                "Default.Shadow=0,Default.BackColour=&H4D000000&"
        } else {
            "Default.Fontname=$FAMILY"
        }

    fun forceStyle(background: Boolean): String =
        if (background) {
            "Fontname=$FAMILY,BorderStyle=4,Outline=3,Shadow=0," +
                "BackColour=&H4D000000&,OutlineColour=&H4D000000&"
        } else {
            "Fontname=$FAMILY"
        }

    private fun existingSystemHebrewDir(): File? = listOf(
        "/system/fonts/NotoSansHebrew-Regular.ttf",
        "/system/fonts/NotoSansHebrew[wght].ttf"
    ).map(::File)
        .firstOrNull { it.isFile && it.length() > 0 }
        ?.parentFile
}
