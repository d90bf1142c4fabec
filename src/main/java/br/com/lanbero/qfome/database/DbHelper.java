/*
 * Defines and evolves the app's local SQLite schema through Android's SQLiteOpenHelper. The
 * framework calls onCreate when no database file exists yet, and calls onUpgrade when the file's
 * stored version is below the one passed to the constructor. onCreate builds every table at its
 * newest shape through createTables. onUpgrade walks an existing file forward with ALTER TABLE
 * steps, plus two table-creating helpers that createTables also uses. The public constants name
 * the tables and columns, and each COLUNAS array lists one table's columns in the order its CREATE
 * statement declares them. A schema change therefore has to touch three places in step: the CREATE
 * statement, a new upgrade step guarded by a higher version, and the matching column array.
 */
package br.com.lanbero.qfome.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Every field is static, so other code can use the table and column names without an instance; the
 * instance only carries what SQLiteOpenHelper keeps, and the schema methods act on the database
 * object the framework hands in.
 */
public class DbHelper extends SQLiteOpenHelper {

    // Versão do banco de dados
    private final static int DB_VERSION = 15;

    // Nome do banco de dados
    private final static String DB_NAME = "banco_app_qfome.db";

    // Tabelas do banco de dados
    public static final String PRODUTO = "PRODUTO";
    /**
     * Table names are spliced straight into SQL text, so each value must stay a bare SQLite
     * identifier. No upgrade step renames a table, so changing a value here would point code at a
     * table that files already on devices do not have.
     */
    public static final String ENDERECO = "ENDERECO";
    public static final String ITEM_PRODUTO = "ITEM_PRODUTO";
    public static final String ESTABELECIMENTO = "ESTABELECIMENTO";
    public static final String AVALIACAO = "AVALIACAO";
    public static final String PROMOCAO = "PROMOCAO";
    public static final String INGREDIENTE_ADICIONAL = "INGREDIENTE_ADICIONAL";
    public static final String ITEM_INGREDIENTE = "ITEM_INGREDIENTE";
    public static final String TAMANHO_PRODUTO = "TAMANHO_PRODUTO";
    public static final String SABOR_PRODUTO = "SABOR_PRODUTO";
    public static final String PEDIDO = "PEDIDO";
    public static final String CESTA_COMPRAS = "CESTA_COMPRAS";
    public static final String CIDADE = "CIDADE";
    /**
     * On files older than version 5 this table does not exist until the step for versions below 5
     * calls createTableNotificacao.
     */
    public static final String NOTIFICACAO = "NOTIFICACAO";
    /**
     * On files older than version 7 this table is created by the step for versions below 7,
     * together with the cupom column on PEDIDO.
     */
    public static final String CUPOM = "CUPOM";

    /**
     * Inicializa.
     * @param context Contexto da aplicacao Android
     */
    public DbHelper(final Context context) {
        // DB_VERSION is 15 and must be raised whenever onUpgrade gains a step, or the new step
        // never runs on existing files. The null argument keeps SQLite's default cursor factory.
        // The file is opened on the first getReadableDatabase or getWritableDatabase call, and
        // that is when onCreate or onUpgrade runs.
        super(context, DB_NAME, null, DB_VERSION);
    }


    /**
     * Roda quando o banco de dados é criado pela primeira vez.
     * @param database Banco de dados.
     */
    @Override
    public void onCreate(final SQLiteDatabase database) {
        // A freshly created file gets the final schema directly, so none of the onUpgrade steps
        // apply to it; a new install at version 15 already has every column the upgrade chain
        // adds.
        this.createTables(database);
    }

