/*
 * Models an establishment with contact data, address, payment methods, opening hours, delivery
 * pricing and menu sections. It is built either from plain values or from a server JSON object,
 * where nested parts become Cidade, Endereco, SecaoCardapio and FormaPagamentoEnum values and the
 * delivery price is picked by the weekday key from Util. Display helpers format opening status,
 * phones, payment methods and prices. getContentValues saves the address through DataSource first
 * and then flattens the rest into one row, joining arrays with commas and writing sections as JSON
 * text. Equality depends on id and name.
 */
package br.com.lanbero.qfome.model;

import android.content.ContentValues;
import android.content.Context;

import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.endereco.Cidade;
import br.com.lanbero.qfome.model.endereco.Endereco;
import br.com.lanbero.qfome.model.pedido.FormaPagamentoEnum;
import br.com.lanbero.qfome.model.secaoCardapio.SecaoCardapio;
import br.com.lanbero.qfome.util.Constants;
import br.com.lanbero.qfome.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Estabelecimento {
    private Integer idEstabelecimento;
    private String nome;
    private Endereco endereco;
    /**
     * One phone per entry, joined by newlines for display and by commas for storage.
     */
    private String[] telefone;
    private String urlLogo;
    private FormaPagamentoEnum[] formaPagamentos;
    private String horaAbre;
    private String horaFecha;
    private Double valorEntrega;
    private Integer cidade;
    /**
     * -1 marks an unknown minimum order value; both the JSON fallback and the getter use it.
     */
    private Double entregaValorMinimo;
    private boolean novo;
    /**
     * Kept as the text received, not as a number.
     */
    private String avaliacaoMedia;
    private List<SecaoCardapio> secoes;
    private boolean fechado;
    private boolean pedidoEstabelecimento;
    private boolean aceitaBuscarEstabelecimento;
    private String categoriaPrincipal;
    private int tempoEntrega;

    /**
     * novo, avaliacaoMedia, aceitaBuscarEstabelecimento, categoriaPrincipal and entregaValorMinimo
     * are never set here and keep their defaults (false or null). Any exception while building
     * sections is swallowed, leaving secoes null.
     */
    public Estabelecimento(Integer idEstabelecimento, String nome, String[] telefone, Endereco endereco, String urlLogo, FormaPagamentoEnum[] formaPagamentoList, String horaAbre, String horaFecha, Double valorEntrega, Integer cidade, JSONArray secoesCardapio, boolean fechado, boolean pedidoEstabelecimento, int tempoEntrega) {
        this.idEstabelecimento = idEstabelecimento;
        this.nome = nome;
        this.endereco = endereco;
        this.telefone = telefone;
        this.urlLogo = urlLogo;
        this.formaPagamentos = formaPagamentoList;
        this.horaAbre = horaAbre;
        this.horaFecha = horaFecha;
        this.valorEntrega = valorEntrega;
        this.cidade = cidade;
        this.fechado = fechado;
        this.pedidoEstabelecimento = pedidoEstabelecimento;
        this.tempoEntrega = tempoEntrega;

        try {
            secoes = pegaSecoes(secoesCardapio);
        } catch (Exception ignore) {
        }
    }

    /**
     * Keys read with get* throw JSONException when absent; "aceita_buscar_estabelecimento"
     * defaults to true, "tempo_entrega" to 0, and "categoria_principal" is optional.
     */
    public Estabelecimento(JSONObject estabelecimentoJSON, Context context) throws JSONException {
        idEstabelecimento = estabelecimentoJSON.getInt("pk");
        nome = estabelecimentoJSON.getString("nome_estabelecimento");
        JSONObject enderecoJSON = estabelecimentoJSON.getJSONObject("endereco");
        JSONArray telefoneJSON = estabelecimentoJSON.getJSONArray("telefone");
        JSONArray secoesCardapio = estabelecimentoJSON.getJSONArray("secoes_cardapio");
        // The accepted methods arrive as one comma-separated string, so "a,b" becomes two entries
        // passed to getFormasPagamento.
        formaPagamentos = FormaPagamentoEnum.getFormasPagamento(estabelecimentoJSON.getString("forma_pagamento_aceito").split(","));
        urlLogo = estabelecimentoJSON.getString("url_logo");
        horaAbre = estabelecimentoJSON.getString("hora_abre");
        horaFecha = estabelecimentoJSON.getString("hora_fecha");

        //Criar classes
        Cidade cidade = new Cidade(estabelecimentoJSON.getJSONObject("cidade"));
        // Only the city id is kept in the field; the Cidade object is still passed to the address
        // below.
        this.cidade = cidade.getId();
        fechado = estabelecimentoJSON.getBoolean("fechado");
        pedidoEstabelecimento = estabelecimentoJSON.getBoolean("pedido_no_estabelecimento");
        novo = estabelecimentoJSON.getBoolean("novo");
        aceitaBuscarEstabelecimento = estabelecimentoJSON.optBoolean("aceita_buscar_estabelecimento", true);
        avaliacaoMedia = estabelecimentoJSON.getString("avaliacao_media");
        tempoEntrega = estabelecimentoJSON.has("tempo_entrega") ? estabelecimentoJSON.getInt("tempo_entrega") : 0;
        // The context is needed to pick the price for the current weekday.
        pegaValorEntrega(estabelecimentoJSON.getJSONObject("valor_entrega"), context);

        JSONObject categoriaJSON = estabelecimentoJSON.optJSONObject("categoria_principal");
        if (categoriaJSON != null) {

            // A JSON null here can come back as the text "null", which hasCategoriaPrincipal and
            // getContentValues treat as absent.
            categoriaPrincipal = categoriaJSON.optString("nome_categoria");

        }

        // The address is built with the Cidade parsed above.
        criaEndereco(enderecoJSON, cidade);
        criaTelefone(telefoneJSON);
        secoes = pegaSecoes(secoesCardapio);
    }

    private List<SecaoCardapio> pegaSecoes(JSONArray secoesCardapio) throws JSONException {
        List<SecaoCardapio> secoes = new ArrayList<>();
        // Sections keep the array order; the first malformed entry throws and aborts the
        // constructor.
        for (int i = 0; i < secoesCardapio.length(); i++) {
            secoes.add(new SecaoCardapio(secoesCardapio.getJSONObject(i)));
        }
        return secoes;
    }

    private void pegaValorEntrega(JSONObject valorEntregaJSONObject, Context context) {
        try {
            // Both values sit in one try, so if either key is missing the price becomes 0 and the
            // minimum -1, even when the price itself was read.
            valorEntrega = valorEntregaJSONObject.getDouble(Util.getChaveDiaSemanaServidor(context));
            entregaValorMinimo = valorEntregaJSONObject.getDouble("valor_minimo");
        } catch (JSONException e) {
            valorEntrega = 0d;
            entregaValorMinimo = -1d;
        }
    }

    /**
     * position indexes secoes directly and fails on an out-of-range index.
     */
    public SecaoCardapio getSecao(int position) {
        return secoes.get(position);
    }

    public Integer getIdEstabelecimento() {
        return idEstabelecimento;
    }

    public void setIdEstabelecimento(Integer idEstabelecimento) {
        this.idEstabelecimento = idEstabelecimento;
    }

    private void criaEndereco(JSONObject enderecoJSON, Cidade cidade) throws JSONException {
        endereco = new Endereco(enderecoJSON, cidade);
    }

    private void criaTelefone(JSONArray telefoneJSON) throws JSONException {
        String[] telefone = new String[telefoneJSON.length()];
        for (int i = 0; i < telefoneJSON.length(); i++) {
            // Each array entry is an object whose "telefone" key holds the number.
            telefone[i] = telefoneJSON.getJSONObject(i).getString("telefone");
        }
        this.telefone = telefone;
    }

    public String getCategoriaPrincipal() {
        return categoriaPrincipal;
    }

    public void setCategoriaPrincipal(String categoriaPrincipal) {
        this.categoriaPrincipal = categoriaPrincipal;
    }

    public boolean hasCategoriaPrincipal() {
        // True only for a non-null, non-blank value other than the literal "null".
        return getCategoriaPrincipal() != null && !getCategoriaPrincipal().trim().isEmpty() && !getCategoriaPrincipal().equals("null");
    }

    public String getStatusHorario(long currentTime) {
        String statusEstabelecimento = "";
        if (isFechado()) {
            // The closed flag overrides the hours.
            statusEstabelecimento = "Fechado";
        } else {
            // A result of 0 shows the closing hour, a negative result the opening hour, and any
            // positive result just "Fechado".
            int result = Util.compareHoraIntervalo(getHoraAbre(), getHoraFecha(), currentTime);
            if (result == 0)
                statusEstabelecimento = "Aberto até " + horaFecha;
            else if (result < 1)
                statusEstabelecimento = "Fechado - Abre as " + horaAbre;
            else
                statusEstabelecimento = "Fechado";
        }
        return statusEstabelecimento;
    }

    public boolean entregaGratis() {
        if (entregaValorMinimo == null)
            return false;

        // Free delivery needs a known minimum and a zero price: price 0 with minimum 20 gives
        // true, while the failed-lookup fallback (price 0, minimum -1) gives false.
        return entregaValorMinimo != -1 && valorEntrega == 0;
    }

    public boolean isNovo() {
        return novo;
    }

    public void setNovo(boolean novo) {
        this.novo = novo;
    }

    public String getAvaliacaoMedia() {
        return avaliacaoMedia;
    }

    public void setAvaliacaoMedia(String avaliacaoMedia) {
        this.avaliacaoMedia = avaliacaoMedia;
    }

    public boolean isAberto(long currentTime) {
        if (isFechado())
            return false;

        // Same interval check as getStatusHorario; open only when it returns 0.
        return (Util.compareHoraIntervalo(getHoraAbre(), getHoraFecha(), currentTime)) == 0;
    }

    public boolean isPedidoEstabelecimento() {
        return pedidoEstabelecimento;
    }

    public void setPedidoEstabelecimento(boolean pedidoEstabelecimento) {
        this.pedidoEstabelecimento = pedidoEstabelecimento;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public Endereco getEndereco() {
        return endereco;
    }

    public void setEndereco(Endereco endereco) {
        this.endereco = endereco;
    }

    public String getUrlLogo() {
        return urlLogo;
    }

    public String getEnderecoCompleto() {
        return getEndereco().getEnderecoCompleto();
    }

    public String[] getEnderecoCompletoSplit() {
        return new String[]{getEndereco().getEnderecoFirst(), getEndereco().getEnderecoLast()};
    }

    public String getTelefonesString() {
        StringBuilder telefones = new StringBuilder();
        // The separator goes only between entries, so two phones give "a" + separator + "b" and no
        // phones give "".
        for (String telefone : getTelefone()) {
            if (telefones.length() != 0) {
                telefones.append(Constants.LINE_SEPARATOR);
            }
            telefones.append(telefone);
        }
        return telefones.toString();
    }

    public String getTelefoneSomenteNumeros() {
        //se não houver telefone retorna ""
        if (getTelefone().length == 0)
            return "";

        //retorna o primeiro telefone somente com os dígitos
        return getTelefone()[0].replaceAll("[^\\d]", "");
    }

    public boolean isFechado() {
        return fechado;
    }

    public void setFechado(boolean fechado) {
        this.fechado = fechado;
    }

    public String getFormasPagamentoString() {
        StringBuilder formasPagamentos = new StringBuilder();
        // Joins payment names the same way as the phones.
        for (FormaPagamentoEnum formaPagamento : getFormaPagamentos()) {
            if (formasPagamentos.length() != 0) {
                formasPagamentos.append(Constants.LINE_SEPARATOR);
            }
            formasPagamentos.append(formaPagamento.getNome());
        }
        return formasPagamentos.toString();
    }

    public String getHorarioFuncionamento() {
        // Hours "08:00" and "18:00" give "Aberto de 08:00 a 18:00h".
        return "Aberto de " + getHoraAbre() + " a " + getHoraFecha() + "h";
    }

    public void setUrlLogo(String urlLogo) {
        this.urlLogo = urlLogo;
    }

    public FormaPagamentoEnum[] getFormaPagamentos() {
        return formaPagamentos;
    }


    /**
     * Keeps only card methods, in order, dropping any whose name matches an earlier kept one
     * ignoring case: card methods named "X", "Y", "x" give X and Y. The empty-list branch applies
     * the same card test as the general case.
     */
    public List<FormaPagamentoEnum> getFormasPagamentosCartao() {

        List<FormaPagamentoEnum> formaPagamentosList = new ArrayList<>();

        for (FormaPagamentoEnum forma :
                formaPagamentos) {

            boolean existeEssaForma = false;
            if (formaPagamentosList.isEmpty()) {
                if (forma.isCartao())
                    formaPagamentosList.add(forma);
            } else {

                for (FormaPagamentoEnum formaAux : formaPagamentosList) {
                    if (formaAux.getNome().equalsIgnoreCase(forma.getNome())) {
                        existeEssaForma = true;
                    }
                }
                if (!existeEssaForma && forma.isCartao()) {
                    formaPagamentosList.add(forma);
                }
            }

        }
        return formaPagamentosList;
    }

    public void setFormaPagamentos(FormaPagamentoEnum[] formaPagamentos) {
        this.formaPagamentos = formaPagamentos;
    }

    public String getHoraAbre() {
        return horaAbre;
    }

    public void setHoraAbre(String horaAbre) {
        this.horaAbre = horaAbre;
    }

    public String getHoraFecha() {
        return horaFecha;
    }

    public void setHoraFecha(String horaFecha) {
        this.horaFecha = horaFecha;
    }

    public String[] getTelefone() {
        return telefone;
    }

    public void setTelefone(String[] telefone) {
        this.telefone = telefone;
    }

    public Double getValorEntrega() {
        return valorEntrega;
    }

    public void setValorEntrega(Double valorEntrega) {
        this.valorEntrega = valorEntrega;
    }

    public Integer getCidade() {
        return cidade;
    }

    public void setCidade(Integer cidade) {
        this.cidade = cidade;
    }

    public Double getEntregaValorMinimo() {
        // A null minimum is reported as -1, the same value the JSON fallback sets.
        return entregaValorMinimo != null ? entregaValorMinimo : -1d;
    }

    public String getEntregaValorMinimoFormatado() {
        return Util.formatoDinheiro(getEntregaValorMinimo());
    }

    public void setEntregaValorMinimo(Double entregaValorMinimo) {
        this.entregaValorMinimo = entregaValorMinimo;
    }

    public boolean isAceitaBuscarEstabelecimento() {
        return aceitaBuscarEstabelecimento;
    }

    public void setAceitaBuscarEstabelecimento(boolean aceitaBuscarEstabelecimento) {
        this.aceitaBuscarEstabelecimento = aceitaBuscarEstabelecimento;
    }

    public int getTempoEntrega() {
        return tempoEntrega;
    }

    public String getTempoEntregaStr() {
        // A missing "tempo_entrega" shows as "0 min".
        return tempoEntrega + " min";
    }

    public void setTempoEntrega(int tempoEntrega) {
        this.tempoEntrega = tempoEntrega;
    }

    public List<SecaoCardapio> getSecoes() {
        return secoes;
    }

    public void setSecoes(List<SecaoCardapio> secoes) {
        this.secoes = secoes;
    }

    public ContentValues getContentValues(DataSource dataSource) {
        ContentValues contentValues = new ContentValues();

        // The address is saved before its getId is read for the "endereco" column.
        endereco.save(dataSource);

        contentValues.put("id_estabelecimento", getIdEstabelecimento());
        contentValues.put("nome", getNome());
        contentValues.put("endereco", getEndereco().getId());
        contentValues.put("url_logo", getUrlLogo());
        contentValues.put("hora_abre", getHoraAbre());
        contentValues.put("hora_fecha", getHoraFecha());
        contentValues.put("valor_entrega", getValorEntrega());
        contentValues.put("cidade", getCidade());

        StringBuilder formasPagamentoBuilder = new StringBuilder();
        // A null payment entry still gets its comma, leaving an empty slot: [A, null, B] becomes
        // "idA,,idB".
        for (int i = 0; i < getFormaPagamentos().length; i++) {
            if (i != 0) {
                formasPagamentoBuilder.append(",");
            }
            if (getFormaPagamentos()[i] != null)
                formasPagamentoBuilder.append(getFormaPagamentos()[i].getID());
        }

        StringBuilder telefonesBuilder = new StringBuilder();
        for (int i = 0; i < getTelefone().length; i++) {
            if (i != 0) {
                telefonesBuilder.append(",");
            }
            telefonesBuilder.append(getTelefone()[i]);
        }
        JSONArray secoesJSONArray = new JSONArray();

        // Each section is written with its own toJSON into one JSON array text.
        for (SecaoCardapio secao : getSecoes()) {
            secoesJSONArray.put(secao.toJSON());
        }

        contentValues.put("forma_pagamento", formasPagamentoBuilder.toString());
        contentValues.put("telefone", telefonesBuilder.toString());
        contentValues.put("secoes_cardapio", secoesJSONArray.toString());
        // Booleans are stored as 1 or 0.
        contentValues.put("fechado", isFechado() ? 1 : 0);
        contentValues.put("pedido_estabelecimento", isPedidoEstabelecimento() ? 1 : 0);
        contentValues.put("novo", isNovo() ? 1 : 0);
        contentValues.put("buscar_estabelecimento", isAceitaBuscarEstabelecimento() ? 1 : 0);
        contentValues.put("avaliacao_media", avaliacaoMedia);
        // Stores -1 when the minimum is unknown.
        contentValues.put("valor_minimo_entrega", getEntregaValorMinimo());
        contentValues.put("tempo_entrega", getTempoEntrega());

        // A null or "null" category is stored as an empty string.
        if (getCategoriaPrincipal() != null && !getCategoriaPrincipal().equals("null"))
            contentValues.put("categoria_principal", getCategoriaPrincipal());
        else
            contentValues.put("categoria_principal", "");

        return contentValues;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Estabelecimento that = (Estabelecimento) o;

        // Ids are compared by int value, not by Integer identity.
        if (idEstabelecimento.intValue() != that.idEstabelecimento.intValue()) return false;
        return nome.equals(that.nome);

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal establishments hash alike.
        return Objects.hash(idEstabelecimento, nome);
    }
}
