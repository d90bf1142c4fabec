/*
 * Runs a search screen in which the user types a term or picks a recent one, and the results are
 * split across the tabs of a pager. performSearch hides the recent-terms panel, shows a spinner
 * and calls EstabelecimentosService.buscar. On success it saves the term, rebuilds the pager with
 * the estabelecimentos and produtos lists and fades from the search container to the results
 * container. Each loading and error widget exists in two sets, one for before any results and one
 * for after, and isInitialSearch picks between them by checking whether searchContainer is still
 * visible. onActivityCreated must wire the field, pager, tabs and error state before any search
 * runs.
 */
package br.com.lanbero.qfome.activities.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.activities.MainControllerActivity
import br.com.lanbero.qfome.adapters.SearchAdapter
import br.com.lanbero.qfome.adapters.busca.SearchedTermsAdapter
import br.com.lanbero.qfome.database.BuscaDataSource
import br.com.lanbero.qfome.extension.hide
import br.com.lanbero.qfome.extension.hideKeyboard
import br.com.lanbero.qfome.extension.show
import br.com.lanbero.qfome.interfaces.EntidadePk
import br.com.lanbero.qfome.services.EstabelecimentosService

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.tabs.TabLayout

class SearchFragment : Fragment() {

    companion object {
        /**
         * Milliseconds for each half of the fade in goToResults; the fade-out and fade-in run one
         * after the other, so the switch takes about 600 ms.
         */
        const val ANIMATION_DURATION = 300L

        fun newInstance() = SearchFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onResume() {
        super.onResume()

        // view can be null here, so the search only reruns when a view exists and the field holds
        // a non-blank term, for example when the user returns to this screen.
        view?.let { view ->
            val termo: String = view.findViewById<EditText>(R.id.searchEditText).text.toString()
            if (termo.isNotBlank()) performSearch(view, termo)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as? MainControllerActivity)?.showBackButton()

        view?.let { view ->
            view.findViewById<ConstraintLayout>(R.id.searchedTermsContainer).hide()
            view.findViewById<EditText>(R.id.searchEditText).setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // The hint is cleared while the field has focus and restored when focus leaves
                    // it.
                    view.findViewById<EditText>(R.id.searchEditText).hint = ""

                    context?.let { context ->
                        val buscas = BuscaDataSource.getBuscasRecentes(context)
                        if (buscas.isNotEmpty()) {
                            view.findViewById<RecyclerView>(R.id.searchedTermsRecyclerView).adapter = SearchedTermsAdapter(context, buscas) {
                                // Tapping a recent term searches it as a normal search, with retry
                                // false.
                                performSearch(view, it, false)
                            }
                            view.findViewById<RecyclerView>(R.id.searchedTermsRecyclerView).layoutManager = LinearLayoutManager(context)
                            view.findViewById<ConstraintLayout>(R.id.searchedTermsContainer).show()
                        }
                    }
                } else
                    view.findViewById<EditText>(R.id.searchEditText).hint = getString(R.string.search_hint)
            }

            // Only the keyboard's search action starts a search and returning true consumes it;
            // other actions return false and are left to the default handling.
            view.findViewById<EditText>(R.id.searchEditText).setOnEditorActionListener { editText, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(view, editText.text.toString())
                    true
                } else
                    false
            }

            // The pager starts with empty lists and is set before setupTabs, so the tabs are
            // linked to a pager that already has an adapter.
            setupViewPager(view)

            setupTabs(view)