    /**
     * Verifica a versão do banco. Se a versão for diferente da atual, roda as queries atualizando assim o banco (de acordo com as versões).
     * @param database Banco de dados do app.
     * @param oldVersion Versão do banco antes da atualização.
     * @param newVersion Versão do banco a pós atualização.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // Adiciona coluna disponivel na tabela produto
        if (oldVersion == 1) {
            // This step fires only when the stored version is exactly 1, while every later step
            // uses a less-than test and so runs for all older versions. SQLite requires a non-null
            // default when ALTER TABLE adds a NOT NULL column, which is why each step supplies
            // one; existing rows take that value.
            database.execSQL("ALTER TABLE " + PRODUTO + " " + "ADD COLUMN " + DISPONIVEL + " INTEGER NOT NULL DEFAULT 1;");
        }

        // Adicionar os campos para configurar os ingredientes de um produto
        if (oldVersion < 3) {
            // From here the checks are cumulative and ordered by version. For example, a file at
            // version 12 skips every step up to the one for 12, then runs the steps for 13, 14 and
            // 15, gaining entrega_por_bairro, bairro_obj, fuso_diferenca, montagem_opcoes and
            // ingrediente_local in that order.
            database.execSQL("ALTER TABLE " + INGREDIENTE_ADICIONAL + " " + "ADD COLUMN " + SUBSECAO_INGREDIENTE + " INTEGER NOT NULL DEFAULT 0;");
            // Upgraded files get a default of '' here, but createTables declares the same column
            // without a default. Inserts must therefore always supply it, because a freshly
            // created file has no default to fall back on; the same holds for every column added
            // in these steps.
            database.execSQL("ALTER TABLE " + PRODUTO + " " + "ADD COLUMN " + INGREDIENTE_CONFIG + " TEXT NOT NULL DEFAULT '';");
        }

        // Adicionar o campo disponivel na tabela de ingredientes adicionais
        if (oldVersion < 4) {
            // The column name "disponivel" is the same one the product table uses, but this
            // statement adds it to INGREDIENTE_ADICIONAL, and every existing ingredient row gets
            // 1.
            database.execSQL("ALTER TABLE " + INGREDIENTE_ADICIONAL + " " + "ADD COLUMN " + INGREDIENTE_DISPONIVEL + " INTEGER NOT NULL DEFAULT 1;");
        }

        // Adicionar nova tabela com Notificacoes e campos de Novo na tabela de estabelecimento
        if (oldVersion < 5) {
            // SQLiteOpenHelper runs onUpgrade inside one transaction, so if any statement throws,
            // all steps roll back together and the file keeps its old version for the next open.
            database.execSQL("ALTER TABLE " + ESTABELECIMENTO + " " + "ADD COLUMN " + ESTABELECIMENTO_NOVO + " INTEGER NOT NULL DEFAULT 0;");
            database.execSQL("ALTER TABLE " + ESTABELECIMENTO + " " + "ADD COLUMN " + AVALIACAO_MEDIA_ESTABELECIMENTO + " TEXT NOT NULL DEFAULT '';");
            // The same helper serves createTables, and its CREATE TABLE IF NOT EXISTS keeps this
            // call from failing if the table is already present.
            this.createTableNotificacao(database);
        }

        // Adicionar campo no estabelecimento para pegar o valor minimo do pedido
        if (oldVersion < 6) {
            // NUMBER is not a SQLite storage class. By SQLite's affinity rules it gets NUMERIC
            // affinity, so text that looks like a number is stored as INTEGER or REAL.
            database.execSQL("ALTER TABLE " + ESTABELECIMENTO + " " + "ADD COLUMN " + VALOR_MINIMO_ENTREGA_ESTABELECIMENTO + " NUMBER NOT NULL DEFAULT 0;");
        }

        // Adicionar coluna no pedido para salvar o id do cupom de desconto e uma tabela com os cupons de desconto recebidos.
        if (oldVersion < 7) {
            // Existing orders get cupom 0, and the cupom table is created in the same step, so
            // both exist together from version 7 on.
            database.execSQL("ALTER TABLE " + PEDIDO + " " + "ADD COLUMN " + CUPOM_PEDIDO + " INTEGER NOT NULL DEFAULT 0;");
            this.createTableCupom(database);
        }

        // Adicionar coluna para salvar o tempo de entrega do estabelecimento.
        if (oldVersion < 8) {
            // Rows that predate version 8 read a delivery time of 0 until new data overwrites
            // them.
            database.execSQL("ALTER TABLE " + ESTABELECIMENTO + " " + "ADD COLUMN " + TEMPO_ENTREGA_ESTABELECIMENTO + " INTEGER NOT NULL DEFAULT 0;");
        }

        // Adicionar coluna no estabelecimento que indica se ele aparece nas buscas.
        if (oldVersion < 9) {
            // Unlike most added flags, this one defaults to 1, so every establishment stored
            // before version 9 reads as 1.
            database.execSQL("ALTER TABLE " + ESTABELECIMENTO + " " + "ADD COLUMN " + ACEITA_BUSCAR_NO_ESTABELECIMENTO + " INTEGER NOT NULL DEFAULT 1;");
        }

        // Adicionar coluna de categoria principal no estabelecimento.
        if (oldVersion < 10) {
            // Existing establishments get an empty categoria_principal, not NULL, because of the
            // NOT NULL default.
            database.execSQL("ALTER TABLE " + ESTABELECIMENTO + " " + "ADD COLUMN " + CATEGORIA_PRINCIPAL + " TEXT NOT NULL DEFAULT '';");
        }

        // Adicionar colunas para salvar o CEP e o ponto de referencia no endereço
        if (oldVersion < 11) {
            // Both address columns are added in the same step; existing addresses get '' in each.
            database.execSQL("ALTER TABLE " + ENDERECO + " " + "ADD COLUMN " + CEP_ENDERECO + " TEXT NOT NULL DEFAULT '';");
            database.execSQL("ALTER TABLE " + ENDERECO + " " + "ADD COLUMN " + PONTO_REFERENCIA + " TEXT NOT NULL DEFAULT '';");
        }

        // Adicionar coluna Foto Produto na tabela Produto
        if (oldVersion < 12) {
            // Products stored before version 12 get '' as their photo value.
            database.execSQL("ALTER TABLE " + PRODUTO + " " + "ADD COLUMN " + FOTO_PRODUTO + " TEXT NOT NULL DEFAULT '';");
        }

        // Adicionar coluna de entrega_por_bairro na tabela de cidades e a de bairro_obj na tabela de endereco.
        if (oldVersion < 13) {
            // The city column and the address column move together in one step, so a file at
            // version 13 always has both; existing rows get 0 in each.
            database.execSQL("ALTER TABLE " + CIDADE + " " + "ADD COLUMN " + ENTREGA_BAIRRO_CIDADE + " INTEGER NOT NULL DEFAULT 0;");
            database.execSQL("ALTER TABLE " + ENDERECO + " " + "ADD COLUMN " + BAIRRO_OBJ_ENDERECO + " INTEGER NOT NULL DEFAULT 0;");
        }

        // Adicionar coluna de fuso_diferenca na tabela de cidades.
        if (oldVersion < 14) {
            // Existing cities get fuso_diferenca 0, stored with the NUMERIC affinity that NUMBER
            // gives.
            database.execSQL("ALTER TABLE " + CIDADE + " " + "ADD COLUMN " + FUSO_DIFERENCA + " NUMBER NOT NULL DEFAULT 0;");
        }

        // Adicionar coluna de montagem de opcoes no produto e de ingrediente local no item de ingrediente.
        if (oldVersion < 15) {
            // The product default is the two-character text '[]' and the ingredient-item default
            // is '{}', so rows that predate version 15 hold those literals rather than an empty
            // string.
            database.execSQL("ALTER TABLE " + PRODUTO + " " + "ADD COLUMN " + MONTAGEM_OPCOES_PRODUTO + " TEXT NOT NULL DEFAULT '[]';");
            database.execSQL("ALTER TABLE " + ITEM_INGREDIENTE + " " + "ADD COLUMN " + ITEM_INGREDIENTE_LOCAL + " TEXT NOT NULL DEFAULT '{}';");
        }

        // Writes newVersion into the file header. SQLiteOpenHelper also records the new version
        // after onUpgrade returns, so a version with no step here still leaves the file marked
        // current, and nothing retries it later.
        database.setVersion(newVersion);
    }

    // Nome da Coluna de Identificacao
    public static final String ID = BaseColumns._ID;

    // Campos/Colunas do banco de dados
    // Produto
    public static final String TITULO_PRODUTO = "titulo";
    /**
     * PRECO_PRODUTO and PRECO_ITEM both hold "preco". Column names only need to be unique within
     * one table, and these two live in PRODUTO and ITEM_PRODUTO.
     */
    public static final String PRECO_PRODUTO = "preco";
    public static final String DESCRICAO_PRODUTO = "descricao";
    public static final String SECAO_CARDAPIO_PRODUTO = "secao_cardapio";
    public static final String SUBSECAO_CARDAPIO_PRODUTO = "subsecao_cardapio";
    public static final String TAMANHO_OPCOES_PRODUTO = "tamanho_opcoes";
    public static final String SABORES_OPCOES_PRODUTO = "sabores_opcoes";
    /**
     * This name is declared in five tables: PRODUTO, ESTABELECIMENTO, PROMOCAO,
     * INGREDIENTE_ADICIONAL and PEDIDO. Changing the value changes all five schemas at once.
     */
    public static final String ID_ESTABELECIMENTO = "id_estabelecimento";
    public static final String DISPONIVEL = "disponivel";
    public static final String INGREDIENTE_CONFIG = "ingrediente_config";
    public static final String FOTO_PRODUTO = "foto_produto";
    /**
     * This is the newest product column, added by the step for versions below 15.
     */
    public static final String MONTAGEM_OPCOES_PRODUTO = "montagem_opcoes";

