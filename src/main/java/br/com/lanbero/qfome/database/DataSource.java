/*
 * Reads and writes the app's local SQLite data: orders, establishments, cities, addresses,
 * products, promotions, ingredients, coupons, reviews, notifications and the shopping basket. It
 * turns cursor rows into model objects and model objects into ContentValues. One shared instance,
 * obtained through getInstance, owns a DbHelper and lazily caches a single writable database
 * handle that every query goes through. Private create* methods build each model from the current
 * cursor row and often issue further queries for linked rows, so loading an order pulls in its
 * items, each item its product, promotion, size, flavor and ingredients, and each address its
 * city. Bulk save methods mostly replace a whole table, while single-object saves update a
 * matching row or insert a new one.
 */
package br.com.lanbero.qfome.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.lanbero.qfome.model.Avaliacao;
import br.com.lanbero.qfome.model.CestaCompras;
import br.com.lanbero.qfome.model.Estabelecimento;
import br.com.lanbero.qfome.model.Ingrediente;
import br.com.lanbero.qfome.model.ItemIngrediente;
import br.com.lanbero.qfome.model.Notificacao;
import br.com.lanbero.qfome.model.endereco.Cidade;
import br.com.lanbero.qfome.model.endereco.Endereco;
import br.com.lanbero.qfome.model.pedido.Cupom;
import br.com.lanbero.qfome.model.pedido.FormaPagamentoEnum;
import br.com.lanbero.qfome.model.pedido.Pedido;
import br.com.lanbero.qfome.model.pedido.TipoEntregaEnum;
import br.com.lanbero.qfome.model.produto.ItemProduto;
import br.com.lanbero.qfome.model.produto.Produto;
import br.com.lanbero.qfome.model.produto.SaborProduto;
import br.com.lanbero.qfome.model.produto.TamanhoProduto;
import br.com.lanbero.qfome.model.promocao.Promocao;
import br.com.lanbero.qfome.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSource {
    /**
     * Process-wide instance, created on the first getInstance call and reused afterwards.
     */
    private static DataSource dataSource;
    /**
     * Creates and opens the database. It is final because the instance keeps one helper for its
     * whole life.
     */
    private final DbHelper dbHelper;
    private Context context;
    /**
     * Cached writable handle, null until open or getDatabase first runs. Every read and write goes
     * through getDatabase, so callers need not call open first.
     */
    private SQLiteDatabase database;

    /**
     * Private so that instances come only from getInstance. The database is not opened here.
     */
    private DataSource(Context context) {
        this.dbHelper = new DbHelper(context);
        this.context = context;
    }

    /**
     * Opens the database eagerly. Calling it is optional, since getDatabase makes the same call on
     * demand. Propagates SQLException if the database cannot be opened.
     */
    public void open() throws SQLException {
        this.database = this.dbHelper.getWritableDatabase();
    }

    /**
     * Only the context passed on the first call is kept. Contexts given on later calls are ignored
     * because the existing instance is returned.
     */
    public static DataSource getInstance(Context context) {
        if (DataSource.dataSource == null) {
            DataSource.dataSource = new DataSource(context);
        }

        return DataSource.dataSource;
    }

    /**
     * Newest first by local _id. Each row costs the order's nested loads plus one establishment
     * query. Orders whose establishment is no longer stored, for instance after
     * saveEstabelecimentos replaced the table, are dropped from the result.
     */
    public List<Pedido> getPedidos() {
        Cursor c = this.getDatabase().query("PEDIDO",
                DbHelper.COLUNAS_PEDIDO, null, null, null ,null,
                "_id DESC", null);

        List<Pedido> pedidos = new ArrayList<Pedido>();

        while (c.moveToNext()) {
            Pedido pedido = createPedido(c);

            if (this.getEstabelecimento(pedido.getIdEstabelecimento()) != null) {
                pedidos.add(pedido);
            }
        }

        c.close();
        return pedidos;
    }

    /**
     * Same establishment filtering as getPedidos, restricted to rows whose tipo_entrega is stored
     * as 1.
     */
    public List<Pedido> getPedidosComEntrega() {
        Cursor c = this.getDatabase().query("PEDIDO",
                DbHelper.COLUNAS_PEDIDO, "tipo_entrega = 1", null, null ,null,
                "_id DESC", null);

        List<Pedido> pedidos = new ArrayList<Pedido>();

        while (c.moveToNext()) {
            Pedido pedido = createPedido(c);

            if (this.getEstabelecimento(pedido.getIdEstabelecimento()) != null) {
                pedidos.add(pedido);
            }
        }

        c.close();
        return pedidos;
    }

    /**
     * Reads with marcarComoVisualizadas false so that counting does not rewrite the table. It
     * counts the rows whose visualizada column is not 1.
     */
    public int getCountNotificacoes() {
        int count = 0;
        List<Notificacao> notificacoes = getNotificacoes(false);

        for (Notificacao n : notificacoes) {
            if (!n.isVisualizada()) count++;
        }

        return count;
    }

    /**
     * Newest first by the stored datetime value.
     */
    public List<Notificacao> getNotificacoes(boolean marcarComoVisualizadas) {
        Cursor c = getDatabase().query("NOTIFICACAO",
                DbHelper.COLUNAS_NOTIFICACAO, null, null, null , null,
                "datetime DESC", null);

        List<Notificacao> notificacoes = new ArrayList<Notificacao>();

        while (c.moveToNext()) {
            notificacoes.add(createNotificacao(c));
        }

        c.close();

        // Rewrites the table with every row marked seen. The returned objects still carry their
        // previous flag, so the caller can tell which ones were new on this read.
        if (marcarComoVisualizadas) saveNotificacoes(notificacoes);
        return notificacoes;
    }

    /**
     * Keeps status values 0, 1 and 2. Unlike getPedidos, orders here are not checked against
     * stored establishments.
     */
    public List<Pedido> getPedidosAbertos() {
        Cursor c = this.getDatabase().query("PEDIDO",
                DbHelper.COLUNAS_PEDIDO, "status > -1 and status < 3", null, null, null,
                "_id DESC", null);

        List<Pedido> pedidos = new ArrayList<Pedido>();

        while (c.moveToNext()) {
            pedidos.add(createPedido(c));
        }

        c.close();
        return pedidos;
    }

    /**
     * Establishments of one city, in alphabetical order by name. Each row also loads its address
     * and that address's city through createEstabelecimento.
     */
    public List<Estabelecimento> getEstabelecimentos(int idCidade) {
        Cursor c = this.getDatabase().query("ESTABELECIMENTO",
                DbHelper.COLUNAS_ESTABELECIMENTO, "cidade = '" + idCidade + "'", null, null , null,
                "nome ASC", null);

        List<Estabelecimento> estabelecimentos = new ArrayList<Estabelecimento>();

        while (c.moveToNext()) {
            estabelecimentos.add(createEstabelecimento(c));
        }

        c.close();
        return estabelecimentos;
    }

    /**
     * Returns only rows flagged disponivel = 1 in one menu section of one establishment, ordered
     * by subsection and then by price. Promotions are fetched once for the establishment and
     * matched to each product in memory, which avoids one promotion query per product. Products
     * with no match get no promotion.
     */
    public List<Produto> getCardapio(int secaoCardapio, int idEstabelecimento) {
        Cursor c = this.getDatabase().query("PRODUTO",
                DbHelper.COLUNAS_PRODUTO, "secao_cardapio = '" + secaoCardapio + "'" +
                        " AND id_estabelecimento = '" + idEstabelecimento + "'" +
                        " AND disponivel = 1", null, null, null,
                "subsecao_cardapio ASC, preco ASC", null);

        List<Produto> produtos = new ArrayList<Produto>();
        List<Promocao> promocoes = this.getEstabelecimentoPromocoes(idEstabelecimento);

        while (c.moveToNext()) {
            Produto p = createProduto(c);
            Promocao promocao = getPromocaoNaLista(promocoes, p.get_id());

            if (promocao != null) {
                p.setPromocao(promocao);
            }

            produtos.add(p);
        }

        c.close();
        return produtos;
    }

    /**
     * Linear search that returns the first promotion for the product id, or null. If two
     * promotions exist for the same product, only the earlier one in the list is attached.
     */
    private Promocao getPromocaoNaLista(List<Promocao> promocoes, Integer idProduto) {
        for (Promocao p : promocoes) {
            if (p.getIdProduto().equals(idProduto)){
                return p;
            }
        }

        return null;
    }

    /**
     * createProduto always returns an object, so the loop returns true on the first stored product
     * of the establishment. It returns false only when the establishment has none. Availability is
     * not considered.
     */
    public boolean hasCardapio(int idEstabelecimento) {
        Cursor c = this.getDatabase().query("PRODUTO",
                DbHelper.COLUNAS_PRODUTO, "id_estabelecimento = '" + idEstabelecimento + "'", null, null, null,
                null, null);

        while (c.moveToNext()) {
            Produto p = createProduto(c);

            if (p != null) {
                c.close();
                return true;
            }
        }

        c.close();
        return false;
    }

    /**
     * Leaves out addresses with an empty referencia. Clearing that field therefore hides an
     * address from this list while its row stays available to lookups by id.
     */
    public List<Endereco> getEnderecos() {
        Cursor c = this.getDatabase().query("ENDERECO",
                DbHelper.COLUNAS_ENDERECO, "referencia != ''", null, null, null,
                null, null);

        List<Endereco> enderecos = new ArrayList<Endereco>();

        while (c.moveToNext()) {
            enderecos.add(createEndereco(c));
        }

        c.close();
        return enderecos;
    }

    /**
     * Each delete* method returns the number of rows removed. A null where clause empties the
     * whole table.
     */
    public int deleteEstabelecimentos() {
        return this.getDatabase().delete("ESTABELECIMENTO", null, null);
    }

    public int deleteNotificacoes() {
        return this.getDatabase().delete("NOTIFICACAO", null, null);
    }

    public int deleteCidades() {
        return this.getDatabase().delete("CIDADE", null, null);
    }

    public int deleteIngredientes() {
        return this.getDatabase().delete("INGREDIENTE_ADICIONAL", null, null);
    }

    public int deleteProdutos() {
        return this.getDatabase().delete("PRODUTO", null, null);
    }

    /**
     * Removes only the products whose server id appears in ids. Util.joinStr joins the ids with a
     * comma separator into the IN list.
     */
    public int deleteProdutosFromId(List<String> ids) {
        return this.getDatabase().delete("PRODUTO", "id_produto IN (" + Util.joinStr(",", ids) + ")", null);
    }

    /**
     * Matches on the server id id_produto, not on the local _id.
     */
    public int deleteProduto(Produto p) {
        return this.getDatabase().delete("PRODUTO", "id_produto = '" + p.get_id() + "'", null);
    }

    public int deletePromocoes() {
        return this.getDatabase().delete("PROMOCAO", null, null);
    }

    /**
     * Matches the server-side id_endereco column. deleteEnderecoLocal below matches the local _id
     * instead.
     */
    public int deleteEndereco(int idEndereco) {
        return this.getDatabase().delete("ENDERECO", "id_endereco = '" + idEndereco + "'", null);
    }

    public int deleteEnderecoLocal(int idLocal) {
        return this.getDatabase().delete("ENDERECO", "_id = '" + idLocal + "'", null);
    }

    /**
     * Looks up by server id. If several rows share it, the last one read wins. Returns null when
     * none match.
     */
    public Pedido getPedido(int id) {
        Cursor c = this.getDatabase().query("PEDIDO",
                DbHelper.COLUNAS_PEDIDO, "id_pedido = " + id, null, null, null,
                null, null);

        Pedido pedido = null;

        while (c.moveToNext()) {
            pedido = createPedido(c);
        }

        c.close();
        return pedido;
    }

    /**
     * True when at least one ingredient row exists.
     */
    public boolean hasIngredientes() {
        Cursor c = this.getDatabase().query("INGREDIENTE_ADICIONAL",
                DbHelper.COLUNAS_INGREDIENTE_ADICIONAL, null, null, null, null,
                null, null);

        return c.getCount() > 0;
    }

    public Ingrediente getIngrediente(int id) {
        Cursor c = this.getDatabase().query("INGREDIENTE_ADICIONAL",
                DbHelper.COLUNAS_INGREDIENTE_ADICIONAL, "id_ingrediente = " + id, null, null, null,
                null, null);

        Ingrediente ingrediente = null;

        while (c.moveToNext()) {
            ingrediente = createIngrediente(c);
        }

        c.close();
        return ingrediente;
    }

    /**
     * Looks up the local row by _id, whereas getItemIngredienteServer matches id_item_ingrediente.
     * Both build the item through createItemIngrediente, which also loads its ingredient.
     */
    public ItemIngrediente getItemIngredienteLocal(int id) {
        Cursor c = this.getDatabase().query("ITEM_INGREDIENTE",
                DbHelper.COLUNAS_ITEM_INGREDIENTE, "_id = " + id, null, null, null,
                null, null);

        ItemIngrediente itemIngrediente = null;

        while (c.moveToNext()) {
            itemIngrediente = createItemIngrediente(c);
        }

        c.close();
        return itemIngrediente;
    }

    public ItemIngrediente getItemIngredienteServer(int id) {
        Cursor c = this.getDatabase().query("ITEM_INGREDIENTE",
                DbHelper.COLUNAS_ITEM_INGREDIENTE, "id_item_ingrediente = " + id, null, null, null,
                null, null);

        ItemIngrediente itemIngrediente = null;

        while (c.moveToNext()) {
            itemIngrediente = createItemIngrediente(c);
        }

        c.close();
        return itemIngrediente;
    }

    /**
     * Returns the last ingredient read in the given section, or null when the section has none.
     */
    public Ingrediente getIngredientePorSecao(int idSecao) {
        Cursor c = this.getDatabase().query("INGREDIENTE_ADICIONAL",
                DbHelper.COLUNAS_INGREDIENTE_ADICIONAL, "secao_ingrediente"
                        + " = '" + idSecao + "'", null, null, null, null, null);

        Ingrediente ingrediente = null;

        while (c.moveToNext()) {
            ingrediente = createIngrediente(c);
        }

        c.close();
        return ingrediente;
    }

    /**
     * Wraps each available ingredient of one establishment's section in a new ItemIngrediente,
     * sorted by subsection and then by price. The sort on secao_ingrediente has no effect because
     * the filter fixes it to one value.
     */
    public List<ItemIngrediente> getItemIngredientePorSecao(int idSecao, int idEstabelecimento) {
        Cursor c = this.getDatabase().query("INGREDIENTE_ADICIONAL",
                DbHelper.COLUNAS_INGREDIENTE_ADICIONAL, "id_estabelecimento = '" + idEstabelecimento + "' AND " +
                        "secao_ingrediente = '" + idSecao + "' " +
                        "AND disponivel = '1'", null, null, null,
                "secao_ingrediente ASC, " +
                        "subsecao_ingrediente ASC, preco_ingrediente ASC", null);

        List<ItemIngrediente> ingredientes = new ArrayList<ItemIngrediente>();

        while (c.moveToNext()) {
            ingredientes.add(new ItemIngrediente(createIngrediente(c)));
        }

        c.close();
        return ingredientes;
    }

    /**
     * The basket lives in a single row. The query is limited to one row and returns null when the
     * table is empty.
     */
    public CestaCompras getCesta() {
        Cursor c = this.getDatabase().query("CESTA_COMPRAS",
                DbHelper.COLUNAS_CESTA, null, null, null, null, null, "1");

        CestaCompras cesta = null;

        while (c.moveToNext()) {
            cesta = createCesta(c);
        }

        c.close();
        return cesta;
    }

    /**
     * Performs the same single-row read as getCesta, then asks the basket whether it is empty. No
     * stored basket counts as no items.
     */
    public boolean hasItensCesta() {
        Cursor c = this.getDatabase().query("CESTA_COMPRAS",
                DbHelper.COLUNAS_CESTA, null, null, null, null, null, "1");

        CestaCompras cesta = null;

        while (c.moveToNext()) {
            cesta = createCesta(c);
        }

        c.close();

        if (cesta == null) return false;

        return !cesta.isEmpty();
    }

    /**
     * Limited to one row because only existence matters.
     */
    public boolean hasProdutos() {
        Cursor c = this.getDatabase().query("PRODUTO",
                new String[]{"_id", "id_produto"},
                null, null, null, null, null, "1");

        return c.getCount() > 0;
    }

    /**
     * Counts by fetching only the two id columns of every row.
     */
    public int getProdutosCount() {
        Cursor c = this.getDatabase().query("PRODUTO",
                new String[]{"_id", "id_produto"},
                null, null, null, null, null, null);
        return c.getCount();
    }

    /**
     * Matches the server id. The result is the last row read with that id_produto, or null.
     */
    public Produto getProduto(int idProduto) {
        Cursor c = this.getDatabase().query("PRODUTO",
                DbHelper.COLUNAS_PRODUTO, "id_produto"
                        + " = " + idProduto, null, null, null,
                null, null);

        Produto produto = null;

        while (c.moveToNext()) {
            produto = createProduto(c);
        }

        c.close();
        return produto;
    }

    public Cupom getCupom(int idCupom) {
        Cursor c = this.getDatabase().query("CUPOM",
                DbHelper.COLUNAS_CUPOM, "id_cupom = " + idCupom, null, null, null,
                null, null);

        Cupom cupom = null;

        while (c.moveToNext()) {
            cupom = createCupom(c);
        }

        c.close();
        return cupom;
    }

    /**
     * Reviews are keyed by order id. saveAvaliacao keeps at most one row per order by updating the
     * existing row.
     */
    public Avaliacao getAvaliacao(int idPedido) {
        Cursor c = this.getDatabase().query("AVALIACAO",
                DbHelper.COLUNAS_AVALIACAO, "id_pedido = " + idPedido, null, null, null,
                null, null);

        Avaliacao avaliacao = null;

        while (c.moveToNext()) {
            avaliacao = createAvaliacao(c);
        }

        c.close();
        return avaliacao;
    }

    /**
     * Server id lookup used by establishments and orders. getEnderecoLocal below looks up by the
     * local _id instead.
     */
    public Endereco getEndereco(int idEndereco) {
        Cursor c = this.getDatabase().query("ENDERECO",
                DbHelper.COLUNAS_ENDERECO, "id_endereco = '" + idEndereco + "'", null, null, null,
                null, null);

        Endereco endereco = null;

        while (c.moveToNext()) {
            endereco = createEndereco(c);
        }

        c.close();
        return endereco;
    }

    public Endereco getEnderecoLocal(int idEndereco) {
        Cursor c = this.getDatabase().query("ENDERECO",
                DbHelper.COLUNAS_ENDERECO, "_id = '" + idEndereco + "'", null, null, null,
                null, null);

        Endereco endereco = null;

        while (c.moveToNext()) {
            endereco = createEndereco(c);
        }

        c.close();
        return endereco;
    }

    /**
     * Sizes, like flavors below, are looked up by the local _id column.
     */
    public TamanhoProduto getTamanhoProduto(int id) {
        Cursor c = this.getDatabase().query("TAMANHO_PRODUTO",
                DbHelper.COLUNAS_TAMANHO_PRODUTO, "_id = '" + id + "'", null, null, null,
                null, null);

        TamanhoProduto tamanho = null;

        while (c.moveToNext()) {
            tamanho = createTamanhoProduto(c);
        }

        c.close();
        return tamanho;
    }

    public SaborProduto getSaborProduto(int id) {
        Cursor c = this.getDatabase().query("SABOR_PRODUTO",
                DbHelper.COLUNAS_SABOR_PRODUTO, "_id = '" + id + "'", null, null, null,
                null, null);

        SaborProduto sabor = null;

        while (c.moveToNext()) {
            sabor = createSaborProduto(c);
        }

        c.close();
        return sabor;
    }

    /**
     * The parameter is the server city id, stored in id_cidade.
     */
    public Cidade getCidade(int idCidadeServer) {
        Cursor c = this.getDatabase().query("CIDADE",
                DbHelper.COLUNAS_CIDADE, "id_cidade = '" + idCidadeServer + "'", null, null, null,
                null, null);

        Cidade cidade = null;

        while (c.moveToNext()) {
            cidade = createCidade(c);
        }

        c.close();
        return cidade;
    }

    /**
     * All stored cities, in the order SQLite returns them.
     */
    public List<Cidade> getCidades() {
        Cursor c = this.getDatabase().query("CIDADE",
                DbHelper.COLUNAS_CIDADE, null, null, null, null,
                null, null);

        List<Cidade> cidades = new ArrayList<Cidade>();

        while (c.moveToNext()) {
            cidades.add(createCidade(c));
        }

        c.close();
        return cidades;
    }

    /**
     * Also used by getPedidos to test whether an order's establishment still exists. Returns null
     * if none is stored with that id.
     */
    public Estabelecimento getEstabelecimento(int idEstabelecimento) {
        Cursor c = this.getDatabase().query("ESTABELECIMENTO",
                DbHelper.COLUNAS_ESTABELECIMENTO, "id_estabelecimento = '" + idEstabelecimento + "'", null, null, null,
                null, null);

        Estabelecimento estabelecimento = null;

        while (c.moveToNext()) {
            estabelecimento = createEstabelecimento(c);
        }

        c.close();
        return estabelecimento;
    }

    /**
     * Rows whose info_promocao is not valid JSON come back null from createPromocao and are
     * skipped.
     */
    public List<Promocao> getTodasPromocoes() {
        Cursor c = this.getDatabase().query("PROMOCAO",
                DbHelper.COLUNAS_PROMOCAO, null, null, null, null,
                null, null);

        List<Promocao> promocoes = new ArrayList<Promocao>();

        while (c.moveToNext()) {
            Promocao promocao = createPromocao(c);
            if (promocao != null) promocoes.add(promocao);
        }

        c.close();
        return promocoes;
    }

    /**
     * Products whose stored flag marks them unavailable are left out, as are promotions whose info
     * does not parse or whose product is not stored. Each promotion costs one extra product query.
     */
    public List<Produto> getProdutoPromocoes() {
        // No ordering is requested, so products follow the order in which SQLite returns the
        // promotion rows.
        Cursor c = this.getDatabase().query("PROMOCAO",
                DbHelper.COLUNAS_PROMOCAO, null, null, null, null,
                null, null);

        List<Produto> produtos = new ArrayList<Produto>();

        while (c.moveToNext()) {
            Promocao promocao = createPromocao(c);
            Produto produto = promocao == null ? null : getProduto(promocao.getIdProduto());
            if (produto == null) continue;
            produto.setPromocao(promocao);

            if (produto.isDisponivel()) {
                produtos.add(produto);
            }
        }

        c.close();
        return produtos;
    }

    /**
     * Loaded once by getCardapio for in-memory matching. Unparseable rows are skipped.
     */
    public List<Promocao> getEstabelecimentoPromocoes(int idEstabelecimento) {
        Cursor c = this.getDatabase().query("PROMOCAO",
                DbHelper.COLUNAS_PROMOCAO, "id_estabelecimento = '" + idEstabelecimento + "'", null, null, null,
                null, null);

        List<Promocao> promocoes = new ArrayList<Promocao>();

        while (c.moveToNext()) {
            Promocao promocao = createPromocao(c);

            if (promocao != null) promocoes.add(promocao);
        }

        c.close();
        return promocoes;
    }

    /**
     * The result is built from the last matching row read. It is null when no row matches or when
     * that row's info does not parse.
     */
    public Promocao getPromocaoProduto(int idProduto) {
        Cursor c = this.getDatabase().query("PROMOCAO",
                DbHelper.COLUNAS_PROMOCAO, "id_produto = '" + idProduto + "'", null, null, null,
                null, null);

        Promocao promocao = null;

        while (c.moveToNext()) {
            promocao = createPromocao(c);
        }

        c.close();
        return promocao;
    }

    /**
     * Server id lookup. getItemProdutoLocal below matches the local _id, which is what orders and
     * the basket store in their comma lists.
     */
    public ItemProduto getItemProduto(int idItemProduto) {
        Cursor c = this.getDatabase().query("ITEM_PRODUTO",
                DbHelper.COLUNAS_ITEM_PRODUTO, "id_item_produto = '" + idItemProduto + "'", null, null, null,
                null, null);

        ItemProduto itemProduto = null;

        while (c.moveToNext()) {
            itemProduto = createItemProduto(c);
        }

        c.close();
        return itemProduto;
    }

    public ItemProduto getItemProdutoLocal(int idItemProduto) {
        Cursor c = this.getDatabase().query("ITEM_PRODUTO",
                DbHelper.COLUNAS_ITEM_PRODUTO, "_id = '" + idItemProduto + "'", null, null, null,
                null, null);

        ItemProduto itemProduto = null;

        while (c.moveToNext()) {
            itemProduto = createItemProduto(c);
        }

        c.close();
        return itemProduto;
    }

    /**
     * Replaces only the products listed in idProdutos. Those rows are deleted first, a step
     * skipped when the table is empty, and then every given product is inserted in one
     * transaction. Rows not named in idProdutos are left untouched.
     */
    public boolean saveProdutos(List<Produto> produtos, List<String> idProdutos) {
        if (this.hasProdutos()) this.deleteProdutosFromId(idProdutos);

        SQLiteDatabase db = getDatabase();
        db.beginTransaction();

        for (Produto produto : produtos) {
            ContentValues cv = produto.getContentValues();

            // insertOrThrow throws on a constraint failure. A non-positive row id is also treated
            // as failure and ends the method with false.
            if (db.insertOrThrow("PRODUTO", null, cv) <= 0) {
                // The transaction is marked successful before it ends, so products inserted before
                // the failing one are kept.
                db.setTransactionSuccessful();
                db.endTransaction();
                return false;
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    /**
     * Clears the apelido and writes the whole address back over its local row, returning whether a
     * row was updated. The row itself is kept, not deleted.
     */
    public boolean removeEnderecoProUsuario(Endereco endereco) {
        endereco.setApelido("");
        ContentValues cv = endereco.getContentValues();
        return this.getDatabase().update("ENDERECO", cv,
                "_id = '" + endereco.getIdLocal() + "'", null) > 0;
    }

    /**
     * Empties the product table and inserts each product one by one without a transaction,
     * stopping at the first non-positive row id. Products inserted before that point remain.
     */
    public boolean saveNovosProdutos(List<Produto> produtos) {

        this.deleteProdutos();

        for (Produto produto : produtos) {
            ContentValues cv = produto.getContentValues();

            if (this.getDatabase().insertOrThrow("PRODUTO", null, cv) <= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Full replace for cities, with no transaction. The table is left empty if the first insert
     * fails.
     */
    public boolean saveCidades(List<Cidade> cidades) {
        this.deleteCidades();

        for (Cidade cidade : cidades) {
            ContentValues cv = cidade.getContentValues();

            if (this.getDatabase().insertOrThrow("CIDADE", null, cv) <= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Full replace inside one transaction. Unlike the other models here, getContentValues receives
     * this DataSource.
     */
    public boolean saveEstabelecimentos(List<Estabelecimento> estabelecimentos) {
        this.deleteEstabelecimentos();

        SQLiteDatabase db = getDatabase();
        db.beginTransaction();

        for (Estabelecimento estabelecimento : estabelecimentos) {
            ContentValues cv = estabelecimento.getContentValues(this);

            if (this.getDatabase().insertOrThrow("ESTABELECIMENTO", null, cv) <= 0) {
                db.setTransactionSuccessful();
                db.endTransaction();

                return false;
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    /**
     * Deletes every ingredient, then inserts or updates each given one inside a transaction.
     */
    public boolean saveIngredientes(List<Ingrediente> ingredientes) {
        this.deleteIngredientes();

        SQLiteDatabase db = getDatabase();
        db.beginTransaction();

        // Checked once, after the delete above. Only when this check finds rows is each ingredient
        // looked up by id and updated in place instead of inserted.
        boolean hasIngredientes = this.hasIngredientes();

        for (Ingrediente ingrediente : ingredientes) {
            ContentValues cv = ingrediente.getContentValues();
            long ret;
            Ingrediente ingredienteDoBanco = null;

            if (hasIngredientes) {
                ingredienteDoBanco = this.getIngrediente(ingrediente.getId());
            }

            if (ingredienteDoBanco != null) {
                ret = db.update("INGREDIENTE_ADICIONAL", cv,
                        "id_ingrediente = '" + ingredienteDoBanco.getId() + "'", null);
            } else {
                ret = db.insertOrThrow("INGREDIENTE_ADICIONAL", null, cv);
            }

            // ret holds an updated-row count on the update path and a row id on the insert path. A
            // value of zero or less on either path ends the method with false and keeps the
            // earlier writes.
            if (ret <= 0) {
                db.setTransactionSuccessful();
                db.endTransaction();
                return false;
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    /**
     * Full replace of promotions inside one transaction, with the same failure handling as
     * saveProdutos.
     */
    public boolean savePromocoes(List<Promocao> promocoes) {
        this.deletePromocoes();

        SQLiteDatabase db = getDatabase();
        db.beginTransaction();

        for (Promocao promocao : promocoes) {
            ContentValues cv = promocao.getContentValues();

            if (db.insertOrThrow("PROMOCAO", null, cv) <= 0) {
                db.setTransactionSuccessful();
                db.endTransaction();
                return false;
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    /**
     * Upserts each order by server id without replacing the table, so stored orders missing from
     * the list are kept. Each lookup through getPedido also loads the order's items, review,
     * address and coupon.
     */
    public boolean savePedidos(List<Pedido> pedidos) {
        for (Pedido pedido : pedidos) {
            ContentValues cv = pedido.getContentValues();
            long ret;
            Pedido pedidoDoBanco = this.getPedido(pedido.getId());

            if (pedidoDoBanco != null) {
                ret = this.getDatabase().update("PEDIDO", cv,
                        "id_pedido = '" + pedidoDoBanco.getId() + "'", null);
            } else {
                ret = this.getDatabase().insertOrThrow("PEDIDO", null, cv);
            }

            if (ret <= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Inserts without checking for an existing row with the same id_pedido, and returns the new
     * row id.
     */
    public long savePedidoServer(Pedido pedido) {
        ContentValues cv = pedido.getContentValues();
        return this.getDatabase().insertOrThrow("PEDIDO", null, cv);
    }

    /**
     * Returns the order's server id when a stored row was updated, or the new row id after an
     * insert. The meaning of the value therefore depends on which branch ran.
     */
    public long savePedido(Pedido pedido) {
        ContentValues cv = pedido.getContentValues();
        long ret;
        Pedido pedidoDoBanco = this.getPedido(pedido.getId());

        if (pedidoDoBanco != null) {
            this.getDatabase().update("PEDIDO", cv,
                    "id_pedido = '" + pedidoDoBanco.getId() + "'", null);
            return pedidoDoBanco.getId();
        } else {
            ret = this.getDatabase().insertOrThrow("PEDIDO", null, cv);
        }

        return ret;
    }

    /**
     * Same convention as savePedido: the server id after an update, the row id after an insert.
     */
    public long saveCupom(Cupom cupom) {
        ContentValues cv = cupom.getContentValues();

        if (this.getCupom(cupom.getId()) != null) {
            this.getDatabase().update("CUPOM", cv, "id_cupom = '" + cupom.getId() + "'", null);
            return cupom.getId();
        }

        return this.getDatabase().insertOrThrow("CUPOM", null, cv);
    }

    /**
     * Plain insert, which returns -1 instead of throwing when it fails.
     */
    public long saveNotificacao(Notificacao notificacao) {
        ContentValues cv = notificacao.getContentValues();
        return this.getDatabase().insert("NOTIFICACAO", null, cv);
    }

    /**
     * Empties the table and reinserts each notification. getNotificacoes calls it to mark
     * everything seen.
     */
    public boolean saveNotificacoes(List<Notificacao> notificacoes) {
        this.deleteNotificacoes();

        for (Notificacao notificacao : notificacoes) {
            // The flag is forced to true only while the values are built, then restored. The row
            // is stored as seen, but the caller's object keeps its flag.
            boolean visualizada = notificacao.isVisualizada();
            notificacao.setVisualizada(true);

            ContentValues cv = notificacao.getContentValues();
            notificacao.setVisualizada(visualizada);

            if (this.getDatabase().insertOrThrow("NOTIFICACAO", null, cv) <= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only one basket row is expected, and the update with no where clause rewrites every row.
     * Returns the number of rows updated in that branch, or the new row id after an insert.
     */
    public long saveCesta(CestaCompras cesta) {
        ContentValues cv = cesta.getContentValues();

        if (this.getCesta() != null) {
            return this.getDatabase().update("CESTA_COMPRAS", cv, null, null);
        }

        return this.getDatabase().insertOrThrow("CESTA_COMPRAS", null, cv);
    }

    /**
     * Upsert keyed by order id. Nothing is returned, and an insert failure surfaces as an
     * SQLException.
     */
    public void saveAvaliacao(Avaliacao avaliacao) {
        ContentValues cv = avaliacao.getContentValues();
        Avaliacao avaliacaoDoBanco = this.getAvaliacao(avaliacao.getIdPedido());

        if (avaliacaoDoBanco != null) {
            this.getDatabase().update("AVALIACAO", cv, "id_pedido = '" + avaliacaoDoBanco.getIdPedido() + "'", null);
            return;
        }

        this.getDatabase().insertOrThrow("AVALIACAO", null, cv);
    }

    /**
     * Upserts by server id. After an update it returns the stored row's local id; after an insert,
     * the new row id.
     */
    public long saveEnderecoEstabelecimento(Endereco endereco) {
        ContentValues cv = endereco.getContentValues();
        Endereco enderecoDoBanco = this.getEndereco(endereco.getId());

        if (enderecoDoBanco != null) {
            this.getDatabase().update("ENDERECO", cv,
                    "id_endereco = '" + endereco.getId() + "'", null);
            return enderecoDoBanco.getIdLocal();
        }

        return this.getDatabase().insertOrThrow("ENDERECO", null, cv);
    }

    /**
     * A non-null local id means the row already exists. In that case the row is updated and the
     * number of updated rows is returned rather than an id. Otherwise the new row id is returned.
     */
    public long saveEndereco(Endereco endereco) {
        ContentValues cv = endereco.getContentValues();

        if (endereco.getIdLocal() != null) {
            return this.getDatabase().update("ENDERECO", cv,
                    "_id = '" + endereco.getIdLocal() + "'", null);
        }

        return this.getDatabase().insertOrThrow("ENDERECO", null, cv);
    }

    /**
     * Looks up by server id and returns that id after an update, or the new row id after an
     * insert. saveItemProdutoLocal below keys on the local id instead.
     */
    public long saveItemProduto(ItemProduto itemProduto) {
        ContentValues cv = itemProduto.getContentValues();

        ItemProduto itemDoBanco = this.getItemProduto(itemProduto.getId());

        if (itemDoBanco != null) {
            this.getDatabase().update("ITEM_PRODUTO", cv,
                    "id_item_produto = '" + itemDoBanco.getId() + "'", null);
            return itemProduto.getId();
        }

        return this.getDatabase().insertOrThrow("ITEM_PRODUTO", null, cv);
    }

    /**
     * A non-null id is taken as an existing local row. That row is updated and the same id
     * returned; otherwise a new row is inserted.
     */
    public long saveTamanhoProduto(TamanhoProduto tamanhoProduto) {
        ContentValues cv = tamanhoProduto.getContentValues();

        if (tamanhoProduto.getId() != null) {
            this.getDatabase().update("TAMANHO_PRODUTO", cv,
                    "_id = '" + tamanhoProduto.getId() + "'", null);
            return tamanhoProduto.getId();
        }

        return this.getDatabase().insertOrThrow("TAMANHO_PRODUTO", null, cv);
    }

    public long saveSaborProduto(SaborProduto saborProduto) {
        ContentValues cv = saborProduto.getContentValues();

        if (saborProduto.getId() != null) {
            this.getDatabase().update("SABOR_PRODUTO", cv,
                    "_id = '" + saborProduto.getId() + "'", null);
            return saborProduto.getId();
        }

        return this.getDatabase().insertOrThrow("SABOR_PRODUTO", null, cv);
    }

    /**
     * Same update-or-insert pattern, keyed on the local id.
     */
    public long saveItemIngrediente(ItemIngrediente itemIngrediente) {
        ContentValues cv = itemIngrediente.getContentValues();

        if (itemIngrediente.getIdLocal() != null) {
            this.getDatabase().update("ITEM_INGREDIENTE", cv,
                    "_id = '" + itemIngrediente.getIdLocal() + "'", null);
            return itemIngrediente.getIdLocal();
        }

        return this.getDatabase().insertOrThrow("ITEM_INGREDIENTE", null, cv);
    }

    public long saveItemProdutoLocal(ItemProduto itemProduto) {
        ContentValues cv = itemProduto.getContentValues();

        if (itemProduto.getIdLocal() != null) {
            this.getDatabase().update("ITEM_PRODUTO", cv,
                    "_id = '" + itemProduto.getIdLocal() + "'", null);
            return itemProduto.getIdLocal();
        }

        return this.getDatabase().insertOrThrow("ITEM_PRODUTO", null, cv);
    }

    /**
     * Builds a product from the current row. Any option column that is missing or not valid JSON
     * falls back to empty JSON, so a malformed option never prevents the product from loading.
     */
    private Produto createProduto(Cursor c) {
        JSONObject tamanhoOptions = new JSONObject();
        JSONObject saborOptions = new JSONObject();
        JSONObject ingredienteOptions = new JSONObject();
        JSONArray montagemOptions = new JSONArray();

        // Sabores e ingredientes so sao lidos se as opcoes de tamanho forem validas
        try {
            tamanhoOptions = new JSONObject(c.getString(c.getColumnIndex("tamanho_opcoes")));

            try {
                // sabores_opcoes and ingrediente_config share one try, so an invalid
                // sabores_opcoes also leaves ingredienteOptions empty.
                saborOptions = new JSONObject(c.getString(c.getColumnIndex("sabores_opcoes")));
                ingredienteOptions = new JSONObject(c.getString(c.getColumnIndex("ingrediente_config")));
            } catch (JSONException e) {
            }
        } catch (JSONException e) {
        }

        try {
            // Parsed independently of the size options.
            montagemOptions = new JSONArray(c.getString(c.getColumnIndex("montagem_opcoes")));
        } catch (JSONException e) {
        }

        String foto;

        // Falls back to an empty string if the photo column cannot be read.
        try {
            foto = c.getString(c.getColumnIndex("foto_produto"));
        } catch (Exception e) {
            foto = "";
        }

        // Only id_produto, the server id, is read. The local _id is not carried into the product.
        Produto produto = new Produto(c.getInt(c.getColumnIndex("id_produto")),
                c.getString(c.getColumnIndex("titulo")),
                c.getString(c.getColumnIndex("descricao")),
                c.getDouble(c.getColumnIndex("preco")),
                c.getInt(c.getColumnIndex("secao_cardapio")),
                c.getInt(c.getColumnIndex("subsecao_cardapio")),
                tamanhoOptions,
                saborOptions,
                c.getInt(c.getColumnIndex("id_estabelecimento")),
                foto);

        // Setter failures are ignored, which leaves the product without ingredient or assembly
        // options.
        try {
            produto.setIngredienteConfig(ingredienteOptions);
            produto.setMontagemOpcoes(montagemOptions);
        } catch (JSONException e) {
        }

        // Only a stored 1 counts as available. If the column cannot be read, the product keeps
        // Produto's default availability.
        try {
            produto.setDisponivel(c.getInt(c.getColumnIndex("disponivel")) == 1);
        } catch (Exception e) {
        }

        return produto;
    }

    /**
     * Returns null when info_promocao is not valid JSON. Callers in this class either skip that
     * null or pass it on.
     */
    private Promocao createPromocao(Cursor c) {
        try {
            JSONObject info = new JSONObject(c.getString(c.getColumnIndex("info_promocao")));

            return new Promocao(c.getInt(c.getColumnIndex("id_promocao")),
                    c.getInt(c.getColumnIndex("id_produto")),
                    c.getInt(c.getColumnIndex("id_estabelecimento")),
                    c.getInt(c.getColumnIndex("tipo_promocao")),
                    c.getInt(c.getColumnIndex("dia_promocao")),
                    c.getString(c.getColumnIndex("data_promocao")),
                    info);
        } catch (JSONException e) {
            return null;
        }
    }

    private Notificacao createNotificacao(Cursor c) {
        // Only a stored 1 counts as seen.
        boolean visualizada = c.getInt(c.getColumnIndex("visualizada")) == 1;
        return new Notificacao(c.getString(c.getColumnIndex("titulo")),
                c.getString(c.getColumnIndex("descricao")),
                c.getString(c.getColumnIndex("url_foto")),
                visualizada,
                c.getLong(c.getColumnIndex("datetime")),
                c.getInt(c.getColumnIndex("pedido")),
                c.getInt(c.getColumnIndex("promocao")));
    }

    /**
     * Each establishment row triggers further queries: its address by server id and, through that,
     * the address's city. forma_pagamento and telefone hold comma-separated lists; a value "x,y"
     * becomes the two strings "x" and "y".
     */
    private Estabelecimento createEstabelecimento(Cursor c) {
        String[] pagamentos = c.getString(c.getColumnIndex("forma_pagamento")).split(",");
        String[] telefones = c.getString(c.getColumnIndex("telefone")).split(",");
        Endereco endereco = this.getEndereco(c.getInt(c.getColumnIndex("endereco")));
        FormaPagamentoEnum[] fp = FormaPagamentoEnum.getFormasPagamento(pagamentos);
        // Stays null when secoes_cardapio is missing or not a JSON array.
        JSONArray secaoCardapio = null;

        try {
            secaoCardapio = new JSONArray(c.getString(c.getColumnIndex("secoes_cardapio")));
        } catch (Exception e) {
        }


        // Flags are stored as integers, and only 1 counts as true.
        boolean fechado = c.getInt(c.getColumnIndex("fechado")) == 1;
        boolean pedidoEstabelecimento = c.getInt(c.getColumnIndex("pedido_estabelecimento")) == 1;
        Estabelecimento estabelecimento = new Estabelecimento(c.getInt(c.getColumnIndex("id_estabelecimento")),
                c.getString(c.getColumnIndex("nome")),
                telefones,
                endereco,
                c.getString(c.getColumnIndex("url_logo")),
                fp,
                c.getString(c.getColumnIndex("hora_abre")),
                c.getString(c.getColumnIndex("hora_fecha")),
                c.getDouble(c.getColumnIndex("valor_entrega")),
                c.getInt(c.getColumnIndex("cidade")),
                secaoCardapio,
                fechado,
                pedidoEstabelecimento,
                c.getInt(c.getColumnIndex("tempo_entrega")));

        boolean novo = c.getInt(c.getColumnIndex("novo")) == 1;
        String avaliacaoMedia = c.getString(c.getColumnIndex("avaliacao_media"));
        Double valorMinimoEntrega = c.getDouble(c.getColumnIndex("valor_minimo_entrega"));
        boolean aceitaBuscarEstabelecimento = c.getInt(c.getColumnIndex("buscar_estabelecimento")) == 1;
        String categoriaPrincipal = c.getString(c.getColumnIndex("categoria_principal"));

        estabelecimento.setNovo(novo);
        estabelecimento.setAvaliacaoMedia(avaliacaoMedia);
        estabelecimento.setEntregaValorMinimo(valorMinimoEntrega);
        estabelecimento.setAceitaBuscarEstabelecimento(aceitaBuscarEstabelecimento);
        estabelecimento.setCategoriaPrincipal(categoriaPrincipal);

        return estabelecimento;
    }

    /**
     * Resolves the city by server id with one extra query. The city is null if it is not stored.
     */
    private Endereco createEndereco(Cursor c) {
        Cidade cidade = getCidade(c.getInt(c.getColumnIndex("cidade")));
        int bairroId = c.getInt(c.getColumnIndex("bairro_obj"));
        Endereco endereco = new Endereco(c.getInt(c.getColumnIndex("_id")),
                c.getInt(c.getColumnIndex("id_endereco")),
                c.getString(c.getColumnIndex("referencia")),
                c.getString(c.getColumnIndex("endereco")),
                c.getString(c.getColumnIndex("numero")),
                c.getString(c.getColumnIndex("bairro")),
                c.getString(c.getColumnIndex("complemento")),
                cidade,
                c.getString(c.getColumnIndex("cep")),
                c.getString(c.getColumnIndex("ponto_referencia")));

        endereco.setBairroId(bairroId);

        return endereco;
    }

    private Ingrediente createIngrediente(Cursor c) {
        return new Ingrediente(c.getInt(c.getColumnIndex("id_ingrediente")),
                c.getString(c.getColumnIndex("titulo_ingrediente")),
                c.getDouble(c.getColumnIndex("preco_ingrediente")),
                c.getInt(c.getColumnIndex("secao_ingrediente")),
                c.getInt(c.getColumnIndex("subsecao_ingrediente")),
                c.getInt(c.getColumnIndex("id_estabelecimento")));
    }

    private Cidade createCidade(Cursor c) {
        // Only a stored 1 enables delivery by neighbourhood for the city.
        boolean porBairro = c.getInt(c.getColumnIndex("entrega_por_bairro")) == 1;
        float fusoDiferenca = c.getFloat(c.getColumnIndex("fuso_diferenca"));

        Cidade cidade = new Cidade(c.getInt(c.getColumnIndex("id_cidade")),
                c.getString(c.getColumnIndex("nome")),
                c.getString(c.getColumnIndex("uf")));

        cidade.setEntregaPorBairro(porBairro);
        cidade.setFusoDiferenca(fusoDiferenca);

        return cidade;
    }

    private TamanhoProduto createTamanhoProduto(Cursor c) {
        return new TamanhoProduto(c.getInt(c.getColumnIndex("_id")),
                c.getString(c.getColumnIndex("tamanho")),
                c.getDouble(c.getColumnIndex("valor_tamanho")));
    }

    private Avaliacao createAvaliacao(Cursor c) {
        return new Avaliacao(c.getInt(c.getColumnIndex("id_pedido")),
                c.getString(c.getColumnIndex("comentario")),
                c.getInt(c.getColumnIndex("nota_refeicao")),
                c.getInt(c.getColumnIndex("nota_entrega")));
    }

    private Cupom createCupom(Cursor c) {
        return new Cupom(c.getInt(c.getColumnIndex("id_cupom")),
                c.getString(c.getColumnIndex("identificador")),
                c.getInt(c.getColumnIndex("tipo_desconto")),
                c.getDouble(c.getColumnIndex("valor_desconto")));
    }

    private SaborProduto createSaborProduto(Cursor c) {
        return new SaborProduto(c.getInt(c.getColumnIndex("_id")),
                c.getString(c.getColumnIndex("sabor")),
                c.getDouble(c.getColumnIndex("valor_sabor")));
    }

    /**
     * Joins the ingredient by id_ingrediente, then applies the JSON stored in ingrediente_local.
     * If that JSON does not parse, the stack trace is printed and the item is returned without the
     * local data applied.
     */
    private ItemIngrediente createItemIngrediente(Cursor c) {
        Ingrediente ingrediente = this.getIngrediente(c.getInt(c.getColumnIndex("id_ingrediente")));

        ItemIngrediente itemIngrediente = new ItemIngrediente(c.getInt(c.getColumnIndex("_id")),
                c.getInt(c.getColumnIndex("id_item_ingrediente")),
                ingrediente,
                c.getInt(c.getColumnIndex("quantidade_ingrediente")));

        try {
            itemIngrediente.ingredienteFromLocal(new JSONObject(c.getString(c.getColumnIndex("ingrediente_local"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return itemIngrediente;
    }

    /**
     * Assembles a cart or order line from several lookups: the product by server id with its
     * promotion attached, the chosen size and flavor by local id, and the extra ingredients listed
     * as local ids in ingrediente_adicionais.
     */
    private ItemProduto createItemProduto(Cursor c) {
        Produto produto = this.getProduto(c.getInt(c.getColumnIndex("id_produto")));

        // The promotion is looked up separately from the product, which costs one more query per
        // item.
        Promocao promocao = this.getPromocaoProduto(c.getInt(c.getColumnIndex("id_produto")));

        if (promocao != null) {
            produto.setPromocao(promocao);
        }
        TamanhoProduto tamanho = this.getTamanhoProduto(c.getInt(c.getColumnIndex("tamanho_item")));
        SaborProduto sabor = this.getSaborProduto(c.getInt(c.getColumnIndex("sabor_item")));

        // A missing size or flavor is replaced by a default object, so the item never receives
        // null for them.
        if (tamanho == null) {
            tamanho = new TamanhoProduto();
        }

        if (sabor == null) {
            sabor = new SaborProduto();
        }

        List<ItemIngrediente> ingredientes = new ArrayList<ItemIngrediente>();

        // A blank column means no extras; otherwise the comma list is parsed id by id. A
        // non-numeric entry stops the loop but keeps the items parsed before it, so "3,x,5" yields
        // only item 3.
        if (!c.getString(c.getColumnIndex("ingrediente_adicionais")).trim().isEmpty()) {
            String[] idIngredientes = c.getString(c.getColumnIndex("ingrediente_adicionais")).split(",");

            try {
                for (String id : idIngredientes) {
                    ItemIngrediente ingredienteItem = this.getItemIngredienteLocal(Integer.parseInt(id));

                    ingredientes.add(ingredienteItem);
                }
            } catch (NumberFormatException e) {
                Log.e("QFome", "Erro ao tentar pegar um Item Ingrediente");
            }
        }

        return new ItemProduto(c.getInt(c.getColumnIndex("_id")),
                c.getInt(c.getColumnIndex("id_item_produto")),
                c.getInt(c.getColumnIndex("quantidade")),
                produto,
                c.getString(c.getColumnIndex("observacao")),
                c.getDouble(c.getColumnIndex("preco")),
                ingredientes,
                tamanho,
                sabor);
    }

    /**
     * itens_pedido is a comma list of local item ids. "4,7" loads items 4 and 7 through
     * getItemProdutoLocal, each pulling its product, promotion, size, flavor and ingredients.
     * Unlike createCesta, blank entries are not skipped, so every entry must parse as an integer.
     */
    private Pedido createPedido(Cursor c) {
        String[] ids = c.getString(c.getColumnIndex("itens_pedido")).split(",");
        List<ItemProduto> itens = new ArrayList<ItemProduto>();

        for (String id : ids) {
            ItemProduto itemProduto = this.getItemProdutoLocal(Integer.parseInt(id));

            itens.add(itemProduto);
        }

        // The review, the address and the coupon are each fetched with their own query.
        Avaliacao avaliacao = getAvaliacao(c.getInt(c.getColumnIndex("id_pedido")));
        TipoEntregaEnum tipoEntrega = TipoEntregaEnum.getTipoEntrega(c.getInt(c.getColumnIndex("tipo_entrega")));

        Pedido pedido = new Pedido(c.getInt(c.getColumnIndex("id_pedido")),
                itens,
                c.getDouble(c.getColumnIndex("valor_entrega")),
                FormaPagamentoEnum.getFormaPagamento(c.getInt(c.getColumnIndex("forma_pagamento"))),
                c.getDouble(c.getColumnIndex("troco_pagamento")),
                this.getEndereco(c.getInt(c.getColumnIndex("endereco_entrega"))),
                c.getInt(c.getColumnIndex("status")),
                c.getLong(c.getColumnIndex("datetime")),
                c.getInt(c.getColumnIndex("usuario")),
                c.getInt(c.getColumnIndex("id_estabelecimento")),
                avaliacao,
                tipoEntrega);

        // getCupom returns null when no coupon with that id is stored, leaving the order without
        // one.
        pedido.setCupom(this.getCupom(c.getInt(c.getColumnIndex("cupom"))));

        return pedido;
    }

    /**
     * Blank entries are skipped, so "3,,5" yields items 3 and 5. An empty column gives an empty
     * basket, because splitting "" yields one blank entry. A non-numeric entry stops parsing and
     * keeps the items read so far.
     */
    private CestaCompras createCesta(Cursor c) {
        String[] ids = c.getString(c.getColumnIndex("itens_cesta")).split(",");
        List<ItemProduto> itens = new ArrayList<ItemProduto>();

        try {
            for (String id : ids) {
                if (!id.trim().isEmpty()) {
                    itens.add(this.getItemProdutoLocal(Integer.parseInt(id)));
                }
            }
        } catch (NumberFormatException e) {
            Log.e("QFome", "Erro ao tentar converter os ids");
        }

        return new CestaCompras(itens);
    }

    /**
     * Opens the writable database on first use and caches it, so every query shares one handle
     * whether or not open was called.
     */
    private SQLiteDatabase getDatabase() {
        if (this.database == null) {
            this.database = this.dbHelper.getWritableDatabase();
        }

        return this.database;
    }
}
