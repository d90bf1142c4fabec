/*
 * Drives the home screen: once the view exists it sets up the main vertical list of places and
 * three horizontal carousels (highlights, categories, exclusives), each filled through a
 * data-source success callback and hidden entirely on an empty result or on failure. On every
 * start it rebuilds the place list for the current city, sorts it with a comparator built from a
 * time offset and shows the first 15 entries. It then appends 15 more at a time as the scroll
 * nears the bottom, with the inProgressLoad flag holding off repeated loads. Every tap on a place
 * goes through onClickEstabelecimento, which checks for a menu, opening hours and the current
 * basket before it navigates to the menu screen or shows a dialog. The fragment also registers a
 * five-minute repeating broadcast if none exists, and forwards any arguments it received to the
 * menu screen once.
 */
package br.com.lanbero.qfome.activities.ui.home

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.adapters.AdapterUtil
import br.com.lanbero.qfome.adapters.CategoriasAdapter
import br.com.lanbero.qfome.adapters.DestaquesAdapter
import br.com.lanbero.qfome.adapters.estabelecimento.EstabelecimentoAdapter
import br.com.lanbero.qfome.adapters.estabelecimento.EstabelecimentosExclusivosAdapter
import br.com.lanbero.qfome.components.CestaComprasComponent
import br.com.lanbero.qfome.database.CategoriasDataSource
import br.com.lanbero.qfome.database.DataSource
import br.com.lanbero.qfome.database.EstabelecimentosDataSource
import br.com.lanbero.qfome.exception.CestaException
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.isHide
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.interfaces.Destaque
import br.com.lanbero.qfome.model.CestaCompras
import br.com.lanbero.qfome.model.Estabelecimento
import br.com.lanbero.qfome.services.getCidadeAtual
import br.com.lanbero.qfome.services.ImageService
import br.com.lanbero.qfome.util.openDialogSemCardapio
import br.com.lanbero.qfome.util.Util

import kotlinx.android.synthetic.main.fragment_home.view.*

import java.util.Calendar

class HomeFragment : Fragment() {

    /**
     * Set to true by addMoreEstabelecimentos while a page is being appended and cleared 500 ms
     * later, so the stream of scroll events doesn't append the same page several times.
     */
    var inProgressLoad = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * setUpList reads views through view?, which is only non-null after onCreateView has returned.
     * getExtras runs last, after the lists and the alarm are set up, so forwarded arguments
     * navigate away from a home screen that is already configured.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpList()
        setUpAlarmReceiver()
        val activity = activity as? MainControllerActivity
        activity?.hideBackButton()
        activity?.removeIconCarrinho()

