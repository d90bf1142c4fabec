package br.com.lanbero.qfome.services

import br.com.lanbero.qfome.model.endereco.Bairro
import br.com.lanbero.qfome.model.endereco.Cidade

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Wraps interfaces.BairroService.
 */
object EnderecoService {

    /**
     * The neighbourhoods of a city. The city id goes in the body under "cidade". A 2xx without a
     * list counts as an error with its HTTP code; no response gives fail(null, null).
     */
    fun getBairros(cidade: Cidade?,
                   success: ((List<Bairro>) -> Unit),
                   fail: ((JsonObject?, Int?) -> Unit)) {
        val json = JsonObject()
        json.addProperty("cidade", cidade?.id)
        json.addProperty("access_api", "ACCESS_API_KEY_PLACEHOLDER")
        ApiService
                .bairroService()
                .getBairros(json)
                .enqueue(object : Callback<List<Bairro>> {
                    override fun onResponse(call: Call<List<Bairro>>, response: Response<List<Bairro>>) {
                        val bairros = response.body()
                        if (response.isSuccessful && bairros != null) {
                            success(bairros)
                        } else {
                            val body = try {
                                ApiService.parseBody(response.errorBody()?.string())
                            } catch (e: Exception) {
                                null
                            }
                            fail(body, response.code())
                        }
                    }

                    override fun onFailure(call: Call<List<Bairro>>, t: Throwable) {
                        fail(null, null)
                    }
                })
    }
}
