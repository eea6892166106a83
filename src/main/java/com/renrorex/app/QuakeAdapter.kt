/*
 * Shows recent earthquakes in a RecyclerView. submit copies the given list into the adapter's own
 * list and redraws every row. Each holder fills a magnitude badge coloured by magnitude band, the
 * place, and a details line. A tap opens the quake's detail URL. The relative time is computed at
 * bind, so it only changes when a row is rebound.
 */
package com.renrorex.app

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList
import java.util.Locale

/** Renders the list of recent earthquakes. */
class QuakeAdapter : RecyclerView.Adapter<QuakeAdapter.QuakeViewHolder>() {

    /**
     * Owned copy, so later changes to the caller's list do not reach the rows until the next
     * submit.
     */
    private val quakes = ArrayList<Earthquake>()

    /** Replaces the whole list. */
    fun submit(newQuakes: List<Earthquake>) {
        quakes.clear()
        quakes.addAll(newQuakes)
        // Full refresh with no diffing; every visible row rebinds, which also refreshes its
        // relative time.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuakeViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_quake, parent, false)
        return QuakeViewHolder(view)
    }

    override fun getItemCount(): Int = quakes.size

    override fun onBindViewHolder(holder: QuakeViewHolder, position: Int) {
        holder.bind(quakes[position])
    }

    class QuakeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val magnitude: TextView = view.findViewById(R.id.textMagnitude)
        private val place: TextView = view.findViewById(R.id.textPlace)
        private val details: TextView = view.findViewById(R.id.textDetails)

        fun bind(quake: Earthquake) {
            magnitude.text = "%.1f".format(Locale.US, quake.magnitude)
            magnitude.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(itemView.context, magnitudeColor(quake.magnitude))
            )

            place.text = quake.place
            // Measured against the clock at bind time with minute resolution, e.g. "5 minutes
            // ago".
            val time = DateUtils.getRelativeTimeSpanString(
                quake.timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS
            )
            // The arguments must stay in the order the quake_details string expects: time, depth,
            // source.
            details.text = itemView.context.getString(
                R.string.quake_details, time, quake.depthKm, quake.source
            )

            // Set again on each bind so a recycled row opens its current quake, not a previous
            // one.
            itemView.setOnClickListener {
                // Failures such as no app for the URL are swallowed, so a tap never crashes the
                // list.
                runCatching {
                    it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(quake.detailsUrl)))
                }
            }
        }

        /**
         * Bands are checked from the top with inclusive lower bounds: 6.5 is severe, 4.9 moderate,
         * 3.4 light.
         */
        private fun magnitudeColor(mag: Double): Int = when {
            mag >= 6.5 -> R.color.mag_severe
            mag >= 5.0 -> R.color.mag_strong
            mag >= 3.5 -> R.color.mag_moderate
            else -> R.color.mag_light
        }
    }
}
