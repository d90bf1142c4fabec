package br.com.lanbero.qfome.services

import android.view.View

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

object AnimationService {

    /**
     * Makes the view visible, sliding it up into place.
     */
    fun viewVisibleAnimator(view: View) {
        view.visibility = View.VISIBLE
        YoYo.with(Techniques.SlideInUp).duration(300).playOn(view)
    }
}
