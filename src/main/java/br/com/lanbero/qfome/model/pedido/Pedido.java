/*
 * Models a food order: its items, delivery fee, payment form, change, delivery address, status,
 * time, user, establishment, delivery type, rating and optional coupon. Totals are computed on
 * demand from the item list, the coupon's discount and the delivery fee, and formatted by Util for
 * display. The same state is written out in several forms: ContentValues for the local database,
 * JSON for the server and a Parcel for passing between Android components. save and saveServer
 * persist the items and address before handing the order to DataSource. setDados fills in the
 * server's id, address id and timestamp from a JSON reply.
 */
package br.com.lanbero.qfome.model.pedido;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.model.Avaliacao;
import br.com.lanbero.qfome.model.endereco.Endereco;
import br.com.lanbero.qfome.model.produto.ItemProduto;
import br.com.lanbero.qfome.util.DateFormatterKt;
import br.com.lanbero.qfome.util.Util;

import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pedido implements Parcelable {

    private Integer id;
    /**
     * Items in display and storage order; getTituloLanches, the price sums, save, getContentValues
     * and toJSON all walk it, so it must be non-null before any of them is called.
     */
    private List<ItemProduto> itensProdutoList;

    /**
     * Nullable; getValorEntrega reports null as 0, while the Parcel code keeps the null with a
     * flag byte.
     */
    private Double valorEntrega;
    private FormaPagamentoEnum formaPagamento;
    private Double troco;
    private Endereco enderecoEntrega;
    private StatusPedidoEnum statusPedido;
    private Date data;
    private Integer idUsuario;
    private Integer idEstabelecimento;
    private TipoEntregaEnum tipoEntrega;
    private Avaliacao avaliacao;
    /**
     * Null means no coupon; the totals, saveServer, getContentValues and toJSON each branch on
     * this.
     */
    private Cupom cupom;


    /**
     * Rebuilds an existing order, with the status given as its int code and the time as epoch
     * milliseconds. An unknown status code leaves statusPedido null, and cupom is not set here.
     */
    public Pedido(Integer id, List<ItemProduto> itens, Double valorEntrega, FormaPagamentoEnum formaPagamento,
                  Double troco, Endereco enderecoEntrega, int statusPedido, long dataMillis, Integer idUsuario,
                  Integer idEstabelecimento, Avaliacao avaliacao, TipoEntregaEnum tipoEntrega) {
        this.id = id;
        this.itensProdutoList = itens;
        this.valorEntrega = valorEntrega;
        this.formaPagamento = formaPagamento;
        this.troco = troco;
        this.enderecoEntrega = enderecoEntrega;
        this.statusPedido = StatusPedidoEnum.getStatus(statusPedido);
        this.data = new Date();
        this.data.setTime(dataMillis);
        this.idUsuario = idUsuario;
        this.idEstabelecimento = idEstabelecimento;
        this.avaliacao = avaliacao;
        this.tipoEntrega = tipoEntrega;
    }

    /**
     * Starts a new order for an establishment from a cart. Only the items, the establishment and
     * the initial AGUARDANDO_CONFIRMACAO status are set, so the delivery type, payment form and
     * address must be set before saving or serializing.
     */
    public Pedido(List<ItemProduto> itens, Integer idEstabelecimento) {
        this.itensProdutoList = itens;
        this.idEstabelecimento = idEstabelecimento;
        this.statusPedido = StatusPedidoEnum.AGUARDANDO_CONFIRMACAO;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Joins the items' main titles in Portuguese list style: titles A, B, C give "A, B e C", and
     * A, B give "A e B". A single item gives just its title, and an empty list gives an empty
     * string.
     */
    public String getTituloLanches() {
        StringBuilder titulo = new StringBuilder();
        for (int i = 0; i < itensProdutoList.size(); i++) {
            if (i == 0) {
                titulo.append(itensProdutoList.get(i).getTituloPrincipal());
            } else if (i == itensProdutoList.size() - 1) {
                titulo.append(" e ");
                titulo.append(itensProdutoList.get(i).getTituloPrincipal());
            } else {
                titulo.append(", ");
                titulo.append(itensProdutoList.get(i).getTituloPrincipal());
            }
        }
        return titulo.toString();
    }

    /**
     * Persists the order locally. Items and the delivery address are saved first; getContentValues
     * reads each item's local id and the address id when the order row is built.
     */
    public void save(Context context) {
        for (ItemProduto item : itensProdutoList) {
            item.save(context);
        }
        getEnderecoEntrega().save(context);
        DataSource.getInstance(context).savePedido(this);
    }

    /**
     * Follows the same sequence as save, but also stores the coupon when present. It ends with
     * DataSource.savePedidoServer instead of savePedido.
     */
    public void saveServer(Context context) {
        for (ItemProduto item : itensProdutoList) {
            item.save(context);
        }
        getEnderecoEntrega().save(context);
        if (cupom != null) {
            cupom.save(context);
        }
        DataSource.getInstance(context).savePedidoServer(this);
    }

    /**
     * Copies server-assigned fields from a JSON reply: pk becomes the id and endereco_entrega the
     * address id, so enderecoEntrega must already be set. Any date failure is rethrown as a
     * JSONException.
     */
    public void setDados(JSONObject dados) throws JSONException {
        this.setId(dados.getInt("pk"));
        this.getEnderecoEntrega().setId(dados.getInt("endereco_entrega"));
        SimpleDateFormat formatoData = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // This is the fallback input: the first 19 characters of date_time match the pattern above
        // down to whole seconds, so anything after them is dropped. The substring is taken before
        // the first parse is tried.
        String dataAux = dados.getString("date_time").substring(0, 19);
        try {
            // DateFormatterKt is tried first with the full string; the pattern fallback is used
            // only if it throws.
            this.setData(DateFormatterKt.converteDataServidor(dados.getString("date_time")));
        } catch (Exception ex) {
            try {
                this.setData(formatoData.parse(dataAux));
            } catch (Exception ex1) {
                throw new JSONException("Erro ao tentar converter data");
            }
        }

    }

    public TipoEntregaEnum getTipoEntrega() {
        return tipoEntrega;
    }

    public void setTipoEntrega(TipoEntregaEnum tipoEntrega) {
        this.tipoEntrega = tipoEntrega;
    }

    /**
     * Builds the local database row. Item references are stored as one comma-separated string of
     * local ids, so ids 4, 7 and 9 become "4,7,9". The payment form, address, status, time and
     * delivery type are dereferenced, so all of them must be non-null.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        StringBuilder itens_local_id = new StringBuilder();

        for (int i = 0; i < itensProdutoList.size(); i++) {
            if (i != 0) {
                itens_local_id.append(",");
            }
            itens_local_id.append(itensProdutoList.get(i).getIdLocal());
        }

        cv.put("id_pedido", this.getId());
        cv.put("itens_pedido", itens_local_id.toString());
        cv.put("valor_entrega", this.getValorEntrega());
        cv.put("forma_pagamento", this.getFormaPagamento().getID());
        cv.put("endereco_entrega", this.getEnderecoEntrega().getId());
        cv.put("status", this.getStatusPedido().getStatus());
        cv.put("datetime", this.getData().getTime());
        cv.put("usuario", this.getIdUsuario());
        cv.put("troco_pagamento", this.getTroco());
        cv.put("id_estabelecimento", this.getIdEstabelecimento());
        cv.put("tipo_entrega", this.getTipoEntrega().getTipo());

        // A value of 0 in the cupom column stands for no coupon.
        if (cupom != null) {
            cv.put("cupom", getCupom().getId());
        } else {
            cv.put("cupom", 0);
        }

        return cv;
    }

    public List<ItemProduto> getItens() {
        return itensProdutoList;
    }

    /**
     * The coupon discount applies only to the product subtotal, and the delivery fee is added
     * afterwards. Example: items sum to 20.0, aplicaDesconto returns 18.0 and delivery is 5.0,
     * giving 23.0.
     */
    public Double getValorTotal() {
        Double total = getValorProdutos();

        if(cupom != null)
            total = cupom.aplicaDesconto(total);

        if (getValorEntrega() != null)
            total += getValorEntrega();
        return total;
    }

    /**
     * Sums getPrecoTotal times getQuantidade over all items. For example, two units at 10.0 plus
     * one at 4.5 give 24.5; an empty list gives 0.0.
     */
    public Double getValorProdutos() {
        Double total = 0.0;
        for (ItemProduto itens : itensProdutoList) {
            total += itens.getPrecoTotal() * itens.getQuantidade();
        }
        return total;
    }

    /**
     * Recomputes the product subtotal and returns how much the coupon removes from it, so 20.0
     * reduced to 18.0 yields 2.0. With no coupon the result is 0.0, and the delivery fee is not
     * involved.
     */
    public Double getValorDesconto() {
        Double total = 0.0;
        Double descontoTotal = 0.0;
        for (ItemProduto itens : itensProdutoList) {
            total += itens.getPrecoTotal() * itens.getQuantidade();
        }

        if(cupom != null)
            descontoTotal = total - cupom.aplicaDesconto(total);
        return descontoTotal;
    }

    /**
     * For example, id 12 with the title "Entregue" gives "Pedido #12 - Entregue".
     */
    public String getTituloNotificacaoStatus(String titulo) {
        return "Pedido #" + this.getId() + " - " + titulo;
    }

    /**
     * Picks the string resource for the current status.
     */
    public String getDescricaoNotificacaoStatus(Context context) {
        switch (statusPedido) {
            case ENTREGUE:
                return context.getString(R.string.entregue);
            case NA_COZINHA:
                return context.getString(R.string.na_cozinha);
            // The ready-state text depends on the delivery type: delivery, pickup or table. Any
            // other value, including null, falls back to the delivered text.
            case PRONTO_PARA_ENTREGA:
                if(tipoEntrega == TipoEntregaEnum.ENTREGA_NORMAL) {
                    return context.getString(R.string.pronto_para_entrega);
                } else if(tipoEntrega == TipoEntregaEnum.BUSCAR_ESTABELECIMENTO){
                    return context.getString(R.string.pronto_para_buscar);
                } else if(tipoEntrega == TipoEntregaEnum.ESTA_NO_ESTABELECIMENTO){
                    return context.getString(R.string.pronto_para_mesa);
                }
                return context.getString(R.string.entregue);
            case AGUARDANDO_CONFIRMACAO:
                return context.getString(R.string.aguardando_confirmacao);
            case CANCELADO_FALTA_ESTOQUE:
                return context.getString(R.string.cancelado_falta_estoque);
            case CANCELADO_FECHADO:
                return context.getString(R.string.cancelado_fechado);
            case CANCELADO_SEM_INTERNET:
                return context.getString(R.string.cancelado_sem_internet);
            default:
                return "Pedido - " + statusPedido.getTitulo();
        }
    }

    public String getValorProdutosString() {
        return Util.formatoDinheiro(getValorProdutos());
    }

    public String getValorTotalString() {
        return Util.formatoDinheiro(getValorTotal());
    }

    public String getValorDescontoString() {
        return Util.formatoDinheiro(getValorDesconto());
    }

    public boolean hasCupom() {
        return getCupom() != null;
    }

    public FormaPagamentoEnum getFormaPagamento() {
        return formaPagamento;
    }

    public void setFormaPagamento(FormaPagamentoEnum formaPagamento) {
        this.formaPagamento = formaPagamento;
    }

    public Endereco getEnderecoEntrega() {
        return enderecoEntrega;
    }

    public void setEnderecoEntrega(Endereco enderecoEntrega) {
        this.enderecoEntrega = enderecoEntrega;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    /**
     * Null is reported as 0, so callers of this getter get a number.
     */
    public Double getValorEntrega() {
        return valorEntrega == null ? 0 : valorEntrega;
    }

    /**
     * A zero fee is shown as "Grátis" instead of a formatted amount.
     */
    public String getValorEntregaString() {
        if (getValorEntrega() == null || getValorEntrega().doubleValue() == 0.0) {
            return "Grátis";
        } else {
            return Util.formatoDinheiro(getValorEntrega());
        }
    }

    public Integer getIdEstabelecimento() {
        return idEstabelecimento;
    }

    public void setIdEstabelecimento(Integer idEstabelecimento) {
        this.idEstabelecimento = idEstabelecimento;
    }

    public void setValorEntrega(double valorEntrega) {
        this.valorEntrega = valorEntrega;
    }

    /**
     * A pickup order stores the establishment's address in the delivery address field, switches
     * the delivery type and zeroes the fee, so the totals then exclude delivery.
     */
    public void setBuscarEstabelecimento(Endereco enderecoEstabelecimento) {
        this.setEnderecoEntrega(enderecoEstabelecimento);
        this.setTipoEntrega(TipoEntregaEnum.BUSCAR_ESTABELECIMENTO);
        setEntregaGratis();
    }

    public void setEntregaGratis() {
        this.valorEntrega = 0.0;
    }

    public Double getTroco() {
        // As with getValorEntrega, a null change amount reads as 0.
        return troco == null ? 0 : troco;
    }

    public String getTrocoString() {
        return Util.formatoDinheiro(troco == null ? Double.valueOf(0.0) : troco);
    }

    public String getStatusPedidoString() {
        return statusPedido.getTitulo();
    }

    /**
     * Delegates to the status enum, which needs the delivery type to phrase the ready state.
     */
    public String getDescricaoStatus() {
        return statusPedido.getDescricaoStatus(getTipoEntrega());
    }

    public void setTroco(double troco) {
        this.troco = troco;
    }

    public StatusPedidoEnum getStatusPedido() {
        return statusPedido;
    }

    public void setStatusPedido(StatusPedidoEnum statusPedido) {
        this.statusPedido = statusPedido;
    }

    /**
     * Resolves an int code; an unknown code sets the status to null.
     */
    public void setStatusPedido(int status) {
        this.statusPedido = StatusPedidoEnum.getStatus(status);
    }

    public Cupom getCupom() {
        return cupom;
    }

    public void setCupom(Cupom cupom) {
        this.cupom = cupom;
    }

    public void removeCupom() {
        this.cupom = null;
    }

    /**
     * Replaces any existing coupon with one built from the server's JSON.
     */
    public void setCupom(JSONObject cupom) throws JSONException {
        this.cupom = new Cupom(cupom);
    }

    public Avaliacao getAvaliacao() {
        return avaliacao;
    }

    public void setAvaliacao(Avaliacao avaliacao) {
        this.avaliacao = avaliacao;
    }

    public Integer getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(Integer idUsuario) {
        this.idUsuario = idUsuario;
    }

    /**
     * Builds a minimal payload carrying only pk plus the API key added by Util.setAccessApiKey. It
     * returns null if building the JSON fails.
     */
    public JSONObject IDtoJSON() {
        JSONObject dados = new JSONObject();

        try {
            dados.put("pk", this.getId());
            Util.setAccessApiKey(dados);
            return dados;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the full payload for creating the order on the server. valor_total is computed here
     * with the coupon and delivery fee, and the coupon id is sent only when a coupon is present.
     * The Firebase token and the app version go with it, and the method returns null on
     * JSONException. The payment form, address and delivery type must be non-null.
     */
    public JSONObject toJSON() {
        JSONObject dados = new JSONObject();
        try {
            dados.put("valor_entrega", this.getValorEntrega());
            dados.put("valor_total", this.getValorTotal());
            dados.put("troco", this.getTroco());
            dados.put("forma_pagamento", this.getFormaPagamento().getID());
            dados.put("endereco", this.getEnderecoEntrega().toJSON());
            dados.put("usuario", this.getIdUsuario());

            JSONArray itens = new JSONArray();
            for (ItemProduto item : this.getItens()) {
                itens.put(item.toJSON());
            }
            dados.put("itens", itens);
            dados.put("estabelecimento", this.getIdEstabelecimento());
            dados.put("tipo_entrega", this.getTipoEntrega().getTipo());
            dados.put("device", "android");
            dados.put("app_version", Util.getAppVersion());
            dados.put("registration_id", FirebaseInstanceId.getInstance().getToken());
            if (cupom != null) {
                dados.put("cupom", this.getCupom().getId());
            }
            Util.setAccessApiKey(dados);
            return dados;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }
    // Metodos necessario para poder usar objeto via bundle
    protected Pedido(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them. Each nullable boxed or
        // enum field is preceded by a flag byte, where 0 means null. Enums travel as their int
        // codes and are looked up again here.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        itensProdutoList = in.createTypedArrayList(ItemProduto.CREATOR);
        if (in.readByte() == 0) {
            valorEntrega = null;
        } else {
            valorEntrega = in.readDouble();
        }
        if (in.readByte() == 0) {
            formaPagamento = null;
        } else {
            formaPagamento = FormaPagamentoEnum.getFormaPagamento(in.readInt());
        }
        if (in.readByte() == 0) {
            troco = null;
        } else {
            troco = in.readDouble();
        }
        enderecoEntrega = in.readParcelable(Endereco.class.getClassLoader());
        if (in.readByte() == 0) {
            statusPedido = null;
        } else {
            statusPedido = StatusPedidoEnum.getStatus(in.readInt());
        }
        data = (Date) in.readSerializable();
        avaliacao = in.readParcelable(Avaliacao.class.getClassLoader());
        if (in.readByte() == 0) {
            idUsuario = null;
        } else {
            idUsuario = in.readInt();
        }
        if (in.readByte() == 0) {
            idEstabelecimento = null;
        } else {
            idEstabelecimento = in.readInt();
        }
        if (in.readByte() == 0) {
            tipoEntrega = null;
        } else {
            tipoEntrega = TipoEntregaEnum.getTipoEntrega(in.readInt());
        }
        cupom = in.readParcelable(Cupom.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must be read at the same position in the Parcel constructor, or every
     * later field is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes flag byte 1 followed by the value, or 0 alone for null; the reader mirrors this.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeTypedList(itensProdutoList);
        if (valorEntrega == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(valorEntrega);
        }
        if (formaPagamento == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            // Enums are stored by their own int codes, such as the value of getID, not by ordinal.
            dest.writeInt(formaPagamento.getID());
        }
        if (troco == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(troco);
        }
        dest.writeParcelable(enderecoEntrega, flags);
        if (statusPedido == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(statusPedido.getStatus());
        }
        dest.writeSerializable(data);
        dest.writeParcelable(this.avaliacao, flags);

        if (idUsuario == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(idUsuario);
        }
        if (idEstabelecimento == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(idEstabelecimento);
        }
        if (tipoEntrega == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(tipoEntrega.getTipo());
        }
        dest.writeParcelable(cupom, flags);
    }

    /**
     * Android reads this static field to recreate orders, and arrays of orders, from a Parcel.
     */
    public static final Parcelable.Creator<Pedido> CREATOR = new Parcelable.Creator<Pedido>() {
        @Override
        public Pedido createFromParcel(Parcel in) {
            return new Pedido(in);
        }

        @Override
        public Pedido[] newArray(int size) {
            return new Pedido[size];
        }
    };
}
