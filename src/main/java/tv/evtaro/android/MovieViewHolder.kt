/*
 * Holds one inflated movie_item row and fills it from a Storage.Movie: the title text, a poster
 * loaded through StyleManager, a ticket icon shown or hidden by service type, and a click handler
 * that passes the bound movie to the callback. Rows can only be created through from, because the
 * constructor is private.
 */
package tv.evtaro.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tv.evtaro.client.android.R

class MovieViewHolder private constructor(
    itemView: View,
    private val onMovieSelected: (Storage.Movie) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    private val name: TextView = itemView.findViewById(R.id.name)
    private val poster: ImageView = itemView.findViewById(R.id.poster)
    private val ticketImage: ImageView = itemView.findViewById(R.id.ticket_image)

    fun bind(movie: Storage.Movie) {
        name.text = movie.title
        // The ticket icon is shown only for this service type
        ticketImage.visibility =
            if (movie.service_type == 6553695) View.VISIBLE else View.GONE
        StyleManager.setImage(movie.poster_url, poster, ImageView.ScaleType.CENTER_CROP)
        // The listener is replaced on every bind, so a recycled row reports the movie bound to it
        // last.
        itemView.setOnClickListener { onMovieSelected(movie) }
    }

    companion object {
        fun from(parent: ViewGroup, onMovieSelected: (Storage.Movie) -> Unit): MovieViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.movie_item, parent, false)
            return MovieViewHolder(view, onMovieSelected)
        }
    }
}
