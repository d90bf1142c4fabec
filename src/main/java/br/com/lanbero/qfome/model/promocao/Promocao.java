/*
 * Models a promotion tied to a produto and an estabelecimento. It is built either from a server
 * JSON object with keys such as pk and informacoes, or from stored column values plus the info
 * JSON. Both paths pass the nested info object through setInfoPromocao, which fills preco and the
 * two option maps. getContentValues folds these back into one info_promocao JSON string using the
 * same keys, and the Parcelable methods carry every field, with the maps as Serializable, between
 * Android components. getListTamanhos and getListSabores turn the maps into sorted product option
 * lists.
 */
package br.com.lanbero.qfome.model.promocao;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.lanbero.qfome.model.produto.SaborProduto;
import br.com.lanbero.qfome.model.produto.TamanhoProduto;
import br.com.lanbero.qfome.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Promocao implements Parcelable {
    private Integer id;
    private Integer idEstabelecimento;
    private Integer idProduto;
    private TipoPromocaoEnum tipoPromocao;
    private Integer diaPromocao;
    private String dataPromocao;
    private Double preco;
    /**
     * Maps from option name to preco. Each stays null unless the info JSON had its key.
     */
    private HashMap<String, Double> tamanhoOpcoes, saboresOpcoes;

    /**
     * Every key read here is required: getInt, getString and getJSONObject throw JSONException
     * when a key is missing. An unknown tipo_promocao code leaves tipoPromocao null.
     */
    public Promocao(JSONObject obj) throws JSONException {
        this.id = obj.getInt("pk");
        this.idProduto = obj.getInt("produto");
        this.idEstabelecimento = obj.getInt("estabelecimento");
        this.tipoPromocao = TipoPromocaoEnum.getTipo(obj.getInt("tipo_promocao"));
        this.diaPromocao = obj.getInt("dia_promocao");
        this.dataPromocao = obj.getString("data_promocao");
        this.setInfoPromocao(obj.getJSONObject("informacoes"));
    }

    public Promocao(Integer id, Integer idProduto, Integer idEstabelecimento, int tipoPromocao, int diaPromocao, String dataPromocao, JSONObject infoPromocao) throws JSONException {
        this.id = id;
        this.idProduto = idProduto;
        this.idEstabelecimento = idEstabelecimento;
        this.tipoPromocao = TipoPromocaoEnum.getTipo(tipoPromocao);
        this.diaPromocao = diaPromocao;
        this.dataPromocao = dataPromocao;
        this.setInfoPromocao(infoPromocao);
    }

    /**
     * Each part is optional and is filled only when its key exists. An info object that holds only
     * preco therefore leaves both tamanhoOpcoes and saboresOpcoes null.
     */
    private void setInfoPromocao(JSONObject infoPromocao) throws JSONException {
        if (infoPromocao.has("preco")) {
            this.preco = infoPromocao.getDouble("preco");
        }
        if (infoPromocao.has("tamanho_opcoes")) {
            this.tamanhoOpcoes = new HashMap<>();
            Util.setUpHash(this.tamanhoOpcoes, infoPromocao.optJSONObject("tamanho_opcoes"));
        }
        if (infoPromocao.has("sabores_opcoes")) {
            this.saboresOpcoes = new HashMap<>();
            Util.setUpHash(this.saboresOpcoes, infoPromocao.optJSONObject("sabores_opcoes"));
        }
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIdEstabelecimento() {
        return idEstabelecimento;
    }

    public void setIdEstabelecimento(Integer idEstabelecimento) {
        this.idEstabelecimento = idEstabelecimento;
    }

    public Integer getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(Integer idProduto) {
        this.idProduto = idProduto;
    }

    public TipoPromocaoEnum getTipoPromocao() {
        return tipoPromocao;
    }

    public void setTipoPromocao(TipoPromocaoEnum tipoPromocao) {
        this.tipoPromocao = tipoPromocao;
    }

    /**
     * Reports -1 instead of null, so the dia_promocao column always receives an int.
     */
    public Integer getDiaPromocao() {
        if (this.diaPromocao == null) return -1;
        return diaPromocao;
    }

    public void setDiaPromocao(Integer diaPromocao) {
        this.diaPromocao = diaPromocao;
    }

    public String getDataPromocao() {
        return dataPromocao;
    }

    public void setDataPromocao(String dataPromocao) {
        this.dataPromocao = dataPromocao;
    }

    public Double getPreco() {
        return preco;
    }

    public void setPreco(Double preco) {
        this.preco = preco;
    }

    public HashMap<String, Double> getTamanhoOpcoes() {
        return tamanhoOpcoes;
    }

    public void setTamanhoOpcoes(HashMap<String, Double> tamanhoOpcoes) {
        this.tamanhoOpcoes = tamanhoOpcoes;
    }

    public HashMap<String, Double> getSaboresOpcoes() {
        return saboresOpcoes;
    }

    public void setSaboresOpcoes(HashMap<String, Double> saboresOpcoes) {
        this.saboresOpcoes = saboresOpcoes;
    }

    /**
     * Requires tamanhoOpcoes to be non-null, meaning the info JSON had tamanho_opcoes. Each entry
     * becomes a TamanhoProduto with no id, and the list is sorted by TamanhoProduto.compareTo. For
     * example, {"a": 30.0, "b": 20.0} gives b then a.
     */
    public List<TamanhoProduto> getListTamanhos() {
        List<TamanhoProduto> lista = new ArrayList<>();
        for (String tamanho : this.tamanhoOpcoes.keySet()) {
            lista.add(new TamanhoProduto(tamanho, this.tamanhoOpcoes.get(tamanho)));
        }
        Collections.sort(lista);
        return lista;
    }

    /**
     * Works like getListTamanhos but on saboresOpcoes, which must be non-null. The SaborProduto
     * items are ordered by SaborProduto.compareTo.
     */
    public List<SaborProduto> getListSabores() {
        List<SaborProduto> lista = new ArrayList<>();
        for (String sabor : this.saboresOpcoes.keySet()) {
            lista.add(new SaborProduto(sabor, this.saboresOpcoes.get(sabor)));
        }
        Collections.sort(lista);
        return lista;
    }

    /**
     * Stores the scalar fields in their own columns and rebuilds the info JSON with the keys
     * setInfoPromocao reads, leaving out any null part. This lets the seven-argument constructor
     * parse the stored info_promocao back. getTipoPromocao must be non-null here.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("id_promocao", this.getId());
        values.put("id_produto", this.getIdProduto());
        values.put("id_estabelecimento", this.getIdEstabelecimento());
        values.put("tipo_promocao", this.getTipoPromocao().getId());
        values.put("dia_promocao", this.getDiaPromocao());
        values.put("data_promocao", this.getDataPromocao());
        JSONObject jsonInfoPromocao = new JSONObject();
        try {
            if (this.getPreco() != null) {
                jsonInfoPromocao.put("preco", this.getPreco());
            }
            if (this.getTamanhoOpcoes() != null) {
                JSONObject tamanhos = new JSONObject();
                for (String key : this.getTamanhoOpcoes().keySet()) {
                    tamanhos.put(key, this.getTamanhoOpcoes().get(key));
                }
                jsonInfoPromocao.put("tamanho_opcoes", tamanhos);
            }
            if (this.getSaboresOpcoes() != null) {
                JSONObject sabores = new JSONObject();
                for (String key : this.getSaboresOpcoes().keySet()) {
                    sabores.put(key, this.getSaboresOpcoes().get(key));
                }
                jsonInfoPromocao.put("sabores_opcoes", sabores);
            }
        } catch (JSONException e) {
            // Do nothing.
        }
        // A JSONException is ignored, so any keys added before it are still written as the
        // info_promocao string.
        values.put("info_promocao", jsonInfoPromocao.toString());
        return values;
    }

    // Parcelable methods.
    protected Promocao(Parcel in) {
        // The read order must match writeToParcel exactly. Each nullable Integer or Double is
        // preceded by a presence byte, where 0 means null and no value follows.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        if (in.readByte() == 0) {
            idProduto = null;
        } else {
            idProduto = in.readInt();
        }
        if (in.readByte() == 0) {
            idEstabelecimento = null;
        } else {
            idEstabelecimento = in.readInt();
        }
        // The type travels as its int id and is mapped back with TipoPromocaoEnum.getTipo.
        tipoPromocao = TipoPromocaoEnum.getTipo(in.readInt());
        if (in.readByte() == 0) {
            diaPromocao = null;
        } else {
            diaPromocao = in.readInt();
        }
        dataPromocao = in.readString();
        if (in.readByte() == 0) {
            preco = null;
        } else {
            preco = in.readDouble();
        }
        // The maps are read back with readSerializable and cast. The unchecked cast relies on
        // writeToParcel having written HashMap<String, Double> values in this position.
        tamanhoOpcoes = (HashMap<String, Double>) in.readSerializable();
        saboresOpcoes = (HashMap<String, Double>) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(id);
        }
        if (idProduto == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(idProduto);
        }
        if (idEstabelecimento == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(idEstabelecimento);
        }
        // Written without a presence byte, so tipoPromocao needs to be set before parcelling.
        dest.writeInt(tipoPromocao.getId());
        if (diaPromocao == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(diaPromocao);
        }
        dest.writeString(dataPromocao);
        if (preco == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(preco);
        }
        // Written last, in the same order the Parcel constructor reads them.
        dest.writeSerializable(tamanhoOpcoes);
        dest.writeSerializable(saboresOpcoes);
    }

    public static final Parcelable.Creator<Promocao> CREATOR = new Parcelable.Creator<Promocao>() {
        @Override
        public Promocao createFromParcel(Parcel in) {
            return new Promocao(in);
        }

        @Override
        public Promocao[] newArray(int size) {
            return new Promocao[size];
        }
    };
}
