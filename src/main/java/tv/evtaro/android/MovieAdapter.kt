/*
 * Shows a list of Storage.Movie values in a RecyclerView. Each row is built through
 * MovieViewHolder.from with the shared selection callback and is filled with the movie at its
 * position.
 */
package tv.evtaro.android

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class MovieAdapter(
    private var movies: List<Storage.Movie> = emptyList(),
    private val onMovieSelected: (Storage.Movie) -> Unit
) : RecyclerView.Adapter<MovieViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        return MovieViewHolder.from(parent, onMovieSelected)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        holder.bind(movies[position])
    }

    override fun getItemCount(): Int {
        return movies.size
    }

    fun update(movies: List<Storage.Movie>) {
        this.movies = movies
        // Reports no item-level changes, so every visible row is bound again against the new list
        // and its size.
        notifyDataSetChanged()
    }
}
