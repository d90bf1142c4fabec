/*
 * Loads a remote image into an ImageView with Picasso, center-cropping it to fit the view and
 * applying CircleTransform with the given radius.
 */
package br.com.lanbero.qfome.services

import android.widget.ImageView

import br.com.lanbero.qfome.components.CircleTransform

import com.squareup.picasso.Picasso

object ImageService {
    fun loadImageFromURL(
            url: String,
            into: ImageView,
            radius: Int = 20
    ) {
        Picasso.get().load(url)
                .centerCrop()
                .transform(CircleTransform(radius, 0))
                .fit()
                .into(into)
    }
}