        getExtras()
    }

    /**
     * Runs on every start, so coming back from another screen rebuilds the place list from the
     * data source and resets it to the first page.
     */
    override fun onStart() {
        super.onStart()
        loadDataList()
        configureCesta()
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<CestaComprasComponent>(R.id.cestaComprasComponent)?.reCarregaCesta()
    }

    /**
     * A tap on the basket opens the menu of the place the basket belongs to, with ENTRY_BY_CESTA
     * set and the closed flag forced to false. Nothing happens if the host activity isn't a
     * MainControllerActivity or if the component returns no basket.
     */
    private fun configureCesta() {
        view?.findViewById<CestaComprasComponent>(R.id.cestaComprasComponent)?.setClickListener {
            val activity = activity as? MainControllerActivity
            if (activity != null) {
                val cestaView = view?.findViewById<CestaComprasComponent>(R.id.cestaComprasComponent)
                cestaView?.let {
                    val cesta = cestaView.getCesta()
                    cesta?.let {
                        val args = Bundle()
                        args.putInt("ESTABELECIMENTO_ID", cesta.idEstabelecimento)
                        args.putBoolean("ESTABELECIMENTO_FECHADO", false)
                        args.putBoolean("ENTRY_BY_CESTA", true)
                        activity.navigateInternalFragment(R.id.action_navigation_home_to_navigation_cardapio, args)
                    }
                }
            }
        }
    }

    /**
     * Any arguments passed to this fragment go unchanged to the menu screen. Setting arguments to
     * null afterwards keeps the same navigation from firing again if onActivityCreated runs again
     * for this instance.
     */
    private fun getExtras() {
        val args = arguments
        args?.let {
            val activity = activity as? MainControllerActivity
            activity?.navigateInternalFragment(R.id.action_navigation_home_to_navigation_cardapio, args)
            arguments = null
        }
    }

    private fun setUpList() {
        view?.run {
            listEstabelecimentos.setHasFixedSize(true)
            listEstabelecimentos.layoutManager = LinearLayoutManager(context)
            listEstabelecimentos.setItemViewCacheSize(20)
            nestedScrollView.isNestedScrollingEnabled = false

            // Loads the next page when the scroll gets close to the end of the list
            scrollView.viewTreeObserver.addOnScrollChangedListener {
                // Worked example: the margin is 1400 when the highlights container is hidden and
                // 900 otherwise. With the list measured at 3000 px, the next page is requested
                // once scrollY passes 1600 (hidden) or 2100 (shown).
                var margem = if (destaquesContainer.isHide()) 500 else 0
                margem += 900
                if (scrollView.getScrollY() + margem > listEstabelecimentos.measuredHeight) {
                    if (!inProgressLoad) {
                        addMoreEstabelecimentos()
                    }
                }
            }

            setUpDestaques(this)

            setUpCategorias(this)

            setUpExclusivos(this)
        }
    }

    private fun setUpDestaques(view: View) {
        view.progressDestaques.show()
        view.listDestaques.hide()
        view.listDestaques.setLayoutManager(LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false))
        // context!! throws if the fragment has no context at this point. An empty result and a
        // failure both hide the whole highlights section instead of showing an error.
        EstabelecimentosDataSource.getDestaques(context!!, { it ->
            view.progressDestaques.hide()
            if (it.isEmpty()) {
                view.destaquesContainer.hide()
            } else {
                view.listDestaques.show()
                view.listDestaques.setAdapter(DestaquesAdapter(view.getContext(), it, { destaque ->
                    if (destaque.detalhes == null) {
                        val activity = activity as? MainControllerActivity
                        activity?.let {
                            val args = Bundle()
                            args.putInt("DESTAQUE_ID", destaque.pk)
                            activity.navigateInternalFragment(R.id.action_navigation_home_to_navigation_destaque, args)
                        }
                    } else {
                        showDestaqueDialog(destaque)
                    }
                }))
            } }, { _, _ ->
            view.progressDestaques.hide()
            view.destaquesContainer.hide()
        })
    }

    /**
     * Builds a dialog with a transparent window background that shows the highlight's detail
     * image. The dialog instance returned by show() is the one the close icon dismisses.
     */
    fun showDestaqueDialog(destaque: Destaque) {
        context?.let {
            val alertDialog = AlertDialog.Builder(it)
            val viewInflated = LayoutInflater.from(it).inflate(R.layout.dialog_destaque, null)
            alertDialog.setView(viewInflated)
            val dialog = alertDialog.show()
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            val imageDestaque = viewInflated.findViewById<ImageView>(R.id.imagemDetalheDestaque)

            val urlImage = "https://painel.app.example" + destaque.detalhes?.imagem
            ImageService.loadImageFromURL(urlImage, imageDestaque)

            viewInflated.findViewById<ImageView>(R.id.close).setOnClickListener {
                dialog.dismiss()
            }
        }
    }

    private fun setUpCategorias(view: View) {
        view.progressCategorias.show()
        view.listCategorias.hide()
        view.listCategorias.setLayoutManager(LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false))
        // Follows the same pattern as the highlights. A tap passes the chosen category id to the
        // category screen as CATEGORIA_ID.
        CategoriasDataSource.getCategorias(context!!, { it ->
            view.progressCategorias.hide()
            if (it.isEmpty()) {
                view.categoriasContainer.hide()
            } else {
                view.listCategorias.show()
                view.listCategorias.setAdapter(CategoriasAdapter(view.getContext(), it, { categoriaId ->
                    val activity = activity as? MainControllerActivity
                    activity?.let {
                        val args = Bundle()
                        args.putInt("CATEGORIA_ID", categoriaId)
                        activity.navigateInternalFragment(R.id.action_navigation_home_to_navigation_categoria, args)
                    }
                }))
            } }, { _, _ ->
            view.progressCategorias.hide()
            view.categoriasContainer.hide()
        })
    }

    private fun setUpExclusivos(view: View) {
        view.progressExclusivos.show()
        view.listExclusivos.hide()
        view.listExclusivos.setLayoutManager(LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false))
        // The "see more" link opens the full exclusives screen. It is made visible further down
        // only when there are more than MAX_EXCLUSIVOS entries.
        view.exclusivosVerMais.setOnClickListener {
            val activity = activity as? MainControllerActivity
            activity?.navigateInternalFragment(R.id.action_navigation_home_to_navigation_exclusivos)
        }

        EstabelecimentosDataSource.getExclusivos(context!!, {
            view.progressExclusivos.hide()
            if (it.isEmpty()) {
                view.exclusivosContainer.hide()
            } else {
                val estabelecimentosExclusivos = it.toMutableList()
                // The same offset value is used for sorting and is later passed to
                // onClickEstabelecimento for the open-hours check, so both use one value.
                val fusoHorVerao = Util.getDiffTimeWithFuso(view.context)

                estabelecimentosExclusivos.sortWith(EstabelecimentosDataSource.getEstabelecimentoComparatorExclusivos(fusoHorVerao))
                if (estabelecimentosExclusivos.isEmpty()) {
                    view.exclusivosContainer.hide()
                    view.listExclusivos.hide()
                } else {
                    view.exclusivosContainer.show()
                    view.listExclusivos.show()

                    if (estabelecimentosExclusivos.size > MAX_EXCLUSIVOS) {
                        view.exclusivosVerMais.show()
                    } else {
                        view.exclusivosVerMais.hide()
                    }

                    // Example: with 14 exclusives, the adapter gets the first 10 after sorting and
                    // the "see more" link is shown. With 10 or fewer, all of them are shown and
                    // the link is hidden.
                    view.listExclusivos.setAdapter(EstabelecimentosExclusivosAdapter(view.getContext(), estabelecimentosExclusivos.subList(0, Math.min(MAX_EXCLUSIVOS, estabelecimentosExclusivos.size)), {
                        onClickEstabelecimento(it, fusoHorVerao)
                    }))
                }
            } }, { _, _ ->
            view.progressExclusivos.hide()
            view.exclusivosContainer.hide()
        })
    }

    private fun setUpAlarmReceiver() {
        // Skip scheduling when the alarm is already registered
        val isAlarmActive = PendingIntent.getBroadcast(context!!, 0, Intent("STATUS_PEDIDO_LISTENER"), PendingIntent.FLAG_NO_CREATE) != null
        if (isAlarmActive) return

        val am = activity!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent("STATUS_PEDIDO_LISTENER")
        val pi = PendingIntent.getBroadcast(context!!, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val cal = Calendar.getInstance().also { it.timeInMillis = System.currentTimeMillis() }

        Log.d("Testing", "Calender Set time:" + cal.time)
        // The first broadcast is due immediately, at the current time, and then repeats every
        // 300000 ms (5 × 60 × 1000). RTC_WAKEUP wakes the device for it, and on current Android
        // versions setRepeating delivery is inexact.
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.timeInMillis, (5 * 60 * 1000).toLong(), pi)
    }

    /**
     * Holds every place for the current city, sorted. It is rebuilt on each loadDataList call and
     * used as the source of pages.
     */
    var estabelecimentos: MutableList<Estabelecimento> = mutableListOf()
    /**
     * The visible prefix of estabelecimentos, handed to the adapter. addMoreEstabelecimentos grows
     * it in place and then notifies the adapter of the inserted range.
     */
    var estabelecimentosLista: MutableList<Estabelecimento> = mutableListOf()
    var offset = 1;


    /**
     * Example: 40 places in the city give a visible list of the first 15, while 12 places show all
     * 12. toMutableList makes estabelecimentosLista a separate list, so appending to it never
     * alters estabelecimentos. The also block runs after let and swaps the list for the "no
     * places" text when nothing is visible.
     */
    private fun loadDataList() {
        context!!.let {
            val cidadeAtual = getCidadeAtual(it)
            estabelecimentos = DataSource.getInstance(it).getEstabelecimentos(cidadeAtual)
            val diffTime = Util.getDiffTimeWithFuso(it)
            estabelecimentos.sortWith(EstabelecimentosDataSource.getEstabelecimentoComparator(diffTime))
            estabelecimentosLista = when {
                estabelecimentos.size <= 15 -> estabelecimentos.toMutableList()
                else -> {
                    estabelecimentos.subList(0, 15).toMutableList()
                }
            }
            // Clicks reuse the diffTime computed at load time, not a fresh value.
            val adapter = EstabelecimentoAdapter(it, estabelecimentosLista, object : EstabelecimentoAdapter.OnItemClickListener {
                override fun onItemClicked(estabelecimento: Estabelecimento) {
                    onClickEstabelecimento(estabelecimento, diffTime)
                }
            })
            view?.run {
                findViewById<RecyclerView>(R.id.listEstabelecimentos)?.adapter = adapter
            }
        }.also {
            if (estabelecimentosLista.isEmpty()) {
                view?.findViewById<RecyclerView>(R.id.listEstabelecimentos)?.hide()
                view?.findViewById<TextView>(R.id.sem_estabelecimentos)?.show()
            } else {
                view?.findViewById<RecyclerView>(R.id.listEstabelecimentos)?.show()
                view?.findViewById<TextView>(R.id.sem_estabelecimentos)?.hide()
            }
        }
    }

    /**
     * indiceInicial rounds the visible size down to a multiple of 15. Example with 40 places: 15
     * visible gives the range 15..30. At 30 visible the end 45 is clamped to 40. At 40 visible the
     * size check returns early, so no further load happens.
     */
    fun addMoreEstabelecimentos() {

        if (inProgressLoad)
            return

        if (estabelecimentosLista.size == estabelecimentos.size)
            return

        inProgressLoad = true

        // Pages of 15 items
        val indiceInicial = (estabelecimentosLista.size / 15) * 15
        var indiceFinal = indiceInicial + 15

        if (indiceInicial >= estabelecimentos.size) {
            return
        }

        if (indiceFinal >= estabelecimentos.size) {
            // Always comes out as estabelecimentos.size, which caps the last page at the end of
            // the full list.
            indiceFinal = indiceInicial + (estabelecimentos.size - indiceInicial)
        }

        val extensão = estabelecimentos.subList(indiceInicial, indiceFinal)
        val itemCount = extensão.size
        // The old size is the adapter position where the new rows start, so it must be read before
        // addAll.
        val endPosition = estabelecimentosLista.size
        estabelecimentosLista.addAll(extensão)


        val adapter = view?.findViewById<RecyclerView>(R.id.listEstabelecimentos)?.adapter as? EstabelecimentoAdapter
        adapter?.notifyItemRangeInserted(endPosition, itemCount)
        // The flag is cleared through the view's handler 500 ms later, which limits scroll-driven
        // loads to at most one page per half second.
        view?.postDelayed({ inProgressLoad = false }, 500)
    }

    /**
     * Checks run in order: no menu shows the no-menu dialog, and a closed place shows the closed
     * dialog. An empty or unavailable basket opens the menu directly, and a basket from the same
     * place also opens it. A basket from a different place asks whether to discard it. A
     * CestaException from getInstance is treated as having no basket.
     */
    fun onClickEstabelecimento(estabelecimento: Estabelecimento, diffTime: Long) {
        Log.v("QFomeApp", estabelecimento.idEstabelecimento.toString())
        val cesta = try {
            CestaCompras.getInstance(context!!)
        } catch (ex: CestaException) {
            null
        }
        when {
            !DataSource.getInstance(context!!).hasCardapio(estabelecimento.idEstabelecimento) -> openDialogSemCardapio(context!!)
            !estabelecimento.isAberto(diffTime) -> openDialogEstabelecimentoFechadoCardapio(estabelecimento)
            cesta != null && cesta.isEmpty -> startCardapioEstabelecimento(estabelecimento, false)
            cesta == null -> startCardapioEstabelecimento(estabelecimento, false)
            else -> {
                val cestaIdEstabelecimento = cesta.idEstabelecimento
                // Compares the clicked place's id with the basket's place id by equality. Only a
                // match opens the menu without asking.
                when (estabelecimento.idEstabelecimento) {
                    cestaIdEstabelecimento -> startCardapioEstabelecimento(estabelecimento, false)
                    else -> openDialogNovoEstabelecimento(estabelecimento)
                }
            }
        }
    }

    /**
     * fechado is passed on as ESTABELECIMENTO_FECHADO for the menu screen. idEstabelecimento!!
     * throws if the place has no id.
     */
    private fun startCardapioEstabelecimento(estabelecimento: Estabelecimento, fechado: Boolean) {
        val activity = activity as? MainControllerActivity
        activity?.run {
            val args = Bundle()
            args.putInt("ESTABELECIMENTO_ID", estabelecimento.idEstabelecimento!!)
            args.putBoolean("ESTABELECIMENTO_FECHADO", fechado)
            navigateInternalFragment(R.id.action_navigation_home_to_navigation_cardapio, args)
        }
    }

    private fun getQtdEstabelecimentosAbertos(diffTime: Long, estabelecimentos: List<Estabelecimento>): Int {
        // Counts the places whose isAberto returns true for the given offset.
        return estabelecimentos.count { it.isAberto(diffTime) }
    }

    /**
     * "Discard" resets the basket and then opens the new place's menu. If the basket throws
     * CestaException, an error dialog is shown and no navigation happens. "Keep" only closes the
     * dialog and leaves the basket as it is.
     */
    private fun openDialogNovoEstabelecimento(estabelecimento: Estabelecimento) {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(R.string.cesta_aberta)
                .setPositiveButton(R.string.descartar) { dialog, _ ->
                    try {
                        CestaCompras.getInstance(context).reset(context)
                        dialog.dismiss()
                        startCardapioEstabelecimento(estabelecimento, false)
                    } catch (e: CestaException) {
                        AdapterUtil.openDialogErro(context)
                    }
                }
                .setNeutralButton(R.string.manter) { dialog, _ ->
                    dialog.dismiss()
                }
        builder.show()
    }

    /**
     * OK still opens the menu, but flagged as closed. The back button has a null listener, so it
     * only closes the dialog.
     */
    private fun openDialogEstabelecimentoFechadoCardapio(estabelecimento: Estabelecimento) {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(R.string.estabelecimento_fechado)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    startCardapioEstabelecimento(estabelecimento, true)
                    dialog.dismiss()
                }
                .setNeutralButton(R.string.voltar, null)
        builder.show()
    }

    companion object {

        /**
         * The most exclusives shown in the carousel. Having more than this number reveals the "see
         * more" link.
         */
        const val MAX_EXCLUSIVOS = 10

        fun newInstance() = HomeFragment()
    }
}
