/*
 * Maps each aspect mode to a float, and the crop mode holds a negative value.
 */
package tv.evtaro.android

enum class AspectRatio(val value: Float) {
    AUTO(0f),
    WIDESCREEN(1.7777f),
    FULLSCREEN(1.3333f),
    WIDESCREEN_CROP(-1f)
}
