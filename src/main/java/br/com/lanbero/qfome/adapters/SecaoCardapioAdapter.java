/*
 * Supplies a pager with one page per menu section of an establishment. getItem builds a new
 * SecaoCardapioFragment from the position plus the establishment, its closed flag and the product
 * listener passed in at construction. The page count is read from the establishment's section list
 * on each call. Each page title is the section's own title, or a default title for its section
 * type when that is blank.
 */
package br.com.lanbero.qfome.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.lanbero.qfome.fragments.SecaoCardapioFragment;
import br.com.lanbero.qfome.interfaces.ProdutoListener;
import br.com.lanbero.qfome.model.Estabelecimento;
import br.com.lanbero.qfome.model.produto.SecaoCardapioEnum;

public class SecaoCardapioAdapter extends FragmentPagerAdapter {

    private Context context;

    private Estabelecimento estabelecimento;

    private boolean estabelecimentoFechado;


    private ProdutoListener produtoListener;

    public SecaoCardapioAdapter(FragmentManager childFragmentManager, Context context, Estabelecimento estabelecimento, boolean estabelecimentoFechado, ProdutoListener produtoListener) {
        super(childFragmentManager);
        this.context = context;

        this.estabelecimento = estabelecimento;
        this.estabelecimentoFechado = estabelecimentoFechado;

        this.produtoListener = produtoListener;
    }


    @Override
    public Fragment getItem(int position) {

        return SecaoCardapioFragment.newInstance(position, context, estabelecimento, estabelecimentoFechado, produtoListener);
    }


    @Override
    public int getCount() {
        return  estabelecimento.getSecoes().size();
    }


    @Override
    public CharSequence getPageTitle(int position) {

        // Usa o título da seção ou, se vazio, o título padrão do tipo de seção
        String titulo = estabelecimento.getSecao(position).getTitulo();
        // Null or whitespace-only titles, e.g. "  ", fall back to SecaoCardapioEnum.getTituloSecao
        // for the section's type.
        if (titulo == null || titulo.trim().isEmpty()) {
            titulo = SecaoCardapioEnum.getTituloSecao(estabelecimento.getSecao(position).getSecao());
        }
        return  titulo;
    }

}
