/*
 * Gives the trailer preview row and dialog short names for Material icons. The arrows and volume
 * icons use the auto-mirrored variants, which flip in right-to-left layouts; Close and
 * NotInterested are not mirrored.
 */
package com.oblafen.streamforge.trailers

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotInterested

/** Icons of the preview row and the trailer dialog. */
internal object NavIcons {
    val ArrowRight = Icons.AutoMirrored.Filled.KeyboardArrowRight
    val ArrowLeft = Icons.AutoMirrored.Filled.KeyboardArrowLeft
    val Close = Icons.Filled.Close
    val VolumeOff = Icons.AutoMirrored.Filled.VolumeOff
    val VolumeOn = Icons.AutoMirrored.Filled.VolumeUp
    val NotInterested = Icons.Filled.NotInterested
}
