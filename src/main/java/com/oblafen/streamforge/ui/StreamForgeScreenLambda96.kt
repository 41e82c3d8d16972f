/*
 * Holds every input of the player view and acts as a composable content function: each call with a
 * Composer and a $changed value passes all captured fields, in declaration order, to
 * playerContent, followed by those two values. Captured values are fixed per instance, so changed
 * inputs need a new instance; only the Composer and $changed vary from call to call.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.Composer
import com.oblafen.streamforge.cast.CastPlaybackController
import com.oblafen.streamforge.library.BingeMode
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.stremio.StremioVideo

/**
 * Neighbouring fields often share a type: text1, text2, text3 and text6 are String, callback4 and
 * callback5 are (Boolean) -> Unit, action1 to action3 are () -> Unit, and int1 to int8 are Int, so
 * a reordering here or in invoke still type-checks but misroutes values.
 */
class StreamForgeScreenLambda96(
    private val controller: MpvController,
    private val text1: String,
    private val text2: String,
    private val text3: String,
    private val text4: String?,
    private val list1: List<Quality?>,
    private val text5: String?,
    private val text6: String,
    private val float1: Float,
    private val text7: String?,
    private val list2: List<*>,
    private val list3: List<Int?>,
    private val video: StremioVideo?,
    private val callback1: (StremioVideo?) -> Unit,
    private val int1: Int,
    private val int2: Int,
    private val mode: BingeMode,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val title: SavedTitle?,
    private val float2: Float,
    private val list4: List<PlaybackPreferenceRow?>,
    private val float3: Float,
    private val text8: String?,
    private val flag3: Boolean,
    private val text9: String?,
    private val map: Map<String?, Float?>,
    private val castController: CastPlaybackController?,
    private val list5: List<StremioVideo?>,
    private val stream: StremioStream?,
    private val long1: Long,
    private val callback2: (Long) -> Unit,
    private val callback3: (String) -> Unit,
    private val callback4: (Boolean) -> Unit,
    private val callback5: (Boolean) -> Unit,
    private val callback6: (String, String?, Boolean) -> Unit,
    private val action1: () -> Unit,
    private val action2: () -> Unit,
    private val action3: () -> Unit,
    private val int3: Int,
    private val int4: Int,
    private val int5: Int,
    private val int6: Int,
    private val int7: Int,
    private val int8: Int
) : Function2<Composer, Int, Unit> {
    // Every argument except the last two is the value captured at construction; the Composer and
    // $changed arrive per call and go after int8. list2 is List<*>, so its element type is not
    // checked at this point.
    override operator fun invoke(`$composer`: Composer, `$changed`: Int) {
        playerContent(
            controller,
            text1,
            text2,
            text3,
            text4,
            list1,
            text5,
            text6,
            float1,
            text7,
            list2,
            list3,
            video,
            callback1,
            int1,
            int2,
            mode,
            flag1,
            flag2,
            title,
            float2,
            list4,
            float3,
            text8,
            flag3,
            text9,
            map,
            castController,
            list5,
            stream,
            long1,
            callback2,
            callback3,
            callback4,
            callback5,
            callback6,
            action1,
            action2,
            action3,
            int3,
            int4,
            int5,
            int6,
            int7,
            int8,
            `$composer`,
            `$changed`
        )
    }
}