    // Endereco
    public static final String RUA_ENDERECO = "endereco";
    public static final String NUMERO_ENDERECO = "numero";
    public static final String BAIRRO_ENDERECO = "bairro";
    public static final String COMPLEMENTO_ENDERECO = "complemento";
    public static final String ID_ENDERECO = "id_endereco";
    public static final String REFERENCIA_ENDERECO = "referencia";
    public static final String CIDADE_ENDERECO = "cidade";
    public static final String CEP_ENDERECO = "cep";
    public static final String PONTO_REFERENCIA = "ponto_referencia";
    /**
     * Although it is grouped with the address names, this column appears only in the PEDIDO table,
     * not in ENDERECO.
     */
    public static final String ENDERECO_ENTREGA = "endereco_entrega";
    public static final String BAIRRO_OBJ_ENDERECO = "bairro_obj";

    // Item de Produto
    public static final String ID_ITEM_PRODUTO = "id_item_produto";
    /**
     * Declared in PRODUTO, ITEM_PRODUTO and PROMOCAO.
     */
    public static final String ID_PRODUTO = "id_produto";
    public static final String QUANTIDADE_ITEM = "quantidade";
    public static final String OBSERVACAO_ITEM = "observacao";
    public static final String PRECO_ITEM = "preco";
    public static final String INGREDIENTES_ADICIONAIS = "ingrediente_adicionais";
    public static final String TAMANHO_ITEM = "tamanho_item";
    public static final String SABOR_ITEM = "sabor_item";

