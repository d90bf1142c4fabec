/*
 * Feeds a two-page pager of search results: the page at position 0 lists establishments and every
 * other position lists products. Each page's fragment is built from the current key list, and its
 * title carries the size of that list. The key lists are public vars, so callers can replace them,
 * and they are read again whenever a page or title is requested.
 */
package br.com.lanbero.qfome.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import br.com.lanbero.qfome.R
import br.com.lanbero.qfome.fragments.search.EstabelecimentosSearchResultFragment
import br.com.lanbero.qfome.fragments.search.ProdutosSearchResultFragment
import br.com.lanbero.qfome.interfaces.EntidadePk

class SearchAdapter(
    fm: FragmentManager,
    private val context: Context,
    var estabelecimentosPk: List<EntidadePk>,
    var produtosPk: List<EntidadePk>,
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * getCount returns this fixed value, so the pager only ever asks for positions 0 and 1.
     */
    val SEARCH_TABS = 2

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> EstabelecimentosSearchResultFragment(estabelecimentosPk)
            else -> ProdutosSearchResultFragment(produtosPk)
        }
    }

    override fun getCount(): Int {
        return SEARCH_TABS
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> context.getString(R.string.estabelecimentos) + " (${getCountEstabelecimentos()})"
            else -> context.getString(R.string.produtos) + " (${getCountProdutos()})"
        }
    }

    /**
     * Counts are capped for the tab title. For example, 120 establishments show as "99+", while
     * 1500 products show as "999".
     */
    fun getCountEstabelecimentos(): String = if (estabelecimentosPk.size > 99) "99+" else "${estabelecimentosPk.size}"
    fun getCountProdutos(): String = if (produtosPk.size > 999) "999" else "${produtosPk.size}"
}
