package br.com.lanbero.qfome.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun String.converteDataServidor() : Date{
    // remover para conseguir formatar corretamente com o Z
    // S reads milliseconds, so a longer fraction (microseconds) is cut to its first three digits.
    val dataString = replace("Z", "+0000").replace(Regex("(\\.\\d{3})\\d+"), "$1")
    val formatoMicrossegundos = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", Locale("pt", "BR"))
    val formatoMilissegundos = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale("pt", "BR"))
    val formatoSegundos = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale("pt", "BR"))

    var date: Date
    // Tries six fraction digits, then three, then none. If all three fail, the last parse
    // exception reaches the caller.
    try {
        date = formatoMicrossegundos.parse(dataString)
    } catch (e: java.lang.Exception) {
        try {
            date = formatoMilissegundos.parse(dataString)
        } catch (e: java.lang.Exception) {
            date = formatoSegundos.parse(dataString)
        }
    }

    return date
}
