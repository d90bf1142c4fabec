/*
 * Holds one menu product: its text, base price, menu section, size and flavour price maps, an
 * optional promotion, ingredient settings and a JSON array of assembly options. Price queries
 * check the promotion first, and its price or option maps take the place of the product's own. The
 * assembly JSON is expanded on demand into subsection objects and into ingredient items for a
 * custom build. The product is also flattened into ContentValues for storage and into a Parcel,
 * and the Parcel constructor must read fields in exactly the order that writeToParcel writes them.
 */
package br.com.lanbero.qfome.model.produto;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.lanbero.qfome.model.Ingrediente;
import br.com.lanbero.qfome.model.ItemIngrediente;
import br.com.lanbero.qfome.model.promocao.Promocao;
import br.com.lanbero.qfome.model.secaoCardapio.IngredienteConfig;
import br.com.lanbero.qfome.model.secaoCardapio.SubSecaoIngrediente;
import br.com.lanbero.qfome.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A menu item that can cross Android component boundaries as a Parcelable; equality and hashing
 * cover only its core catalogue fields.
 */
public class Produto implements Parcelable {

    private Integer id;
    private String titulo;
    private String descricao;
    private Double preco;
    private SecaoCardapioEnum secaoCardapio;
    private int subSecaoCardapio;
    /**
     * Maps each size label to its price; the ten-argument constructor fills it, and the other
     * constructors leave it null.
     */
    private HashMap<String, Double> tamanhoOpcoes;
    /**
     * Maps each flavour label to its price, filled the same way as the size map.
     */
    private HashMap<String, Double> saboresOpcoes;
    private Integer idEstabelecimento;
    private Promocao promocao;
    /**
     * Starts as available, and the Parcel constructor restores it from the flag byte written in
     * writeToParcel.
     */
    private boolean disponivel = true;
    private IngredienteConfig ingredienteConfig;
    private String fotoProduto;
    /**
     * Each element is a subsection object that getIngredientesPorSubsecaoMontagem reads through
     * the keys subsecao, ingredientes_compartilhados and opcoes_unicas; an empty array means the
     * product has no custom assembly.
     */
    private JSONArray montagemOpcoes = new JSONArray();
    /**
     * Selection state for the UI only; it is neither parcelled nor stored, so a rebuilt copy
     * always starts unselected.
     */
    private boolean selecionado = false;

    /**
     * Android calls this factory to rebuild products from a Parcel and to size typed arrays.
     */
    public static final Parcelable.Creator<Produto> CREATOR = new Parcelable.Creator<Produto>() {
        @Override
        public Produto createFromParcel(Parcel in) {
            return new Produto(in);
        }

        @Override
        public Produto[] newArray(int size) {
            return new Produto[size];
        }
    };

    /**
     * Reads fields in the exact order writeToParcel writes them; any change to one side must be
     * mirrored on the other, or every later field is read from the wrong offset.
     */
    protected Produto(Parcel in) {
        // A leading byte of 0 marks a null Integer, because writeToParcel writes a flag before the
        // value only when it is non-null.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        titulo = in.readString();
        descricao = in.readString();
        if (in.readByte() == 0) {
            preco = null;
        } else {
            preco = in.readDouble();
        }
        // The section travels as its numeric ID and is turned back into the enum here.
        secaoCardapio = SecaoCardapioEnum.getSecaoCardapio(in.readInt());
        subSecaoCardapio = in.readInt();
        tamanhoOpcoes = (HashMap<String, Double>) in.readSerializable();
        saboresOpcoes = (HashMap<String, Double>) in.readSerializable();
        if (in.readByte() == 0) {
            idEstabelecimento = null;
        } else {
            idEstabelecimento = in.readInt();
        }
        disponivel = in.readByte() != 0;
        promocao = in.readParcelable(Promocao.class.getClassLoader());
        ingredienteConfig = in.readParcelable(IngredienteConfig.class.getClassLoader());
        // writeToParcel writes this through getFotoProduto, so a null photo comes back as an empty
        // string.
        fotoProduto = in.readString();

        try {
            // If the stored text does not parse, the product falls back to an empty array, so it
            // reads as having no assembly options.
            montagemOpcoes = new JSONArray(in.readString());
        } catch (JSONException e) {
            montagemOpcoes = new JSONArray();
        }
    }