    // Estabelecimento
    public static final String NOME_ESTABELECIMENTO = "nome";
    /**
     * Holds "endereco" like RUA_ENDERECO, but here it is an INTEGER column of ESTABELECIMENTO,
     * while the one in ENDERECO is TEXT.
     */
    public static final String ENDERECO_ESTABELECIMENTO = "endereco";
    public static final String FORMAS_PAGAMENTO_ESTABELECIMENTO = "forma_pagamento";
    public static final String TELEFONE_ESTABELECIMENTO = "telefone";
    public static final String URL_LOGO_ESTABELECIMENTO = "url_logo";
    /**
     * Shares the value "valor_entrega" with VALOR_ENTREGA; one lives in ESTABELECIMENTO and the
     * other in PEDIDO.
     */
    public static final String VALOR_ENTREGA_ESTABELECIMENTO = "valor_entrega";
    public static final String HORA_ABRE_ESTABELECIMENTO = "hora_abre";
    public static final String HORA_FECHA_ESTABELECIMENTO = "hora_fecha";
    public static final String CIDADE_ESTABELECIMENTO = "cidade";
    public static final String SECOES_CARDAPIO_ESTABELECIMENTO = "secoes_cardapio";
    public static final String ESTABELECIMENTO_FECHADO = "fechado";
    public static final String PEDIDO_NO_ESTABELECIMENTO = "pedido_estabelecimento";
    public static final String ESTABELECIMENTO_NOVO = "novo";
    public static final String AVALIACAO_MEDIA_ESTABELECIMENTO = "avaliacao_media";
    public static final String VALOR_MINIMO_ENTREGA_ESTABELECIMENTO = "valor_minimo_entrega";
    public static final String TEMPO_ENTREGA_ESTABELECIMENTO = "tempo_entrega";
    public static final String ACEITA_BUSCAR_NO_ESTABELECIMENTO = "buscar_estabelecimento";
    public static final String CATEGORIA_PRINCIPAL = "categoria_principal";

    // Avaliacao
    public static final String ID_PEDIDO = "id_pedido";
    /**
     * ID_PEDIDO, declared just above, appears in both AVALIACAO and PEDIDO.
     */
    public static final String NOTA_REFEICAO = "nota_refeicao";
    public static final String NOTA_ENTREGA = "nota_entrega";
    public static final String COMENTARIO_AVALIACAO = "comentario";

    // Promocao
    public static final String ID_PROMOCAO = "id_promocao";
    public static final String TIPO_PROMOCAO = "tipo_promocao";
    public static final String DIA_PROMOCAO = "dia_promocao";
    public static final String DATA_PROMOCAO = "data_promocao";
    public static final String INFO_PROMOCAO = "info_promocao";

    // Ingrediente Adicional
    public static final String ID_INGREDIENTE = "id_ingrediente";
    public static final String TITULO_INGREDIENTE = "titulo_ingrediente";
    /**
     * Unlike every other price column, this one is declared TEXT, so it is stored as text and any
     * reader has to parse it.
     */
    public static final String PRECO_INGREDIENTE = "preco_ingrediente";
    public static final String SECAO_INGREDIENTE = "secao_ingrediente";
    public static final String SUBSECAO_INGREDIENTE = "subsecao_ingrediente";
    /**
     * Same value as DISPONIVEL; the two are kept apart only by the table they belong to.
     */
    public static final String INGREDIENTE_DISPONIVEL = "disponivel";

    // Item de Ingrediente
    public static final String ID_ITEM_INGREDIENTE = "id_item_ingrediente";
    public static final String QUANTIDADE_INGREDIENTE = "quantidade_ingrediente";
    /**
     * Defaults to '{}' on rows that existed before version 15.
     */
    public static final String ITEM_INGREDIENTE_LOCAL = "ingrediente_local";

    // Tamanho
    public static final String NOME_TAMANHO = "tamanho";
    public static final String VALOR_TAMANHO = "valor_tamanho";

    // Sabor
    public static final String NOME_SABOR = "sabor";
    public static final String VALOR_SABOR = "valor_sabor";

    // Pedido
    public static final String VALOR_ENTREGA = "valor_entrega";
    /**
     * Holds "forma_pagamento" like FORMAS_PAGAMENTO_ESTABELECIMENTO, but here it is INTEGER in
     * PEDIDO, while the other is TEXT in ESTABELECIMENTO.
     */
    public static final String FORMA_PAGAMENTO_PRODUTO = "forma_pagamento";
    public static final String TROCO_PAGAMENTO_PRODUTO = "troco_pagamento";
    public static final String STATUS_PEDIDO = "status";
    public static final String ITENS_PEDIDO = "itens_pedido";
    /**
     * Declared as TEXT in both PEDIDO and NOTIFICACAO.
     */
    public static final String DATETIME = "datetime";
    public static final String USUARIO_ID = "usuario";
    public static final String TIPO_ENTREGA = "tipo_entrega";
    public static final String CUPOM_PEDIDO = "cupom";

    // Itens da Cesta
    public static final String ITENS_CESTA = "itens_cesta";

    // Cidade
    public static final String ID_CIDADE = "id_cidade";
    /**
     * Holds "nome", the same value as NOME_ESTABELECIMENTO, in a different table.
     */
    public static final String NOME_CIDADE = "nome";
    public static final String UF_CIDADE = "uf";
    public static final String ENTREGA_BAIRRO_CIDADE = "entrega_por_bairro";
    /**
     * Declared NUMBER, so it gets NUMERIC affinity in both fresh and upgraded files.
     */
    public static final String FUSO_DIFERENCA = "fuso_diferenca";

    // Notificacao
    public static final String TITULO_NOTIFICACAO = "titulo";
    /**
     * These two names hold the same values as TITULO_PRODUTO and DESCRICAO_PRODUTO, in the
     * NOTIFICACAO table.
     */
    public static final String DESCRICAO_NOTIFICACAO = "descricao";
    public static final String URL_FOTO_NOTIFICACAO = "url_foto";
    public static final String VISUALIZADA = "visualizada";
    public static final String PEDIDO_NOTIFICACAO = "pedido";
    public static final String PROMOCAO_NOTIFICACAO = "promocao";

