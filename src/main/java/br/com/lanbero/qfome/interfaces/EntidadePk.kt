/*
 * Bare integer key returned by listing endpoints; the search page resolves it through DataSource.
 */
package br.com.lanbero.qfome.interfaces

data class EntidadePk(val pk: Int)
