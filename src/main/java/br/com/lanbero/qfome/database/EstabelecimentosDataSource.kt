/*
 * Caches two lists from EstabelecimentosService, exclusive establishments and highlights, in
 * shared mutable state on a singleton, and serves later requests from memory until clear() drops
 * them. For exclusives, the service returns records with a pk. The cache holds the local
 * DataSource's establishments for the current city whose idEstabelecimento is among those pks.
 * Lookups by pk go through the getters, so the first lookup triggers a fetch. Two comparators
 * order establishments: one by open state, newness, average rating and name; the other by open
 * state and then a random draw.
 */
package br.com.lanbero.qfome.database

import android.content.Context

import br.com.lanbero.qfome.interfaces.Destaque
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.services.EstabelecimentosService
import br.com.lanbero.qfome.services.getCidadeAtual

import com.google.gson.JsonObject

import kotlin.random.Random

object EstabelecimentosDataSource {
    /**
     * Null means not loaded yet or cleared. An empty list counts as loaded and is not fetched
     * again.
     */
    private var exclusivos: List<Estabelecimento>? = null
    private var destaques: List<Destaque>? = null

    fun getExclusivos(
        context: Context,
        onSuccess: (List<Estabelecimento>) -> Unit,
        onError: (JsonObject?, Int) -> Unit
    ) {
        // Each call made while the field is still null starts its own service request.
        when {
            exclusivos == null -> atualizarExclusivos(context, onSuccess, onError)
            exclusivos != null -> onSuccess(exclusivos!!)
        }
    }

    /**
     * Hands null to onSuccess when no establishment has idEstabelecimento equal to pk. onError can
     * only fire when the list is being fetched.
     */
    fun getExclusivoByPk(
        context: Context,
        pk: Int,
        onSuccess: (Estabelecimento?) -> Unit,
        onError: (JsonObject?, Int) -> Unit
    ) {
        getExclusivos(
            context,
            onSuccess = { estabelecimentos ->
                onSuccess(estabelecimentos.firstOrNull { it.idEstabelecimento == pk })
            },
            onError = onError
        )
    }

    /**
     * Always queries the service and replaces the cache, even when it is already loaded. Both
     * callbacks are optional, so a caller can refresh without listening.
     */
    fun atualizarExclusivos(
        context: Context,
        onSuccess: ((List<Estabelecimento>) -> Unit)?,
        onError: ((JsonObject?, Int) -> Unit)?
    ) {
        // The city is read when the response arrives, not when this method is called.
        EstabelecimentosService.getEstabelecimentosExclusivos(
            context,
            onSuccess = { pks ->
                val cidade = getCidadeAtual(context)
                exclusivos = DataSource
                    .getInstance(context)
                    .getEstabelecimentos(cidade)
                    .filter { pks?.map { p -> p.pk }?.contains(it.idEstabelecimento) ?: false }
                exclusivos?.let { onSuccess?.invoke(it) }
            },
            onError = { json, code -> onError?.invoke(json, code) }
        )
    }

    fun getDestaques(
        context: Context,
        onSuccess: (List<Destaque>) -> Unit,
        onError: (JsonObject?, Int) -> Unit
    ) {
        when {
            destaques == null -> atualizarDestaques(context, onSuccess, onError)
            destaques != null -> onSuccess(destaques!!)
        }
    }

    fun getDestaqueByPk(
        context: Context,
        pk: Int,
        onSuccess: (Destaque?) -> Unit,
        onError: (JsonObject?, Int) -> Unit
    ) {
        getDestaques(
            context,
            onSuccess = { destaques ->
                onSuccess(destaques.firstOrNull { it.pk == pk })
            },
            onError = onError
        )
    }

    fun atualizarDestaques(
        context: Context,
        onSuccess: ((List<Destaque>) -> Unit)?,
        onError: ((JsonObject?, Int) -> Unit)?
    ) {
        // If the service delivers null, the cache stays unloaded and onSuccess is not called. The
        // next getDestaques then fetches again.
        EstabelecimentosService.getDestaques(
            context,
            onSuccess = {
                destaques = it
                destaques?.let { destaques -> onSuccess?.invoke(destaques) }
            },
            onError = { json, code -> onError?.invoke(json, code) }
        )
    }

    /**
     * The next getter call fetches again. Lists already handed to callers are not touched.
     */
    fun clear() {
        destaques = null
        exclusivos = null
    }

    /**
     * Open before closed, then new before not new, then higher avaliacaoMedia first, then nome
     * ascending. For example, two open, non-new establishments rated 4.5 and 4.0 give
     * 4.0.compareTo(4.5) = -1, so the 4.5 one sorts first.
     */
    fun getEstabelecimentoComparator(diffTime: Long) = Comparator<Estabelecimento> { est1, est2 ->
        when {
            (est1.isAberto(diffTime) && est2.isAberto(diffTime)) || (!est1.isAberto(diffTime) &&
                    !est2.isAberto(diffTime)) -> {
                when {
                    (est1.isNovo && est2.isNovo) || (!est1.isNovo && !est2.isNovo) -> {
                        when (est1.avaliacaoMedia == est2.avaliacaoMedia) {
                            true -> est1.nome.compareTo(est2.nome)
                            else -> est2.avaliacaoMedia.compareTo(est1.avaliacaoMedia)
                        }
                    }
                    else -> {
                        // Only one of the pair is new, and that one sorts first.
                        if (est1.isNovo) {
                            -1
                        } else {
                            1
                        }
                    }
                }
            }
            else -> {
                // Only one of the pair is open, and that one sorts first.
                if (est1.isAberto(diffTime)) {
                    -1
                } else {
                    1
                }
            }
        }
    }

    /**
     * Open before closed; within the same open state the order is random on every sort. Each
     * comparator draws once per establishment (in sorteio), so a pair compares the same way
     * throughout one sort.
     */
    fun getEstabelecimentoComparatorExclusivos(diffTime: Long, sorteio: MutableMap<Estabelecimento, Int> = HashMap()) =
        Comparator<Estabelecimento> { est1, est2 ->
            when {
                (est1.isAberto(diffTime) && est2.isAberto(diffTime)) || (!est1.isAberto(diffTime)
                        && !est2.isAberto(diffTime)) -> {
                    // Ordem aleatória entre estabelecimentos no mesmo estado
                    randomSort(sorteio, est1, est2)
                }
                else -> {
                    // Only one of the pair is open, and that one sorts first.
                    if (est1.isAberto(diffTime)) {
                        -1
                    } else {
                        1
                    }
                }
            }
        }

    /**
     * Returns -1 when est1 drew more, 1 when it drew less, 0 for the same draw (as for an
     * establishment with itself). An establishment keeps its first draw in sorteio, so the same
     * pair compares the same way on repeated calls.
     */
    private fun randomSort(sorteio: MutableMap<Estabelecimento, Int>, est1: Estabelecimento, est2: Estabelecimento): Int {
        // Draws are keyed by Estabelecimento's equals and hashCode, so two establishments that are
        // equal share one draw. Two distinct draws can still be equal, which yields 0.
        return sorteio.getOrPut(est2) { Random.nextInt() }.compareTo(sorteio.getOrPut(est1) { Random.nextInt() })
    }
}