    /**
     * Leaves both option maps, the establishment and the ingredient config unset.
     */
    public Produto(Integer id, String titulo, String descricao, Double preco, int secaoCardapio,
                   int subSecaoCardapio) {
        this.id = id;
        this.titulo = titulo;
        this.descricao = descricao;
        this.preco = preco;
        this.secaoCardapio = SecaoCardapioEnum.getSecaoCardapio(secaoCardapio);
        this.subSecaoCardapio = subSecaoCardapio;
    }

    /**
     * The only constructor that builds the size and flavour maps from JSON and gives a default
     * IngredienteConfig.
     */
    public Produto(Integer id, String titulo, String descricao, Double preco, int secaoCardapio,
                   int subSecaoCardapio, JSONObject tamanhoOpcoes, JSONObject saboresOpcoes, Integer
                                   idEstabelecimento, String fotoProduto) {
        this.id = id;
        this.titulo = titulo;
        this.descricao = descricao;
        this.preco = preco;
        this.secaoCardapio = SecaoCardapioEnum.getSecaoCardapio(secaoCardapio);
        this.subSecaoCardapio = subSecaoCardapio;
        this.setUpHashTamanhos(tamanhoOpcoes);
        this.setUpHashSabores(saboresOpcoes);
        this.idEstabelecimento = idEstabelecimento;
        this.ingredienteConfig = new IngredienteConfig();
        this.fotoProduto = fotoProduto;
    }


    /**
     * Uses -1 as the id and leaves subSecaoCardapio at 0 and both option maps null.
     */
    public Produto(String titulo, String descricao, Double preco, int secaoCardapio) {
        this.id = -1;
        this.titulo = titulo;
        this.descricao = descricao;
        this.preco = preco;
        this.secaoCardapio = SecaoCardapioEnum.getSecaoCardapio(secaoCardapio);
    }

    public Promocao getPromocao() {
        return promocao;
    }

    public void setPromocao(Promocao promocao) {
        this.promocao = promocao;
    }

    /**
     * A non-null promotion switches price lookups, option checks and option lists over to the
     * promotion's own values.
     */
    public boolean hasPromocao(){
        return getPromocao() != null;
    }

    public boolean isDisponivel() {
        return disponivel;
    }

    public void setDisponivel(boolean disponivel) {
        this.disponivel = disponivel;
    }

    public void setIndisponivel(){
        this.disponivel = false;
    }

    public Integer get_id() {
        return id;
    }

