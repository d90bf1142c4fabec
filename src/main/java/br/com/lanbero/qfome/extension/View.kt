/*
 * Sets and tests visibility. hide uses GONE, which frees layout space, while invisible keeps the
 * space, and isShow is false for both.
 */
package br.com.lanbero.qfome.extension

import android.view.View

fun View.hide() { visibility = View.GONE }

fun View.isHide(): Boolean = visibility == View.GONE

fun View.invisible() { visibility = View.INVISIBLE }

fun View.show() { visibility = View.VISIBLE }

fun View.isShow(): Boolean = visibility == View.VISIBLE