            setupErro(view)
        }
    }

    /**
     * Each call builds a new SearchAdapter, which replaces the previous results instead of merging
     * with them.
     */
    private fun setupViewPager(view: View, estabelecimentos: List<EntidadePk> = ArrayList(), produtos: List<EntidadePk> = ArrayList()) {
        val viewPager: ViewPager = view.findViewById(R.id.searchViewPager)
        viewPager.adapter = SearchAdapter(childFragmentManager, view.context, estabelecimentos, produtos)
    }

    private fun setupTabs(view: View) {
        val tabLayout: TabLayout = view.findViewById(R.id.searchTabs)
        tabLayout.setupWithViewPager(view.findViewById(R.id.searchViewPager))
    }

    private fun setupErro(view: View) {
        hideError()
        // The retry button reads whatever the field holds now and passes retry true, so the
        // spinner appears inside the button rather than in the main progress view.
        view.findViewById<Button>(R.id.botaoTentarNovamente).setOnClickListener {
            performSearch(view, view.findViewById<EditText>(R.id.searchEditText).text.toString(), true)
        }
    }

    private fun performSearch(view: View, termo: String, retry: Boolean = false) {
        // The order is: hide the panels, put the term into the field, drop focus, hide the
        // keyboard, then show loading.
        hidePreviousSearch(view)

        // When a recent term is tapped, this puts it in the field, so onResume and the retry
        // button later repeat that same term.
        view.findViewById<EditText>(R.id.searchEditText).setText(termo)
        // Dropping focus fires the focus listener's else branch, which restores the hint.
        view.findViewById<EditText>(R.id.searchEditText).clearFocus()
        hideKeyboard()
        showLoading(retry)

        // context!! throws if the fragment is no longer attached when the search starts.
        context!!.let { context ->
            EstabelecimentosService.buscar(context, termo, { retornoBusca ->
                // An answer for a view that is gone (the user left the screen) is dropped.
                if (view !== this.view) return@buscar
                // A null retornoBusca runs none of the steps below, so no term is saved and the
                // loading and error widgets stay as they are.
                retornoBusca?.let { retornoBusca ->
                    saveTerm(termo)
                    setupViewPager(view, retornoBusca.estabelecimentos, retornoBusca.produtos)
                    goToResults(view)
                    hideLoading()
                    hideError()
                }
            }, { _, _ ->
                if (view !== this.view) return@buscar
                // Loading is hidden first; showError then picks the initial or the results error
                // layout.
                hideLoading()
                showError()
            })
        }
    }

    private fun hidePreviousSearch(view: View) {
        // Before the first results, the whole recent-terms container is hidden; afterwards only
        // its list is hidden, and hideLoading shows the list again.
        if (view.findViewById<ConstraintLayout>(R.id.searchContainer).visibility == VISIBLE)
            view.findViewById<ConstraintLayout>(R.id.searchedTermsContainer).hide()
        else
            view.findViewById<RecyclerView>(R.id.searchedTermsRecyclerView).hide()
    }

    private fun saveTerm(termo: String) {
        context?.let { context -> BuscaDataSource.addTermo(context, termo) }
    }

    private fun showLoading(retry: Boolean = false) {
        // The spinner set is chosen the same way showError chooses its layout, so loading and
        // error appear in the same area.
        if (isInitialSearch())
            showSearchLoading(retry)
        else
            showResultsLoading(retry)
    }

    private fun showSearchLoading(retry: Boolean = false) {
        // On retry, the spinner sits inside the button and the button is blanked and made
        // unclickable, so it cannot be tapped twice; showError restores its text and makes it
        // clickable again.
        if (retry) {
            requireView().findViewById<SpinKitView>(R.id.progressTentarNovamente).show()
            requireView().findViewById<Button>(R.id.botaoTentarNovamente).text = ""
            requireView().findViewById<Button>(R.id.botaoTentarNovamente).isClickable = false
        } else {
            requireView().findViewById<SpinKitView>(R.id.progressBusca).show()
        }
    }

    private fun showResultsLoading(retry: Boolean = false) {
        // The title is hidden while results load; hideLoading and hideError show it again.
        requireView().findViewById<TextView>(R.id.searchedTermsTitle).hide()
        if (retry) {
            requireView().findViewById<SpinKitView>(R.id.progressResultTentarNovamente).show()
            requireView().findViewById<Button>(R.id.botaoResultTentarNovamente).text = ""
            requireView().findViewById<Button>(R.id.botaoResultTentarNovamente).isClickable = false
        } else {
            requireView().findViewById<SpinKitView>(R.id.progressResults).show()
        }
    }

    /**
     * This also hides the recent-terms container and brings back its title and list, which
     * showResultsLoading and hidePreviousSearch hid.
     */
    private fun hideLoading() {
        requireView().findViewById<SpinKitView>(R.id.progressBusca).hide()
        requireView().findViewById<SpinKitView>(R.id.progressResults).hide()
        requireView().findViewById<ConstraintLayout>(R.id.searchedTermsContainer).hide()
        requireView().findViewById<TextView>(R.id.searchedTermsTitle).show()
        requireView().findViewById<RecyclerView>(R.id.searchedTermsRecyclerView).show()
    }

    private fun showError() {
        // The initial error layout is used while searchContainer is still visible; otherwise the
        // one in the results area is used.
        if (isInitialSearch()) {
            requireView().findViewById<ConstraintLayout>(R.id.erroLayoutContainer).show()
            requireView().findViewById<TextView>(R.id.erroTextView).show()
            requireView().findViewById<SpinKitView>(R.id.progressTentarNovamente).hide()
            requireView().findViewById<Button>(R.id.botaoTentarNovamente).show()
            requireView().findViewById<Button>(R.id.botaoTentarNovamente).text = getString(R.string.tentar)
            requireView().findViewById<Button>(R.id.botaoTentarNovamente).isClickable = true
            requireView().findViewById<SpinKitView>(R.id.progressTentarNovamente).hide()
        } else {
            // The title is hidden so the error layout takes its place above the results.
            requireView().findViewById<TextView>(R.id.searchedTermsTitle).hide()
            requireView().findViewById<ConstraintLayout>(R.id.erroResultLayoutContainer).show()
            requireView().findViewById<TextView>(R.id.erroResultTextView).show()
            requireView().findViewById<SpinKitView>(R.id.progressResultTentarNovamente).hide()
            requireView().findViewById<Button>(R.id.botaoResultTentarNovamente).show()
            requireView().findViewById<Button>(R.id.botaoResultTentarNovamente).text = getString(R.string.tentar)
            requireView().findViewById<Button>(R.id.botaoResultTentarNovamente).isClickable = true
            requireView().findViewById<SpinKitView>(R.id.progressResultTentarNovamente).hide()
        }
    }

    private fun hideError() {
        // Both error containers are hidden whatever the phase, so this call is safe to make at
        // setup and after any answer.
        requireView().findViewById<ConstraintLayout>(R.id.erroLayoutContainer).hide()
        requireView().findViewById<ConstraintLayout>(R.id.erroResultLayoutContainer).hide()
        requireView().findViewById<TextView>(R.id.searchedTermsTitle).show()
    }

    /**
     * This stays true until goToResults hides searchContainer at the end of the first successful
     * search's fade-out.
     */
    private fun isInitialSearch() = requireView().findViewById<ConstraintLayout>(R.id.searchContainer).visibility == VISIBLE

    private fun goToResults(view: View) {
        val searchContainer: ConstraintLayout = view.findViewById(R.id.searchContainer)
        val resultsContainer: ConstraintLayout = view.findViewById(R.id.resultsContainer)

        // Only the first successful search animates; later ones are already on the results view
        // and only get a new adapter.
        if (searchContainer.visibility == VISIBLE) {
            // The results are made transparent before being shown, so they fade in from invisible
            // rather than appearing at full opacity.
            resultsContainer.alpha = 0f
            searchContainer.animateFade(true).withEndAction {
                searchContainer.hide()
                resultsContainer.show()
                // post runs the fade-in on a later pass of the view's message queue, after the
                // show call has been handled.
                resultsContainer.post {
                    resultsContainer.animateFade(false)
                }
            }
        }
    }

    /**
     * Returns the animator so callers can attach withEndAction; out true fades to alpha 0, and
     * false fades to 1.
     */
    private fun View.animateFade(out: Boolean): ViewPropertyAnimator {
        return this.animate().alpha(if (out) 0f else 1f).setDuration(ANIMATION_DURATION)
    }
}
