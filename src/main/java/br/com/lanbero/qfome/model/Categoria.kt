/*
 * Holds a category's primary key, name and photo field.
 */
package br.com.lanbero.qfome.model

data class Categoria(
        val pk: Int, val nome_categoria: String, val foto_categoria: String)
