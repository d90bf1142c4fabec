/*
 * Optional detail block of a Destaque, holding a single image string.
 */
package br.com.lanbero.qfome.interfaces

data class DetalhesDestaque(val imagem: String)