    public void set_id(Integer _id) {
        this.id = _id;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public IngredienteConfig getIngredienteConfig() {
        return ingredienteConfig;
    }

    public String getFotoProduto() {
        // Never returns null, so storage and parcelling always receive a string.
        return (fotoProduto == null) ? "" : fotoProduto;
    }

    public void setFotoProduto(String fotoProduto) {
        this.fotoProduto = fotoProduto;
    }

    public void setIngredienteConfig(IngredienteConfig ingredienteConfig) {
        this.ingredienteConfig = ingredienteConfig;
    }

    public void setIngredienteConfig(JSONObject config) throws JSONException {
        this.ingredienteConfig = new IngredienteConfig(config);
    }

    public JSONArray getMontagemOpcoes() {
        return montagemOpcoes;
    }

    public void setMontagemOpcoes(JSONArray montagemOpcoes) {
        this.montagemOpcoes = montagemOpcoes;
    }

    /**
     * True when any assembly subsection sets a minimum above zero, so the user must pick at least
     * one item there; a null or empty array gives false without parsing.
     */
    public boolean temOpcoesMontagemObrigatoria() {
        if (montagemOpcoes != null && montagemOpcoes.length() != 0) {
            for (SubSecaoIngrediente item : getSubsecoesMontagem()) {
                if (item.getMinimo() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sums the positive quantities of items in the new ingredient's subsection and returns true
     * only when that sum exactly equals the subsection's maximum. Example: maximum 3 with items of
     * quantity 2 and 1 gives 3, so true; a sum of 2 gives false. A subsection missing from the
     * list has maximum 0, so a sum of 0 gives true.
     */
    public boolean atingiuMaximo(ItemIngrediente novoIngrediente, List<ItemIngrediente> itens,
                                 List<SubSecaoIngrediente> subsecoes) {
        int subsecao = novoIngrediente.getSubsecao();
        int maxSubsecao = getMaxIngredientesSubsecao(subsecoes, subsecao);
        int subtotal = 0;

        for (ItemIngrediente item : itens) {
            if (item.getSubsecao() == subsecao) {
                if (item.getQuantidade() > 0) {
                    subtotal += item.getQuantidade();
                }
            }
        }

        return subtotal == maxSubsecao;
    }

    /**
     * The first matching subsection wins, and 0 is returned when none matches.
     */
    private int getMaxIngredientesSubsecao(List<SubSecaoIngrediente> subsecoes, int subsecao) {
        for (SubSecaoIngrediente item : subsecoes) {
            if (item.getSubsecao() == subsecao) {
                return item.getMaximo();
            }
        }
        return 0;
    }

    /**
     * Parses each assembly entry into a subsection in array order; an entry that fails to parse is
     * logged and left out, so the result may be shorter than the array.
     */
    public List<SubSecaoIngrediente> getSubsecoesMontagem() {
        List<SubSecaoIngrediente> subsecoes = new ArrayList<>();

        for (int i = 0; i < montagemOpcoes.length(); i++) {
            try {
                JSONObject subsecaoJson = montagemOpcoes.getJSONObject(i);
                SubSecaoIngrediente subsecao = new SubSecaoIngrediente(subsecaoJson);
                subsecoes.add(subsecao);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return subsecoes;
    }

    /**
     * Retorna todos os ingredientes do produto usados na montagem personalizada;
     * a lista de ingredientes refere-se apenas aos ingredientes configurados nas
     * subsecoes do produto.
     * Se faz necessario passar todos os ingredientes, pois os ingredientes
     * compartilhados vão estar todos nessa lista, precisando assim filtrar entre estes
     * aqueles compartilhados usando o objeto json da montagem_opcoes
     *
     * @param ingredientes todos os ingredientes disponiveis
     * @return list de ingredientes das subsecoes do produto
     */
    public List<ItemIngrediente> getIngredientesPorSubsecaoMontagem(List<ItemIngrediente> ingredientes) {
        // For each subsection, shared ingredients are added before the unique options, so the
        // result is grouped by subsection in array order.
        List<ItemIngrediente> novosIngredientes = new ArrayList<>();

        for (int i = 0; i < montagemOpcoes.length(); i++) {
            try {
                JSONObject subsecaoJson = montagemOpcoes.getJSONObject(i);
                JSONArray ingredientesCompartilhados = subsecaoJson.optJSONArray("ingredientes_compartilhados");
                JSONArray opcoesUnicas = subsecaoJson.optJSONArray("opcoes_unicas");
                // An entry without a subsecao key is treated as subsection 0.
                int subsecao = subsecaoJson.optInt("subsecao", 0);

                List<ItemIngrediente> ingredientesCompartilhadosItems = getItemIngredientesCompartilhados(ingredientesCompartilhados,
                        ingredientes, subsecao);

                List<ItemIngrediente> ingredientesOpcoesUnicas = getItemOpcoesUnicas
                        (opcoesUnicas, subsecao);

                novosIngredientes.addAll(ingredientesCompartilhadosItems);
                novosIngredientes.addAll(ingredientesOpcoesUnicas);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return novosIngredientes;
    }

    /**
     * Builds an Ingrediente from each inline JSON option, tagged with this product's section ID,
     * the subsection and the establishment, and keeps only the available ones. Any exception while
     * building an option is logged and skips just that option.
     */
    private List<ItemIngrediente> getItemOpcoesUnicas(JSONArray opcoesUnicas, int subsecao) {
        List<ItemIngrediente> ingredientes = new ArrayList<>();

        for (int i = 0; opcoesUnicas != null && i < opcoesUnicas.length(); i++) {
            try {
                JSONObject item = opcoesUnicas.getJSONObject(i);
                Ingrediente novoIngrediente = new Ingrediente(item, secaoCardapio.getID(), subsecao,
                        idEstabelecimento);

                if (novoIngrediente.isDisponivel()) {
                    ItemIngrediente itemIngrediente = new ItemIngrediente(novoIngrediente);
                    // Also records the option's local data and subsection on the item, beyond the
                    // plain Ingrediente it was built from.
                    itemIngrediente.setIngredienteLocal(item, subsecao);
                    ingredientes.add(itemIngrediente);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ingredientes;
    }

    /**
     * Picks out the full-list ingredients whose id appears in the shared-id array and returns
     * clones tagged with this subsection. The output order follows the full list, not the id
     * array, and repeated ids add nothing extra.
     */
    private List<ItemIngrediente> getItemIngredientesCompartilhados(JSONArray ingredientesCompartilhados, List<ItemIngrediente>
            ingredientes, int subsecao) {
        List<ItemIngrediente> itemIngredientes = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();

        for (int i = 0; ingredientesCompartilhados != null && i < ingredientesCompartilhados.length(); i++) {
            try {
                // An entry that is not an integer is logged and skipped, so it matches nothing.
                ids.add(ingredientesCompartilhados.getInt(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (ItemIngrediente itemIngrediente : ingredientes) {
            if (ids.contains(itemIngrediente.getIngrediente().getId())) {
                // Each subsection gets its own clone, so one shared ingredient used by two
                // subsections becomes two separate items with different subsection values; a null
                // clone is dropped.
                Ingrediente clone = itemIngrediente.getIngrediente().getClone();
                if (clone != null) {
                    clone.setSubsecao(subsecao);
                    itemIngredientes.add(new ItemIngrediente(clone));
                }
            }
        }

        return itemIngredientes;
    }


    public Double getPreco() {
        return preco;
    }

    public String getPrecoString() {
        // The promotion price replaces the base price whenever a promotion exists.
        return Util.formatoDinheiro(this.hasPromocao() ? this.getPromocao().getPreco() : this.getPreco());
    }

    public String getMenorPrecoIntervaloString() {
        return Util.formatoDinheiro(getMenorPrecoIntervalo());
    }

    /**
     * Sizes take precedence over flavours, and both lists come from the promotion when one exists.
     * Example: sizes P at 20.0 and G at 35.0 give 20.0. Returns null when there are no options or
     * the list is empty.
     */
    public Double getMenorPrecoIntervalo() {
        Double menorPreco = null;

        if (hasTamanhoOpcoes()) {
            for (TamanhoProduto tamanho : this.getListTamanhosPromocao()) {
                if (menorPreco == null) {
                    menorPreco = tamanho.getPreco();
                } else if (tamanho.getPreco() < menorPreco) {
                    menorPreco = tamanho.getPreco();
                }
            }
        } else if (hasSaboresOpcoes()) {
            for (SaborProduto sabor : this.getListSaboresPromocao()) {
                if (menorPreco == null) {
                    menorPreco = sabor.getPreco();
                } else if (sabor.getPreco() < menorPreco) {
                    menorPreco = sabor.getPreco();
                }
            }
        }

        return menorPreco;
    }

    /**
     * Products with sizes or flavours are priced "from" their cheapest option; otherwise the
     * promotion price or the base price is used.
     */
    public Double getPrecoProdutoDouble() {
        return hasSaboresTamanhosOpcoes() ? getMenorPrecoIntervalo() : this.hasPromocao() ? this
                .getPromocao().getPreco() : this.getPreco();
    }

    public String getPrecoProduto() {
        return hasSaboresTamanhosOpcoes() ? getMenorPrecoIntervaloString() : getPrecoString();
    }

    public String getTituloPrincipal(){
        // Only pizzas get a prefix on the display title; every other section shows the bare title.
        switch (this.getSecaoCardapio()){
            case PIZZAS:
                return "Pizza - " + this.getTitulo();
            default:
                return this.getTitulo();
        }
    }

    /**
     * Clears the promotion for the length of one price lookup and then puts it back, so the result
     * is the regular price built by the same rules as getPrecoProduto.
     */
    public String getPrecoAntigo() {
        Promocao promocaoBackup = this.getPromocao();
        this.setPromocao(null);
        String preco = getPrecoProduto();
        this.setPromocao(promocaoBackup);

        return preco;
    }

    /**
     * The regular price as a number, read as getPrecoAntigo reads it.
     */
    public Double getPrecoAntigoDouble() {
        Promocao promocaoBackup = this.getPromocao();
        this.setPromocao(null);
        Double preco = getPrecoProdutoDouble();
        // Restoring the saved reference keeps the promotion on the product after the regular price
        // has been read.
        this.setPromocao(promocaoBackup);

        return preco;
    }

    public boolean hasSaboresTamanhosOpcoes() {
        return hasSaboresOpcoes() || hasTamanhoOpcoes();
    }

    public boolean hasMontagem() {
        // Null-safe, unlike getSubsecoesMontagem, which reads the array directly.
        return (montagemOpcoes != null && montagemOpcoes.length() > 0);
    }

    public boolean isPrato() {
        return this.getSecaoCardapio().equals(SecaoCardapioEnum.PRATOS);
    }

    public boolean isPastel() {
        return this.getSecaoCardapio().equals(SecaoCardapioEnum.PASTEIS);
    }

    public boolean isPizza() {
        return this.getSecaoCardapio().equals(SecaoCardapioEnum.PIZZAS);
    }

    public boolean isSanduiche() {
        return this.getSecaoCardapio().equals(SecaoCardapioEnum.SANDUICHES);
    }

    public boolean isSanduicheGourmet() {
        return this.getSecaoCardapio().equals(SecaoCardapioEnum.SANDUICHES_GOURMET);
    }

    public boolean isBebida() {
        return this.getSecaoCardapio().equals(SecaoCardapioEnum.BEBIDAS);
    }

    /**
     * Função para setar os tamanhos do produto escolhido
     *
     * @param opcoes JSONObject de opções do produto
     */
    private void setUpHashTamanhos(JSONObject opcoes) {
        // A fresh map replaces any earlier one, so no entries from a previous setup remain.
        tamanhoOpcoes = new HashMap<>();
        Util.setUpHash(tamanhoOpcoes, opcoes);
    }

    /**
     * Função para setar os sabores do produto escolhido
     *
     * @param opcoes JSONObject de opções do produto
     */
    private void setUpHashSabores(JSONObject opcoes) {
        saboresOpcoes = new HashMap<>();
        Util.setUpHash(saboresOpcoes, opcoes);
    }

    public Integer getIdEstabelecimento() {
        return idEstabelecimento;
    }

    public void setIdEstabelecimento(Integer idEstabelecimento) {
        this.idEstabelecimento = idEstabelecimento;
    }

    public void setPreco(Double preco) {
        this.preco = preco;
    }

    public SecaoCardapioEnum getSecaoCardapio() {
        return secaoCardapio;
    }

    public int getSecaoCardapioID() {
        return secaoCardapio.getID();
    }

    public void setSecaoCardapio(SecaoCardapioEnum secaoCardapio) {
        this.secaoCardapio = secaoCardapio;
    }

    public Double getPrecoItem() {
        // Same rule as getPrecoString but unformatted, and it ignores sizes and flavours.
        return this.hasPromocao() ? this.getPromocao().getPreco() : this.getPreco();
    }

    public HashMap<String, Double> getTamanhoOpcoes() {
        return tamanhoOpcoes;
    }

    public HashMap<String, Double> getSaboresOpcoes() {
        return saboresOpcoes;
    }

    public void setSaboresOpcoes(HashMap<String, Double> saboresOpcoes) {
        this.saboresOpcoes = saboresOpcoes;
    }

    /**
     * Looks the size up in the promotion's map when a promotion exists, otherwise in the product's
     * own map; an unknown size gives null.
     */
    public Double getPreco(String tamanho) {
        return (hasPromocao() ? getPromocao().getTamanhoOpcoes() : getTamanhoOpcoes()).get
                (tamanho);
    }

    public String getPrecoTamanhoString(String tamanho) {
        return Util.formatoDinheiro((hasPromocao() ? getPromocao().getTamanhoOpcoes()
                : getTamanhoOpcoes()).get(tamanho));
    }

    public void setTamanhoOpcoes(HashMap<String, Double> tamanhoOpcoes) {
        this.tamanhoOpcoes = tamanhoOpcoes;
    }

    public int getSubSecaoCardapio() {
        return subSecaoCardapio;
    }

    public void setSubSecaoCardapio(int subSecaoCardapio) {
        this.subSecaoCardapio = subSecaoCardapio;
    }

    public boolean hasTamanhoOpcoes() {
        // With a promotion, only the promotion's map counts, and null or empty means no sizes;
        // without one, the product's own map is checked.
        return this.hasPromocao() ? (this.getPromocao().getTamanhoOpcoes() != null && !this.getPromocao().getTamanhoOpcoes().isEmpty()) : !this.tamanhoOpcoes.isEmpty();
    }

    public boolean hasSaboresOpcoes() {
        return this.hasPromocao() ? (this.getPromocao().getSaboresOpcoes() != null && !this.getPromocao().getSaboresOpcoes().isEmpty()) : !this.saboresOpcoes.isEmpty();
    }

    /**
     * True when every flavour has the same price, and also for zero or one flavour. Example: 30.0,
     * 30.0 and 32.5 return false when the third is reached. Prices are compared as primitive
     * doubles, not as Double objects.
     */
    public boolean saboresMesmoValor() {
        Double preco_last = null;
        for (SaborProduto saborProduto : this.getListSaboresPromocao()) {
            if (preco_last == null)
                preco_last = saborProduto.getPreco();
            else {
                if (preco_last.doubleValue() != saborProduto.getPreco().doubleValue())
                    return false;
            }
        }
        return true;
    }

    public boolean isSelecionado() {
        return selecionado;
    }

    public void setSelecionado(boolean selecionado) {
        this.selecionado = selecionado;
    }

    /**
     * Returns the promotion's size list when a promotion exists, so the prices shown match the
     * promotional prices.
     */
    public List<TamanhoProduto> getListTamanhosPromocao() {
        return hasPromocao() ? getPromocao().getListTamanhos() : getListTamanhos();
    }

    public List<SaborProduto> getListSaboresPromocao() {
        return hasPromocao() ? getPromocao().getListSabores() : getListSabores();
    }

    public List<TamanhoProduto> getListTamanhos() {
        List<TamanhoProduto> listTamanhos = new ArrayList<>();

        // HashMap iteration order is unspecified, so the list is sorted afterwards to give a
        // stable order.
        for (String key : this.tamanhoOpcoes.keySet()) {
            listTamanhos.add(new TamanhoProduto(key, tamanhoOpcoes.get(key)));
        }

        // Uses TamanhoProduto's natural ordering.
        Collections.sort(listTamanhos);

        return listTamanhos;
    }

    public List<SaborProduto> getListSabores() {
        List<SaborProduto> listSabores = new ArrayList<>();

        for (String key : this.saboresOpcoes.keySet()) {
            listSabores.add(new SaborProduto(key, saboresOpcoes.get(key)));
        }

        // Uses SaborProduto's natural ordering, for the same reason as the size list.
        Collections.sort(listSabores);

        return listSabores;
    }

    /**
     * Builds one storage row: maps become JSON text, availability becomes 1 or 0, and the section
     * is stored as its numeric ID.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("id_produto", this.get_id());
        values.put("titulo", this.getTitulo());
        values.put("descricao", this.getDescricao());
        values.put("preco", this.getPreco());
        values.put("secao_cardapio", this.getSecaoCardapio().getID());
        values.put("subsecao_cardapio", this.getSubSecaoCardapio());
        // Both maps are copied key by key into JSON objects and stored as strings.
        JSONObject jsonTamanhosOpcoes = new JSONObject();
        JSONObject jsonSaboresOpcoes = new JSONObject();

        try {
            for (String key : this.tamanhoOpcoes.keySet()) {
                jsonTamanhosOpcoes.put(key, this.tamanhoOpcoes.get(key));
            }
        } catch (JSONException e) {

        }

        try {
            for (String key : this.saboresOpcoes.keySet()) {
                jsonSaboresOpcoes.put(key, this.saboresOpcoes.get(key));
            }
        } catch (JSONException e) {

        }

        values.put("tamanho_opcoes", jsonTamanhosOpcoes.toString());
        values.put("sabores_opcoes", jsonSaboresOpcoes.toString());
        values.put("id_estabelecimento", this.getIdEstabelecimento());
        values.put("disponivel", this.isDisponivel() ? 1 : 0);

        // The config column is written only when a config exists, so it is absent rather than null
        // otherwise.
        if (this.getIngredienteConfig() != null)
            values.put("ingrediente_config", this.getIngredienteConfig().toJSON().toString());

        values.put("foto_produto", this.getFotoProduto());
        values.put("montagem_opcoes", montagemOpcoes.toString());

        return values;
    }

    @Override
    public String toString() {
        return titulo;
    }

    /**
     * Compares id, title, description, base price, section, subsection and both option maps;
     * promotion, availability, establishment, photo, assembly options and selection are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Produto produto = (Produto) o;

        // Enum constants are unique, so a reference comparison is enough for the section.
        if (secaoCardapio != produto.secaoCardapio) return false;
        if (subSecaoCardapio != produto.subSecaoCardapio) return false;
        if (id != null ? !id.equals(produto.id) : produto.id != null) return false;
        if (titulo != null ? !titulo.equals(produto.titulo) : produto.titulo != null)
            return false;
        if (descricao != null ? !descricao.equals(produto.descricao) : produto
                .descricao != null) return false;
        if (preco != null ? !preco.equals(produto.preco) : produto.preco != null) return false;
        if (tamanhoOpcoes != null ? !tamanhoOpcoes.equals(produto.tamanhoOpcoes) : produto
                .tamanhoOpcoes != null)
            return false;
        return saboresOpcoes != null ? saboresOpcoes.equals(produto.saboresOpcoes) : produto
                .saboresOpcoes == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with the section's numeric ID standing in
        // for the enum, so equal products always get equal hashes.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (titulo != null ? titulo.hashCode() : 0);
        result = 31 * result + (descricao != null ? descricao.hashCode() : 0);
        result = 31 * result + (preco != null ? preco.hashCode() : 0);
        result = 31 * result + secaoCardapio.getID();
        result = 31 * result + subSecaoCardapio;
        result = 31 * result + (tamanhoOpcoes != null ? tamanhoOpcoes.hashCode() : 0);
        result = 31 * result + (saboresOpcoes != null ? saboresOpcoes.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeString(titulo);
        dest.writeString(descricao);
        if (preco == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(preco);
        }
        dest.writeInt(secaoCardapio.getID());
        dest.writeInt(subSecaoCardapio);
        // Both maps are written as Serializable, and the reader casts them back to HashMap.
        dest.writeSerializable(tamanhoOpcoes);
        dest.writeSerializable(saboresOpcoes);
        if (idEstabelecimento == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(idEstabelecimento);
        }
        // Availability travels as a single byte, 1 for available and 0 for not.
        dest.writeByte((byte) (disponivel ? 1 : 0));
        dest.writeParcelable(promocao, flags);
        dest.writeParcelable(ingredienteConfig, flags);
        dest.writeString(getFotoProduto());
        // The assembly options travel as JSON text and are parsed again on the reading side.
        dest.writeString(montagemOpcoes.toString());
    }
}
