/*
 * Reads and changes the track choices of an ExoPlayer whose selector is a DefaultTrackSelector.
 * findTrackGroups gathers the track groups of each renderer of one type from the current mapped
 * info. select turns Track values into renderer overrides, getTracks lists the choices with
 * display names, and getSelectedTrack reads an override back as a Track. Before mapped info
 * exists, none of them sees any tracks.
 */
package tv.evtaro.android

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import kotlin.sequences.sequence

fun ExoPlayer.select(vararg tracks: Track) {
    val types = mutableSetOf<Track.Type>()
    // filterTo keeps a track only when its type is new to the set, so a shorter list means two
    // tracks share a type, such as two AUDIO tracks.
    require(tracks.filterTo(mutableListOf()) { types.add(it.type) }.size == tracks.size) {
        "Failed to select multiple tracks of the same type: $tracks"
    }
    val trackSelector = trackSelector as DefaultTrackSelector
    val builder = trackSelector.buildUponParameters()
    for (track in tracks) {
        val found = findTrackGroups(track.type)
        // A type with no renderer in the current mapping is skipped.
        if (found.isEmpty()) continue

        // Auto re-enables each renderer of the type and clears its overrides, which leaves the
        // choice to the selector.
        if (track.isAuto()) {
            found.forEach { (_, rendererIndex) ->
                builder
                    .setRendererDisabled(rendererIndex, false)
                    .clearSelectionOverrides(rendererIndex)
            }
        } else {
            found.forEach { (trackGroups, rendererIndex) ->
                if (track.rendererIndex == rendererIndex) {
                    builder
                        .setRendererDisabled(rendererIndex, false)
                        .setSelectionOverride(
                            rendererIndex,
                            trackGroups,
                            DefaultTrackSelector.SelectionOverride(track.groupIndex, track.index)
                        )
                } else {
                    builder.setRendererDisabled(rendererIndex, true)
                }
            }
        }
    }
    trackSelector.setParameters(builder.build())
}

fun ExoPlayer.getTracks(type: Track.Type, autoTrackName: String): List<Track> = mutableListOf<Track>().apply {
    // Audio gets no auto entry.
    if (type != Track.Type.AUDIO) {
        this += Track.makeAuto(type, autoTrackName)
    }
    findTrackGroups(type).forEach { (trackGroups, rendererIndex) ->
        for (i in 0 until trackGroups.length) {
            val trackGroup = trackGroups[i]
            for (j in 0 until trackGroup.length) {
                // Inserting at index 0 reverses the order, so the last track of the last group
                // comes first and the auto entry, added earlier, ends up last.
                this.add(0, Track(type, j, buildTrackName(trackGroup.getFormat(j), type), i, rendererIndex))
            }
        }
    }
}

fun ExoPlayer.getSelectedTrack(type: Track.Type): Track? {
    val trackGroups = findTrackGroups(type)
    if (trackGroups.isEmpty()) {
        return null
    }

    val trackSelector = this.trackSelector as DefaultTrackSelector

    val selections = mutableListOf<Pair<DefaultTrackSelector.SelectionOverride, Int>>()

    trackGroups.forEach { (trackGroup, rendererIndex) ->
        trackSelector.parameters.getSelectionOverride(rendererIndex, trackGroup)?.let {
            selections += it to rendererIndex
        }
    }
    if (selections.isEmpty()) {
        return null
    }

    val selection = selections.first()
    // Only the first override found is returned, using its first track index and an empty name.
    return Track(type, selection.first.tracks[0], "", selection.first.groupIndex, selection.second)
}

private fun ExoPlayer.findTrackGroups(type: Track.Type): List<Pair<TrackGroupArray, Int>> {
    val trackSelector = this.trackSelector as DefaultTrackSelector
    val mappedInfo = trackSelector.currentMappedTrackInfo ?: return listOf()
    return sequence {
        for (rendererIndex in 0 until mappedInfo.rendererCount) {
            // A renderer matches when its renderer type equals type.value.
            if (getRendererType(rendererIndex) == type.value) {
                yield(mappedInfo.getTrackGroups(rendererIndex) to rendererIndex)
            }
        }
    }.toList()
}

private fun buildTrackName(format: Format, type: Track.Type): String {
    return when (type) {
        Track.Type.VIDEO -> buildResolutionString(format)
        Track.Type.AUDIO, Track.Type.TEXT -> buildIdentifyString(format)
        else -> "unknown"
    }
}

fun buildIdentifyString(format: Format): String {
    // Blank or undetermined languages are dropped. For example, id "2" with "en" gives "2 - en",
    // and either one alone appears without the dash.
    val language = format.language?.takeIf { it.isNotBlank() && it != C.LANGUAGE_UNDETERMINED } ?: ""
    val label = format.id ?: ""
    val delimiter = if (label.isNotEmpty() && language.isNotEmpty()) " - " else ""
    return "$label$delimiter$language"
}

/**
 * Returns an empty string when either dimension is unset, and otherwise a string such as
 * "1920x1080".
 */
private fun buildResolutionString(format: Format) =
    if (format.width != Format.NO_VALUE && format.height != Format.NO_VALUE) "${format.width}x${format.height}" else ""