    // Cupons
    public static final String ID_CUPOM = "id_cupom";
    public static final String IDENTIFICADOR = "identificador";
    public static final String VALOR_DESCONTO = "valor_desconto";
    public static final String TIPO_DESCONTO = "tipo_desconto";

    // Campos de busca no banco
    public static final String[] COLUNAS_PRODUTO = { ID, ID_PRODUTO, TITULO_PRODUTO, PRECO_PRODUTO, DESCRICAO_PRODUTO,
        SECAO_CARDAPIO_PRODUTO, SUBSECAO_CARDAPIO_PRODUTO, TAMANHO_OPCOES_PRODUTO, SABORES_OPCOES_PRODUTO,
        ID_ESTABELECIMENTO, DISPONIVEL, INGREDIENTE_CONFIG, FOTO_PRODUTO, MONTAGEM_OPCOES_PRODUTO};
    /**
     * Each array follows its table's CREATE column order, with _id first. A cursor from a query
     * that uses one of them as its projection therefore has each column at its array position; for
     * example, COLUNAS_NOTIFICACAO puts datetime at index 4.
     */
    public static final String[] COLUNAS_NOTIFICACAO = { ID, TITULO_NOTIFICACAO, DESCRICAO_NOTIFICACAO, URL_FOTO_NOTIFICACAO, DATETIME, VISUALIZADA, PEDIDO_NOTIFICACAO, PROMOCAO_NOTIFICACAO };
    /**
     * These 11 entries include cep, ponto_referencia and bairro_obj, which upgraded files only
     * gained at versions 11 and 13; every file at version 15 has them.
     */
    public static final String[] COLUNAS_ENDERECO = { ID, ID_ENDERECO, REFERENCIA_ENDERECO, RUA_ENDERECO, NUMERO_ENDERECO,
        BAIRRO_ENDERECO, COMPLEMENTO_ENDERECO, CIDADE_ENDERECO, CEP_ENDERECO, PONTO_REFERENCIA, BAIRRO_OBJ_ENDERECO };
    /**
     * preco here names the ITEM_PRODUTO column, not the one in PRODUTO.
     */
    public static final String[] COLUNAS_ITEM_PRODUTO = { ID, ID_ITEM_PRODUTO, ID_PRODUTO, QUANTIDADE_ITEM,
        OBSERVACAO_ITEM, PRECO_ITEM, INGREDIENTES_ADICIONAIS, TAMANHO_ITEM, SABOR_ITEM };
    public static final String[] COLUNAS_AVALIACAO = { ID, ID_PEDIDO, NOTA_REFEICAO, NOTA_ENTREGA, COMENTARIO_AVALIACAO };
    /**
     * ID_ESTABELECIMENTO sits at index 5 here, between the section and subsection columns,
     * matching the CREATE order.
     */
    public static final String[] COLUNAS_INGREDIENTE_ADICIONAL = { ID, ID_INGREDIENTE, TITULO_INGREDIENTE,
        PRECO_INGREDIENTE, SECAO_INGREDIENTE, ID_ESTABELECIMENTO, SUBSECAO_INGREDIENTE, INGREDIENTE_DISPONIVEL };
    public static final String[] COLUNAS_ITEM_INGREDIENTE = { ID, ID_ITEM_INGREDIENTE, QUANTIDADE_INGREDIENTE,
        ID_INGREDIENTE, ITEM_INGREDIENTE_LOCAL };
    /**
     * Thirteen entries; cupom is last, at index 12, as in the CREATE statement.
     */
    public static final String[] COLUNAS_PEDIDO = { ID, ID_PEDIDO, VALOR_ENTREGA, FORMA_PAGAMENTO_PRODUTO,
        TROCO_PAGAMENTO_PRODUTO, ENDERECO_ENTREGA, STATUS_PEDIDO, ITENS_PEDIDO, DATETIME, USUARIO_ID,
        ID_ESTABELECIMENTO, TIPO_ENTREGA, CUPOM_PEDIDO };
    /**
     * The basket table has only _id and one text column.
     */
    public static final String[] COLUNAS_CESTA = { ID, ITENS_CESTA };
    /**
     * The size and flavour tables have no external id column, only _id, unlike the other tables.
     */
    public static final String[] COLUNAS_TAMANHO_PRODUTO = { ID, NOME_TAMANHO, VALOR_TAMANHO };
    public static final String[] COLUNAS_SABOR_PRODUTO = { ID, NOME_SABOR, VALOR_SABOR };
    public static final String[] COLUNAS_CIDADE = { ID, ID_CIDADE, NOME_CIDADE, UF_CIDADE, ENTREGA_BAIRRO_CIDADE, FUSO_DIFERENCA };
    public static final String[] COLUNAS_CUPOM = { ID, ID_CUPOM, IDENTIFICADOR, VALOR_DESCONTO, TIPO_DESCONTO };
    /**
     * Two foreign-style ids, id_produto and id_estabelecimento, sit at indexes 2 and 3.
     */
    public static final String[] COLUNAS_PROMOCAO = { ID, ID_PROMOCAO, ID_PRODUTO, ID_ESTABELECIMENTO, TIPO_PROMOCAO, DIA_PROMOCAO, DATA_PROMOCAO, INFO_PROMOCAO };
    /**
     * Twenty entries; the last five match columns that upgraded files gained in the steps for
     * versions 5 through 10.
     */
    public static final String[] COLUNAS_ESTABELECIMENTO = { ID, ID_ESTABELECIMENTO, NOME_ESTABELECIMENTO, ENDERECO_ESTABELECIMENTO,
        FORMAS_PAGAMENTO_ESTABELECIMENTO, TELEFONE_ESTABELECIMENTO, URL_LOGO_ESTABELECIMENTO, VALOR_ENTREGA_ESTABELECIMENTO,
        HORA_ABRE_ESTABELECIMENTO, HORA_FECHA_ESTABELECIMENTO, CIDADE_ESTABELECIMENTO, SECOES_CARDAPIO_ESTABELECIMENTO,
        ESTABELECIMENTO_FECHADO, PEDIDO_NO_ESTABELECIMENTO, ESTABELECIMENTO_NOVO, AVALIACAO_MEDIA_ESTABELECIMENTO,
        VALOR_MINIMO_ENTREGA_ESTABELECIMENTO, TEMPO_ENTREGA_ESTABELECIMENTO, ACEITA_BUSCAR_NO_ESTABELECIMENTO, CATEGORIA_PRINCIPAL };

