/*
 * Keeps a shopping basket of product items as one shared instance in a static field, created
 * lazily by getInstance. addItem, reset and a removeItem on a non-empty basket each persist it:
 * every item saves itself, then DataSource.saveCesta stores the basket, whose row holds the items'
 * local ids as a comma-separated string. addItem keeps every item from a single establishment,
 * which getIdEstabelecimento relies on.
 */
package br.com.lanbero.qfome.model;

import android.content.ContentValues;
import android.content.Context;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.exception.CestaException;
import br.com.lanbero.qfome.model.produto.ItemProduto;

import java.util.ArrayList;
import java.util.List;

public class CestaCompras {

    /**
     * Public and non-final, so any code can replace or clear the shared basket; getInstance only
     * builds a new one while this is null.
     */
    public static CestaCompras cestaCompras = null;

    private List<ItemProduto> itemProdutoList;

    private CestaCompras() {
        itemProdutoList = new ArrayList<>();
    }
    /**
     * Wraps the given list as is, without saving and without touching the shared instance.
     */
    public CestaCompras(List<ItemProduto> itemProdutoList) {
        this.itemProdutoList = itemProdutoList;
    }

    /**
     * The first call creates an empty basket and persists it right away.
     */
    public static CestaCompras getInstance(Context context) throws CestaException {
        if (cestaCompras == null) {
            cestaCompras = new CestaCompras();
            cestaCompras.save(context);
        }
        return cestaCompras;
    }

    public void addItem(ItemProduto itemProduto, Context context) throws CestaException {
        if (itemProdutoList.isEmpty())
            itemProdutoList.add(itemProduto);
        else {
            // Each existing item is checked against the new one; on the first differing
            // establishment id the exception is thrown before anything is added or saved.
            for (ItemProduto itemProdutoTeste : itemProdutoList) {
                //Verifica se id estabelecimento é diferente, se for lança exception
                if (itemProdutoTeste.getProduto().getIdEstabelecimento().intValue()
                        != itemProduto.getProduto().getIdEstabelecimento().intValue())
                    throw new CestaException(context.getString(R.string.cesta_estabelecimentos_diferentes));
            }

            itemProdutoList.add(itemProduto);
        }
        save(context);
    }

    public void removeItem(ItemProduto itemProduto, Context context){
        if(itemProdutoList.isEmpty())
            return;

        // Relies on ItemProduto.equals and removes only the first match; an empty basket returns
        // early without saving.
        itemProdutoList.remove(itemProduto);
        save(context);
    }

    /**
     * Returns the first item's establishment id, which stands for the whole basket because addItem
     * rejects mixed establishments; an empty basket gives null.
     */
    public Integer getIdEstabelecimento() {
        for (ItemProduto item : itemProdutoList) {
            return item.getProduto().getIdEstabelecimento();
        }
        return null;
    }

    public int getQuantidadeItens(){
        return itemProdutoList.size();
    }

    /**
     * Returns the live list, so changes made through it skip the establishment check and saving.
     */
    public List<ItemProduto> getItens() {
        return itemProdutoList;
    }

    public void reset(Context context){
        // Assigns a new list instead of clearing, so lists already obtained from getItens keep
        // their old items.
        itemProdutoList = new ArrayList<>();
        save(context);
    }

    public Double getSubtotal(){
        Double subtotal = 0.0;
        for (ItemProduto itemProduto : itemProdutoList){
            // Each item adds price times quantity, e.g. getPrecoTotal 12.5 with quantity 2 adds
            // 25.0.
            subtotal += itemProduto.getPrecoTotal()*itemProduto.getQuantidade();
        }

        return subtotal;
    }

    public String getSubtotalString(){
        // String.format follows the default locale; replacing "." with "," turns 25.0 into "R$
        // 25,00".
        return "R$ " + String.format("%.2f", getSubtotal()).replace(".",",");
    }

    public boolean isEmpty() {
        return itemProdutoList.isEmpty();
    }

    private void save(Context context){
        // Items are saved before the basket row, which is built from each item's getIdLocal.
        for (ItemProduto item : itemProdutoList){
            item.save(context);
        }
        DataSource.getInstance(context).saveCesta(this);

    }

    public ContentValues getContentValues(){
        ContentValues contentValues = new ContentValues();
        StringBuilder itensBuilder = new StringBuilder();
        for(int i = 0; i < itemProdutoList.size(); i++){
            if(i != 0){
                itensBuilder.append(",");
            }
            // Items with local ids 3 and 7 give "3,7"; an empty basket stores "".
            itensBuilder.append(itemProdutoList.get(i).getIdLocal());
        }
        contentValues.put("itens_cesta", itensBuilder.toString());

        return contentValues;
    }

}
