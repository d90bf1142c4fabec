/*
 * ItemProduto models one ordered product line: a quantity, a free-text note, a base unit price, a
 * list of extra ingredients and a size and flavour that may be "empty" placeholder objects. The
 * price is settled in two places: the constructors pick a size price over the given one, and
 * getPrecoTotal picks by menu section, where pizzas take the higher of base and flavour price and
 * other items take size, then flavour, then base price, before ingredient costs are added. The
 * description builders turn size, flavour, ingredients and note into text joined by
 * Constants.LINE_SEPARATOR. save persists the ingredients, size and flavour before the item
 * itself. The item is also written to ContentValues, JSON and an Android Parcel, and the Parcel
 * read and write orders must match.
 */
package br.com.lanbero.qfome.model.produto;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.ItemIngrediente;
import br.com.lanbero.qfome.util.Constants;
import br.com.lanbero.qfome.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemProduto implements Parcelable {

    /**
     * Remote id of the item; getId reports -1 while it is null, and that -1 is what
     * getContentValues stores.
     */
    private Integer idItemProduto;
    /**
     * Local database row id, filled in by save from the value DataSource returns and written under
     * the "_id" key.
     */
    private Integer idLocal;
    /**
     * decrementaQuantidade keeps this at 1 or more, but setQuantidade and the full constructor
     * accept any value.
     */
    private int quantidade;
    private Produto produto;
    private String observacao;
    /**
     * Base unit price before extra ingredients; getPreco reads null as 0.00.
     */
    private Double preco;
    /**
     * Iterated without a null check by pricing, descriptions, save, getContentValues and toJSON,
     * so it has to be a list, possibly empty.
     */
    private List<ItemIngrediente> ingredientesAdicionais;
    /**
     * An empty TamanhoProduto stands for "no size"; most methods call isEmpty on it directly, so
     * the field must not be null, although getPrecoTamanhoString does check.
     */
    private TamanhoProduto tamanhoProduto;
    /**
     * Same convention as the size: an empty SaborProduto means no second flavour, and the field
     * must not be null.
     */
    private SaborProduto saborProduto;

    /**
     * idLocal comes before idItemProduto in the parameters, the reverse of the field order.
     * tamanhoProduto must be non-null because isEmpty is called on it, and a non-empty size
     * overrides the preco argument: size price 30.0 with preco 25.0 stores 30.0.
     */
    public ItemProduto(Integer idLocal,
                       Integer idItemProduto,
                       int quantidade,
                       Produto produto,
                       String observacao,
                       Double preco,
                       List<ItemIngrediente> ingredientesAdicionais,
                       TamanhoProduto tamanhoProduto,
                       SaborProduto saborProduto)
    {
        this.idLocal = idLocal;
        this.idItemProduto = idItemProduto;
        this.quantidade = quantidade;
        this.produto = produto;
        this.observacao = observacao;

        if(!tamanhoProduto.isEmpty()) {
            this.preco = tamanhoProduto.getPreco();
        } else {
            this.preco = preco;
        }

        this.ingredientesAdicionais = ingredientesAdicionais;

        this.tamanhoProduto = tamanhoProduto;
        this.saborProduto = saborProduto;
    }

    /**
     * Starts one unit with an empty note, the product's getPrecoProdutoDouble price and empty size
     * and flavour objects, so that every later isEmpty check has a target.
     */
    public ItemProduto(Produto produto)
    {
        this.quantidade = 1;
        this.produto = produto;

        this.observacao = "";

        this.preco = produto.getPrecoProdutoDouble();

        ingredientesAdicionais = new ArrayList<>();

        tamanhoProduto = new TamanhoProduto();

        saborProduto = new SaborProduto();
    }

    /**
     * Same defaults as the single-product constructor, except that the note is given and the price
     * comes from getPrecoItem.
     */
    public ItemProduto(Produto produto, String observacao)
    {
        this.quantidade = 1;
        this.produto = produto;

        this.observacao = observacao;

        this.preco = produto.getPrecoItem();

        ingredientesAdicionais = new ArrayList<>();

        tamanhoProduto = new TamanhoProduto();
        saborProduto = new SaborProduto();
    }

    /**
     * Prices the item from the chosen size alone and leaves the flavour empty.
     */
    public ItemProduto(Produto produto, TamanhoProduto tamanhoProduto) {
        this.quantidade = 1;
        this.produto = produto;

        this.observacao = "";

        this.preco = tamanhoProduto.getPreco();

        ingredientesAdicionais = new ArrayList<>();

        this.tamanhoProduto = tamanhoProduto;
        saborProduto = new SaborProduto();
    }

    public Integer getIdLocal() {
        return idLocal;
    }

    public void setIdLocal(Integer idLocal) {
        this.idLocal = idLocal;
    }

    public Integer getId()
    {
        return idItemProduto == null ? -1 : idItemProduto;
    }

    public void setId(Integer idItemProduto)
    {
        this.idItemProduto = idItemProduto;
    }

    public int getQuantidade()
    {
        return this.quantidade;
    }

    public void incrementaQuantidade()
    {
        this.quantidade++;
    }

    /**
     * Clamps at 1: from 1 the decrement gives 0, which is reset to 1, so an item can't reach zero
     * through this method.
     */
    public void decrementaQuantidade()
    {
        this.quantidade--;
        if(this.quantidade < 1) {
            this.quantidade = 1;
        }
    }

    /**
     * For pizzas the heading shows the size name in place of the product title, as "Pizza - "
     * followed by getTamanho.
     */
    public String getTituloPrincipal()
    {
        switch(getProduto().getSecaoCardapio()) {
            case PIZZAS:
                return "Pizza - " + getTamanhoProduto().getTamanho();
            default:
                return getProduto().getTitulo();
        }
    }

    /**
     * Products that are neither prato nor bebida get only ingredient and note text. The others get
     * size and flavour on one line joined by " - ", or whichever of the two is set, and an empty
     * string when neither is set.
     */
    public String getInfoTamanhoSabor()
    {
        StringBuilder descricao = new StringBuilder();

        if(!getProduto().isPrato() && !getProduto().isBebida()) {
            return getDescricaoComAdicionais(descricao);
        }


        if(!getTamanhoProduto().isEmpty() &&
                !getSaborProduto().isEmpty()) {

            descricao
                    .append("Tam: ")
                    .append(getTamanhoProduto().getTamanho())
                    .append(" - ")
                    .append("Sabor: ")
                    .append(getSaborProduto().getTitulo());
        } else if(!getTamanhoProduto().isEmpty()) {
            descricao
                    .append("Tam: ")
                    .append(getTamanhoProduto().getTamanho());
        } else if(!getSaborProduto().isEmpty()) {
            descricao
                    .append("Sabor: ")
                    .append(getSaborProduto().getTitulo());
        }

        return descricao.toString();
    }

    public boolean saboresMesmoValor()
    {
        return getProduto().saboresMesmoValor();
    }

    /**
     * Writes the ingredient lines and then the note. When ingredients exist, the "Obs:" line comes
     * after them and ends with a separator. Without ingredients only the note is written, and with
     * neither the result is empty.
     */
    private String getDescricaoComAdicionais(StringBuilder descricao) {
        if(hasIngredientesAdicionais()) {
            descricao.append(getIngredientesString());

            if(!getObservacao().trim().isEmpty()) {
                descricao
                        .append("Obs: ")
                        .append(getObservacao())
                        .append(Constants.LINE_SEPARATOR);
            }

            return descricao.toString();

        } else if(!getObservacao().trim().isEmpty()) {
            descricao
                    .append("Obs: ")
                    .append(getObservacao());

        }

        return descricao.toString();
    }

    /**
     * Writes the size and flavour on separate lines, then the ingredients, then the note if comObs
     * is set. A separator is inserted only when the buffer already holds text, so a missing size
     * or flavour never leaves a blank leading line. Example: size G, no flavour, one "2x Bacon"
     * and note "sem cebola" give "Tam: G", "2x Bacon" and "Obs: sem cebola" on three lines.
     */
    private String getDescricaoComSaborTamanhoeAdicionais(StringBuilder descricao, boolean comObs)
    {
        if(!getTamanhoProduto().isEmpty() &&
                !getSaborProduto().isEmpty()) {

            descricao
                    .append("Tam: ")
                    .append(getTamanhoProduto().getTamanho())
                    .append(Constants.LINE_SEPARATOR)
                    .append("Sabor: ")
                    .append(getSaborProduto().getTitulo());
        } else if(!getTamanhoProduto().isEmpty()) {
            descricao
                    .append("Tam: ")
                    .append(getTamanhoProduto().getTamanho());
        } else if(!getSaborProduto().isEmpty()) {
            descricao
                    .append("Sabor: ")
                    .append(getSaborProduto().getTitulo());
        }

        if(hasIngredientesAdicionais()) {
            if(descricao.length() > 0) {
                descricao.append(Constants.LINE_SEPARATOR);
            }

            descricao.append(getIngredientesString());
        }

        if(comObs) {
            if (!getObservacao().trim().isEmpty()) {
                if(descricao.length() > 0) {
                    descricao.append(Constants.LINE_SEPARATOR);
                }

                descricao
                        .append("Obs: ")
                        .append(getObservacao());

            }
        }


        return descricao.toString();
    }

    private String getDescricaoComSaborTamanho(StringBuilder descricao)
    {
        if(!getTamanhoProduto().isEmpty() &&
                !getSaborProduto().isEmpty()) {

            descricao
                    .append("Tam: ")
                    .append(getTamanhoProduto().getTamanho())
                    .append(Constants.LINE_SEPARATOR)
                    .append("Sabor: ")
                    .append(getSaborProduto().getTitulo());
        } else if(!getTamanhoProduto().isEmpty()) {
            descricao
                    .append("Tam: ")
                    .append(getTamanhoProduto().getTamanho());
        } else if(!getSaborProduto().isEmpty()) {
            descricao
                    .append("Sabor: ")
                    .append(getSaborProduto().getTitulo());
        }

        if(!getObservacao().trim().isEmpty()) {
            if(descricao.length() > 0) {
                descricao.append(Constants.LINE_SEPARATOR);
            }

            descricao
                    .append("Obs: ")
                    .append(getObservacao());
        }


        return descricao.toString();
    }

    /**
     * Pizzas skip the size and flavour lines, because getTituloPrincipal already shows the size.
     * Every other section gets the full text including the note.
     */
    public String getDescricao() {
        StringBuilder descricao = new StringBuilder();

        switch(getProduto().getSecaoCardapio()) {
            case PIZZAS:
                return getDescricaoComAdicionais(descricao);
            default:
                return getDescricaoComSaborTamanhoeAdicionais(descricao, true);
        }
    }

    /**
     * The switch has only a default branch, so every section gets size, flavour and ingredients
     * without the note.
     */
    public String getDescricaoSemObs() {
        StringBuilder descricao = new StringBuilder();

        switch(getProduto().getSecaoCardapio()) {
            default:
                return getDescricaoComSaborTamanhoeAdicionais(descricao, false);
        }
    }

    public List<ItemIngrediente> getIngredientesAdicionais() {
        return ingredientesAdicionais;
    }

    public void setIngredientesAdicionais(List<ItemIngrediente> ingredientesAdicionais) {
        this.ingredientesAdicionais = ingredientesAdicionais;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public String getTamanhoePrecoString()
    {
        return getTamanhoProduto().getTamanho() + " - " + getPrecoTamanhoString();
    }

    /**
     * Non-pizzas give "". A pizza with no second flavour gives its title alone, and one with a
     * flavour gives "Title / Flavour", for example "Calabresa / Mussarela".
     */
    public String getSabores()
    {
        if(!getProduto().isPizza()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        String tituloPizza1 = getProduto().getTitulo();

        if(getSaborProduto().isEmpty()) {
            return tituloPizza1;
        }

        return sb
                .append(tituloPizza1)
                .append(" / ")
                .append(getSaborProduto().getTitulo())
                .toString();
    }

    /**
     * Precedence is size price, then flavour price, then the stored price, and ingredients are
     * then added. Example: size 30.0, flavour 28.0, base 25.0 and one ingredient of quantity 2 at
     * 1.5 give 30.0 + 3.0 = 33.0.
     */
    public Double getValorTamanhoOuSaborComAdicionais()
    {
        Double preco = getPreco();

        if(!getTamanhoProduto().isEmpty()) {
            preco = getTamanhoProduto().getPreco();
        } else if(!getSaborProduto().isEmpty()){
            preco = getSaborProduto().getPreco();
        }

        return getPrecoComAdicionais(preco);
    }

    /**
     * A two-flavour pizza is charged at the dearer of the base price and the flavour price: base
     * 40.0 and flavour 45.0 give 45.0, while without a flavour the base price is used.
     */
    public Double getValorSabores()
    {
        if(getSaborProduto().isEmpty()) {
            return getPreco();
        } else {
            if(getSaborProduto().getPreco() > getPreco()) {
                return getSaborProduto().getPreco();
            } else {
                return getPreco();
            }
        }
    }

    /**
     * Only this accessor tolerates a null size, returning "" for it.
     */
    public String getPrecoTamanhoString()
    {
        if(tamanhoProduto != null) {
            return tamanhoProduto.getPrecoString();
        }

        return "";
    }

    public Double getPreco()
    {
        return this.preco != null ? this.preco : 0.00;
    }

    /**
     * The parameter serves as the running total, and each ingredient adds its quantity times its
     * unit price; an empty list returns the price unchanged.
     */
    private double getPrecoComAdicionais(double preco)
    {
        for(ItemIngrediente item : ingredientesAdicionais) {
            preco += (item.getQuantidade() * item.getIngrediente().getPreco());
        }

        return preco;
    }

    /**
     * Unit total including extras. Pizzas start from getValorSabores and all other sections from
     * getValorTamanhoOuSaborComAdicionais, which already adds the ingredients.
     */
    public Double getPrecoTotal()
    {
        switch(getProduto().getSecaoCardapio()) {
            case PIZZAS:
                return getPrecoComAdicionais(getValorSabores());
            default:
                return getValorTamanhoOuSaborComAdicionais();
        }
    }

    public String getPrecoString()
    {
        return Util.formatoDinheiro(getPrecoTotal());
    }

    /**
     * Multiplies the unit total by the quantity: 33.0 × 3 gives 99.0 before money formatting.
     */
    public String getPrecoItemTotalString()
    {
        return Util.formatoDinheiro(getPrecoTotal() * this.quantidade);
    }

    public void setPreco(Double preco) {
        this.preco = preco;
    }

    public TamanhoProduto getTamanhoProduto() {
        return tamanhoProduto;
    }

    public void setTamanhoProduto(TamanhoProduto tamanhoProduto) {
        this.tamanhoProduto = tamanhoProduto;
    }

    public boolean hasTamanhoProduto() {
        return !tamanhoProduto.isEmpty();
    }

    @Override
    public String toString() {
        return produto.getTitulo();
    }

    public void setQuantidade(int quantidade) {
        this.quantidade = quantidade;
    }

    /**
     * Shows the quantity next to the unit total rather than the line total, as in "2x " followed
     * by the formatted getPrecoTotal.
     */
    public String getPrecoQuantidade()
    {
        return getQuantidade() + "x " + getPrecoString();
    }

    /**
     * Builds a row keyed by column name. "preco" stores the base price from getPreco, not the
     * total with extras, and the size and flavour are stored by their ids.
     */
    public ContentValues getContentValues()
    {
        ContentValues cv = new ContentValues();

        cv.put("_id", getIdLocal());
        cv.put("id_item_produto", getId());
        cv.put("quantidade", getQuantidade());
        cv.put("observacao", getObservacao());
        cv.put("preco", getPreco());
        cv.put("id_produto", getProduto().get_id());

        // Local ids of the additional ingredients, comma separated
        StringBuilder idsItens = new StringBuilder();

        // Joins the ingredient local ids with commas: ids 4, 7 and 9 give "4,7,9", and an empty
        // list stores "".
        for(int i=0; i<ingredientesAdicionais.size(); i++) {

            if(i != 0) {
                idsItens.append(",");
            }

            idsItens.append(ingredientesAdicionais.get(i).getIdLocal());
        }

        cv.put("ingrediente_adicionais", idsItens.toString());
        cv.put("tamanho_item", tamanhoProduto.getId());
        cv.put("sabor_item", saborProduto.getId());

        return cv;
    }

    public SaborProduto getSaborProduto() {
        return saborProduto;
    }

    public void setSaborProduto(SaborProduto saborProduto) {
        this.saborProduto = saborProduto;
    }

    public boolean hasSaborProduto() {
        return !saborProduto.isEmpty();
    }

    /**
     * The ingredients, size and flavour are saved before the item row is written through
     * DataSource.
     */
    public void save(Context context)
    {
        for(ItemIngrediente itemIngrediente : ingredientesAdicionais) {
            itemIngrediente.save(context);
        }

        tamanhoProduto.save(context);
        saborProduto.save(context);

        DataSource ds = DataSource.getInstance(context);
        // The id returned by DataSource is cast to int and kept as the local id, so later calls to
        // getContentValues put it under "_id".
        setIdLocal((int) ds.saveItemProdutoLocal(this));
    }

    public boolean hasIngredientesAdicionais() {
        return !ingredientesAdicionais.isEmpty();
    }

    /**
     * Builds one "quantity x title" line per ingredient, each followed by
     * Constants.LINE_SEPARATOR.
     */
    public String getIngredientesString() {
        StringBuilder ingredientesString = new StringBuilder();

        for(ItemIngrediente ingrediente : ingredientesAdicionais){
            ingredientesString
                    .append(ingrediente.getQuantidade())
                    .append("x ")
                    .append(ingrediente.getIngrediente().getTitulo())
                    .append(Constants.LINE_SEPARATOR);
        }

        String ingredientesAdicionaisItens = ingredientesString.toString();

        // Drop the trailing separator
        if(!ingredientesAdicionaisItens.trim().isEmpty()) {
            // The trim check above skips this step for an empty list, where there would be no
            // character to delete. deleteCharAt removes a single character from the end.
            ingredientesString.deleteCharAt(ingredientesString.length()-1);
            ingredientesAdicionaisItens = ingredientesString.toString();
        }

        return ingredientesAdicionaisItens;
    }

    /**
     * "preco" here is getPrecoTotal, the unit price with extras, unlike the base price in
     * getContentValues. Ingredients, size and flavour are nested through their own toJSON calls.
     * On a JSONException the stack trace is printed and null is returned, so callers get either a
     * complete object or null.
     */
    public JSONObject toJSON()
    {
        JSONObject produtoJSON = new JSONObject();

        try {
            produtoJSON.put("produto", getProduto().get_id());
            produtoJSON.put("quantidade", getQuantidade());
            produtoJSON.put("observacao", getObservacao());
            produtoJSON.put("preco", getPrecoTotal());

            JSONArray jaIngredientesAdicionais = new JSONArray();
            for(ItemIngrediente itemIngrediente : getIngredientesAdicionais()) {
                jaIngredientesAdicionais.put(itemIngrediente.toJSON());
            }
            produtoJSON.put("ingredientes_adicionais", jaIngredientesAdicionais);

            produtoJSON.put("tamanho_produto", getTamanhoProduto().toJSON());

            produtoJSON.put("sabor_produto", getSaborProduto().toJSON());


            return produtoJSON;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
     * means changing both methods together.
     */
    protected ItemProduto(Parcel in) {
        // Nullable fields are preceded by a presence flag byte
        if (in.readByte() == 0) {
            idLocal = null;
        } else {
            idLocal = in.readInt();
        }
        if (in.readByte() == 0) {
            idItemProduto = null;
        } else {
            idItemProduto = in.readInt();
        }
        quantidade = in.readInt();
        produto = in.readParcelable(Produto.class.getClassLoader());
        observacao = in.readString();
        if (in.readByte() == 0) {
            preco = null;
        } else {
            preco = in.readDouble();
        }
        // The list is created first because readList fills an existing list instead of returning a
        // new one.
        ingredientesAdicionais = new ArrayList<>();
        in.readList(ingredientesAdicionais, ItemIngrediente.class.getClassLoader());
        tamanhoProduto = in.readParcelable(TamanhoProduto.class.getClassLoader());
        saborProduto = in.readParcelable(SaborProduto.class.getClassLoader());
    }

    /**
     * Android looks up this static CREATOR field to rebuild ItemProduto instances from a Parcel.
     */
    public static final Creator<ItemProduto> CREATOR = new Creator<ItemProduto>() {
        @Override
        public ItemProduto createFromParcel(Parcel in) {
            return new ItemProduto(in);
        }

        @Override
        public ItemProduto[] newArray(int size) {
            return new ItemProduto[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each nullable field gets a flag byte and then its value only when the field is present:
     * idLocal null writes just 0, while idLocal 12 writes 1 and then 12.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (idLocal == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(idLocal);
        }
        if (idItemProduto == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(idItemProduto);
        }
        // quantidade is a primitive int, so it is written without a flag byte.
        dest.writeInt(quantidade);
        dest.writeParcelable(produto, flags);
        dest.writeString(observacao);
        if (preco == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(preco);
        }
        dest.writeList(ingredientesAdicionais);
        dest.writeParcelable(tamanhoProduto, flags);
        dest.writeParcelable(saborProduto, flags);
    }
}