    /**
     * Builds thirteen tables inline and two more through the shared helpers, fifteen in all, each
     * at its version-15 shape. Every statement uses IF NOT EXISTS, so running this on a file that
     * already has some tables only creates the missing ones.
     */
    private void createTables(final SQLiteDatabase database) {
        // Every message from this class uses the tag "QFome", so one filter shows the whole
        // creation sequence.
        Log.i("QFome", "Criando Tabelas do Banco de Dados");

        // Cria a Tabela Produto
        database.execSQL(
        "CREATE TABLE IF NOT EXISTS " + PRODUTO + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ID_PRODUTO + " INTEGER NOT NULL, " +
            TITULO_PRODUTO + " TEXT NOT NULL, " +
            PRECO_PRODUTO + " NUMBER NOT NULL, " +
            DESCRICAO_PRODUTO + " TEXT NOT NULL, " +
            SECAO_CARDAPIO_PRODUTO + " INTEGER NOT NULL, " +
            SUBSECAO_CARDAPIO_PRODUTO + " INTEGER NOT NULL, " +
            TAMANHO_OPCOES_PRODUTO + " TEXT NOT NULL, " +
            SABORES_OPCOES_PRODUTO + " TEXT NOT NULL, " +
            ID_ESTABELECIMENTO + " INTEGER NOT NULL, " +
            DISPONIVEL + " INTEGER NOT NULL, " +
            INGREDIENTE_CONFIG + " TEXT NOT NULL, " +
            FOTO_PRODUTO + " TEXT NOT NULL, " +
            MONTAGEM_OPCOES_PRODUTO + " TEXT NOT NULL" +
        ");"
        );
        // In a fresh file no column has a default, so every insert must give each NOT NULL column
        // a value or SQLite rejects the row.
        Log.i("QFome", "Tabela Produto criada com sucesso");

        // Cria a Tabela Endereco
        database.execSQL(
        "CREATE TABLE IF NOT EXISTS " + ENDERECO + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ID_ENDERECO + " INTEGER NOT NULL, " +
            REFERENCIA_ENDERECO + " TEXT NOT NULL, " +
            RUA_ENDERECO + " TEXT NOT NULL, " +
            NUMERO_ENDERECO + " TEXT NOT NULL, " +
            BAIRRO_ENDERECO + " TEXT NOT NULL, " +
            COMPLEMENTO_ENDERECO + " TEXT NOT NULL, " +
            CIDADE_ENDERECO + " INTEGER NOT NULL, " +
            CEP_ENDERECO + " TEXT NOT NULL, " +
            PONTO_REFERENCIA + " TEXT NOT NULL, " +
            BAIRRO_OBJ_ENDERECO + " INTEGER NOT NULL" +
        ");"
        );
        // AUTOINCREMENT makes SQLite never reuse the _id of a deleted row; it keeps the highest
        // value in its sqlite_sequence table.
        Log.i("QFome", "Tabela Endereco criada com sucesso");

        // Cria a Tabela Item de produto
        database.execSQL(
        "CREATE TABLE IF NOT EXISTS " + ITEM_PRODUTO + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ID_ITEM_PRODUTO + " INTEGER NOT NULL, " +
            ID_PRODUTO + " INTEGER NOT NULL, " +
            QUANTIDADE_ITEM + " INTEGER NOT NULL, " +
            OBSERVACAO_ITEM + " TEXT NOT NULL, " +
            PRECO_ITEM + " NUMBER NOT NULL, " +
            INGREDIENTES_ADICIONAIS + " TEXT NOT NULL, " +
            TAMANHO_ITEM + " INTEGER NOT NULL, " +
            SABOR_ITEM + " INTEGER NOT NULL" +
        ");"
        );
        // tamanho_item and sabor_item are INTEGER columns here, separate from the TAMANHO_PRODUTO
        // and SABOR_PRODUTO tables.
        Log.i("QFome", "Tabela Item Produto criada com sucesso");

        // Cria a Tabela Estabelecimento
        database.execSQL(
        "CREATE TABLE IF NOT EXISTS " + ESTABELECIMENTO + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ID_ESTABELECIMENTO + " INTEGER NOT NULL, " +
            NOME_ESTABELECIMENTO + " TEXT NOT NULL, " +
            ENDERECO_ESTABELECIMENTO + " INTEGER NOT NULL, " +
            FORMAS_PAGAMENTO_ESTABELECIMENTO + " TEXT NOT NULL, " +
            TELEFONE_ESTABELECIMENTO + " TEXT NOT NULL, " +
            URL_LOGO_ESTABELECIMENTO + " TEXT NOT NULL, " +
            VALOR_ENTREGA_ESTABELECIMENTO + " NUMBER NOT NULL, " +
            HORA_ABRE_ESTABELECIMENTO + " TEXT NOT NULL, " +
            HORA_FECHA_ESTABELECIMENTO + " TEXT NOT NULL, " +
            CIDADE_ESTABELECIMENTO + " INTEGER NOT NULL, " +
            SECOES_CARDAPIO_ESTABELECIMENTO + " TEXT NOT NULL, " +
            ESTABELECIMENTO_FECHADO + " INTEGER NOT NULL, " +
            PEDIDO_NO_ESTABELECIMENTO + " INTEGER NOT NULL, " +
            ESTABELECIMENTO_NOVO + " INTEGER NOT NULL, " +
            AVALIACAO_MEDIA_ESTABELECIMENTO + " TEXT NOT NULL, " +
            VALOR_MINIMO_ENTREGA_ESTABELECIMENTO + " NUMBER NOT NULL, " +
            TEMPO_ENTREGA_ESTABELECIMENTO + " INTEGER NOT NULL, " +
            ACEITA_BUSCAR_NO_ESTABELECIMENTO + " INTEGER NOT NULL, " +
            CATEGORIA_PRINCIPAL + " TEXT NOT NULL" +
        ");"
        );
        // novo, avaliacao_media, valor_minimo_entrega, tempo_entrega, buscar_estabelecimento and
        // categoria_principal are declared here, while upgraded files received them through the
        // steps for versions 5, 6, 8, 9 and 10.
        Log.i("QFome", "Tabela Estabelecimento criada com sucesso");

        // Cria a Tabela Avaliacao
        database.execSQL(
        "CREATE TABLE IF NOT EXISTS " + AVALIACAO + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ID_PEDIDO + " INTEGER NOT NULL, " +
            NOTA_REFEICAO + " INTEGER NOT NULL, " +
            NOTA_ENTREGA + " INTEGER NOT NULL, " +
            COMENTARIO_AVALIACAO + " TEXT NOT NULL" +
        ");"
        );
        // nota_refeicao and nota_entrega are INTEGER, so fractional scores would be stored
        // according to SQLite's INTEGER affinity.
        Log.i("QFome", "Tabela Avaliacao criada com sucesso");

        // Cria a Tabela Promocao
        database.execSQL(
        "CREATE TABLE IF NOT EXISTS " + PROMOCAO + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ID_PROMOCAO + " INTEGER NOT NULL, " +
            ID_PRODUTO + " INTEGER NOT NULL, " +
            ID_ESTABELECIMENTO + " INTEGER NOT NULL, " +
            TIPO_PROMOCAO + " INTEGER NOT NULL, " +
            DIA_PROMOCAO + " INTEGER NOT NULL, " +
            DATA_PROMOCAO + " TEXT NOT NULL, " +
            INFO_PROMOCAO + " TEXT NOT NULL" +
        ");"
        );
        // data_promocao is TEXT while dia_promocao is INTEGER.
        Log.i("QFome", "Tabela Promocao criada com sucesso");

        // Cria a Tabela Ingrediente Adicional
        database.execSQL(
        "CREATE TABLE IF NOT EXISTS " + INGREDIENTE_ADICIONAL + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ID_INGREDIENTE + " INTEGER NOT NULL, " +
            TITULO_INGREDIENTE + " TEXT NOT NULL, " +
            PRECO_INGREDIENTE + " TEXT NOT NULL, " +
            SECAO_INGREDIENTE + " INTEGER NOT NULL, " +
            ID_ESTABELECIMENTO + " INTEGER NOT NULL, " +
            SUBSECAO_INGREDIENTE + " INTEGER NOT NULL, " +
            INGREDIENTE_DISPONIVEL + " INTEGER NOT NULL" +
        ");"
        );
        // preco_ingrediente is created as TEXT here, matching its constant's comment above.
        Log.i("QFome", "Tabela Ingrediente Adicional criada com sucesso");

        // Cria a Tabela Item Ingrediente
        database.execSQL(
        "CREATE TABLE IF NOT EXISTS " + ITEM_INGREDIENTE + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ID_ITEM_INGREDIENTE + " INTEGER NOT NULL, " +
            QUANTIDADE_INGREDIENTE + " INTEGER NOT NULL, " +
            ID_INGREDIENTE + " INTEGER NOT NULL, " +
            ITEM_INGREDIENTE_LOCAL + " TEXT NOT NULL" +
        ");"
        );
        // ingrediente_local has no default in a fresh file, unlike the '{}' upgraded files
        // received.
        Log.i("QFome", "Tabela Item Ingrediente criada com sucesso");

        // Cria a Tabela Tamanho de Produto
        database.execSQL(
        "CREATE TABLE IF NOT EXISTS " + TAMANHO_PRODUTO + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            NOME_TAMANHO + " TEXT NOT NULL, " +
            VALOR_TAMANHO + " NUMBER NOT NULL" +
        ");"
        );
        // valor_tamanho uses NUMBER and so NUMERIC affinity.
        Log.i("QFome", "Tabela Tamanho Produto criada com sucesso");

        // Cria a Tabela do Sabor de Produto
        database.execSQL(
        "CREATE TABLE IF NOT EXISTS " + SABOR_PRODUTO + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            NOME_SABOR + " TEXT NOT NULL, " +
            VALOR_SABOR + " NUMBER NOT NULL" +
        ");"
        );
        // Same two-column layout as the size table, with _id as the only key.
        Log.i("QFome", "Tabela Sabor Produto criada com sucesso");

        // Cria a Tabela Pedido
        database.execSQL(
        "CREATE TABLE IF NOT EXISTS " + PEDIDO + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ID_PEDIDO + " INTEGER NOT NULL, " +
            VALOR_ENTREGA + " NUMBER NOT NULL, " +
            FORMA_PAGAMENTO_PRODUTO + " INTEGER NOT NULL, " +
            TROCO_PAGAMENTO_PRODUTO + " NUMBER NOT NULL, " +
            ENDERECO_ENTREGA + " INTEGER NOT NULL, " +
            STATUS_PEDIDO + " INTEGER NOT NULL, " +
            ITENS_PEDIDO + " TEXT NOT NULL, " +
            DATETIME + " TEXT NOT NULL, " +
            USUARIO_ID + " INTEGER NOT NULL, " +
            ID_ESTABELECIMENTO + " INTEGER NOT NULL, " +
            TIPO_ENTREGA + " INTEGER NOT NULL, " +
            CUPOM_PEDIDO + " INTEGER NOT NULL" +
        ");"
        );
        // cupom is part of the fresh PEDIDO table, so fresh files never need the version-7 ALTER
        // step.
        Log.i("QFome", "Tabela Pedido criada com sucesso");

        // Cria a Tabela Cesta de Compras
        database.execSQL(
        "CREATE TABLE IF NOT EXISTS " + CESTA_COMPRAS + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ITENS_CESTA + " TEXT NOT NULL" +
        ");"
        );
        // The basket keeps its contents in the single text column itens_cesta.
        Log.i("QFome", "Tabela Cesta de Compras criada com sucesso");

        // Cria a tabela de cidades
        database.execSQL(
        "CREATE TABLE IF NOT EXISTS " + CIDADE + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ID_CIDADE + " INTEGER NOT NULL, " +
            NOME_CIDADE + " TEXT NOT NULL, " +
            UF_CIDADE + " TEXT NOT NULL, " +
            ENTREGA_BAIRRO_CIDADE + " INTEGER NOT NULL, " +
            FUSO_DIFERENCA + " NUMBER NOT NULL" +
        ");"
        );
        // entrega_por_bairro and fuso_diferenca are part of the fresh city table, matching the
        // results of the steps for versions 13 and 14.
        Log.i("QFome", "Tabela Cidade criada com sucesso");

        // Cria a tabela de notificacoes
        this.createTableNotificacao(database);

        // Cria a tabela de cupons de descontos
        this.createTableCupom(database);
    }


