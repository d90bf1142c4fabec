/*
 * Callback with a positive and a negative action, each taking an optional value.
 */
package br.com.lanbero.qfome.interfaces

interface ActionListener<T> {
    fun positiveAction(value: T? = null)
    fun negativeAction(value: T? = null)
}
