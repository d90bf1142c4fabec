package br.com.lanbero.qfome.services

import android.graphics.Color

import com.mikepenz.actionitembadge.library.R
import com.mikepenz.actionitembadge.library.utils.BadgeStyle

object ColorService {

    /**
     * The library's default badge in the app's primary purple, with white text.
     */
    fun createBadgeStylePrimary(): BadgeStyle {
        return BadgeStyle(
                BadgeStyle.Style.DEFAULT,
                R.layout.menu_action_item_badge,
                Color.parseColor("#7B1FA2"),
                Color.parseColor("#4A0072"),
                Color.WHITE
        )
    }
}