    /**
     * Called from createTables on a fresh file and from the step for versions below 7 on an
     * upgrade, so its column list defines the cupom schema for both paths.
     */
    private void createTableCupom(final SQLiteDatabase database) {
        // Cria a Tabela Cupom
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS " + DbHelper.CUPOM + " (" +
                DbHelper.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                ID_CUPOM + " INTEGER NOT NULL, " +
                IDENTIFICADOR + " TEXT NOT NULL, " +
                VALOR_DESCONTO + " NUMBER NOT NULL, " +
                TIPO_DESCONTO + " INTEGER NOT NULL" +
            ");"
        );
        Log.i("QFome", "Tabela Cupom criada com sucesso");
    }

    /**
     * Called from createTables and from the step for versions below 5. Its datetime column reuses
     * the DATETIME name that PEDIDO also declares.
     */
    private void createTableNotificacao(final SQLiteDatabase database) {
        // Cria a Tabela de Notificacao
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS " + DbHelper.NOTIFICACAO + " (" +
                DbHelper.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                TITULO_NOTIFICACAO + " TEXT NOT NULL, " +
                DESCRICAO_NOTIFICACAO + " TEXT NOT NULL, " +
                URL_FOTO_NOTIFICACAO + " TEXT NOT NULL, " +
                DATETIME + " TEXT NOT NULL, " +
                VISUALIZADA + " INTEGER NOT NULL, " +
                PEDIDO_NOTIFICACAO + " INTEGER NOT NULL, " +
                PROMOCAO_NOTIFICACAO + " INTEGER NOT NULL" +
            ");"
        );
        Log.i("QFome", "Tabela Notificacao criada com sucesso");
    }
}
