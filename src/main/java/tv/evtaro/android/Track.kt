/*
 * Describes a selectable player track by type, index within its group, group index and renderer
 * index, plus a display name. makeAuto sets all three indices to -1 to mark an automatic-selection
 * entry. serializeToString and deserializeFromString turn the type value and the indices into
 * comma-separated text and back, dropping the name. Equality uses only type, group and index, so a
 * deserialized track equals the original one.
 */
package tv.evtaro.android

class Track(
    val type: Type,
    val index: Int,
    val name: String,
    val groupIndex: Int,
    val rendererIndex: Int
) {
    enum class Type(val value: Int) {
        UNKNOWN(-1),
        DEFAULT(0),
        AUDIO(1),
        VIDEO(2),
        TEXT(3),
        METADATA(5),
        CAMERA_MOTION(6),
        NONE(-2);

        companion object {
            fun from(value: Int): Type {
                // An unlisted value such as 4 throws NoSuchElementException instead of returning
                // UNKNOWN.
                return values().first { it.value == value }
            }
        }
    }

    companion object {
        const val TRACK_INDEX_AUTO = -1
        const val GROUP_INDEX_AUTO = -1
        const val RENDERER_INDEX_AUTO = -1

        @JvmStatic
        fun makeAuto(type: Type, name: String): Track {
            return Track(
                type = type,
                index = TRACK_INDEX_AUTO,
                name = name,
                groupIndex = GROUP_INDEX_AUTO,
                rendererIndex = RENDERER_INDEX_AUTO
            )
        }

        @JvmStatic
        fun deserializeFromString(str: String): Track? {
            val parts = str.split(",")
            // Example: "1,0,2,-1" gives an AUDIO track with index 0, group 2, renderer -1 and an
            // empty name; any other part count returns null.
            return if (parts.size == 4) Track(
                type = Type.from(parts[0].toInt()),
                index = parts[1].toInt(),
                name = "",
                groupIndex = parts[2].toInt(),
                rendererIndex = parts[3].toInt()
            ) else null
        }
    }

    override fun toString(): String {
        return name
    }

    /**
     * rendererIndex and name are ignored, so tracks differing only in those compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is Track
                && type == other.type
                && groupIndex == other.groupIndex
                && index == other.index
    }

    override fun hashCode(): Int {
        var result = type.value
        result = 31 * result + groupIndex
        result = 31 * result + index
        return result
    }

    /**
     * All three indices must be -1; a track with only some of them set to -1 is not auto.
     */
    fun isAuto(): Boolean {
        return index == TRACK_INDEX_AUTO &&
                groupIndex == GROUP_INDEX_AUTO &&
                rendererIndex == RENDERER_INDEX_AUTO
    }

    fun serializeToString(): String {
        return "${type.value},$index,$groupIndex,$rendererIndex"
    }
}
