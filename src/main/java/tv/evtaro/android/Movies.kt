/*
 * Renames store items whose url holds a genre query parameter, giving each a localized genre
 * label. translateGenres takes the digits after ?genre= as a bit mask. translateGenre then picks
 * the label of the lowest set bit, in GENRE_STRING_IDS order. The copy extension builds a new
 * Store.Item that carries the listed fields over and changes only the name.
 */
package tv.evtaro.android

import android.content.Context

import tv.evtaro.client.android.R

private const val GENRE_QUERY_PARAMETER_PATTERN = "\\?genre=(\\d+)"
/**
 * Index i answers bit i of the genre mask, so reordering or inserting entries shifts the meaning
 * of every later bit; the 32 entries cover bits 0 to 31.
 */
private val GENRE_STRING_IDS = listOf(
    R.string.genre_action,
    R.string.genre_adventure,
    R.string.genre_animation,
    R.string.genre_comedy,
    R.string.genre_crime,
    R.string.genre_pop_sci,
    R.string.genre_documentary,
    R.string.genre_drama,
    R.string.genre_adult_content,
    R.string.genre_family,
    R.string.genre_fantasy,
    R.string.genre_history,
    R.string.genre_horror,
    R.string.genre_music,
    R.string.genre_mystery,
    R.string.genre_thriller,
    R.string.genre_sci_fi,
    R.string.genre_sport,
    R.string.genre_war,
    R.string.genre_western,
    R.string.genre_musical,
    R.string.genre_romance,
    R.string.genre_game_show,
    R.string.genre_news,
    R.string.genre_reality_tv,
    R.string.genre_sitcom,
    R.string.genre_talk_show,
    R.string.genre_film_noir,
    R.string.genre_kids,
    R.string.genre_life_style,
    R.string.genre_movies,
    R.string.genre_biography
)
/**
 * Items with no url or no match keep their original object.
 */
private fun translateGenres(context: Context, items: List<Store.Item>): List<Store.Item> {
    var regex = Regex(GENRE_QUERY_PARAMETER_PATTERN)
    return items.map { item ->
        if (item.url != null) {
            regex.find(item.url)?.let { matchResult ->
                if (matchResult.groupValues.size >= 2) {
                    // Example: ?genre=12 gives mask 1100 in binary, whose lowest set bit is 2, so
                    // the name becomes the genre_animation label; digits beyond Long range throw
                    // NumberFormatException.
                    val genre = matchResult.groupValues[1].toLong()
                    item.copy(translateGenre(context, genre, GENRE_STRING_IDS.map { context.getString(it) }))
                } else {
                    item
                }
            } ?: item
        } else {
            item
        }
    }
}

private fun translateGenre(
    context: Context,
    genreMask: Long,
    genres: List<String>,
): String {
    for (index in genres.indices) {
        // Parsed as (1L shl index) and genreMask and checked from the lowest bit upward, so higher
        // set bits are ignored.
        if ((1L shl index and genreMask) != 0L) {
            return genres[index]
        }
    }
    // Reached when the mask is 0 or has only bits above 31, which leaves the item with an empty
    // name.
    return ""
}

private fun Store.Item.copy(name: String = this.name): Store.Item {
    val item = Store.Item()
    item.quantity = quantity
    item.position = position
    item.uri = uri
    item.type = type
    item.name = name
    item.iconUrl = iconUrl
    item.url = url
    item.price = price
    item.currency = currency
    item.price_unit = price_unit
    item.buyUrl = buyUrl
    item.disableUrl = disableUrl
    item.till = till
    item.mediaContentCode = mediaContentCode
    item.runtime = runtime
    item.show_cents = show_cents
    item.searchable = searchable
    return item
}
