/*
 * Holds one tamanho option with its preco that can be stored through DataSource, turned into
 * ContentValues or JSON, parcelled between Android components and ordered by preco. It mirrors
 * SaborProduto, except that selecionado is a primitive boolean that defaults to false. save skips
 * storage for empty entries and otherwise keeps the id that DataSource returns.
 */
package br.com.lanbero.qfome.model.produto;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class TamanhoProduto implements Comparable, Parcelable {
    private Integer id;
    private String tamanho;
    private Double preco;
    private boolean selecionado;

    public TamanhoProduto() {
    }

    public TamanhoProduto(Integer id, String tamanho, Double preco) {
        this.id = id;
        this.tamanho = tamanho;
        this.preco = preco;
    }

    public TamanhoProduto(String tamanho, Double preco) {
        this.tamanho = tamanho;
        this.preco = preco;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Empty when tamanho or preco is null, and such entries are never sent to DataSource.
     */
    public boolean isEmpty() {
        return this.tamanho == null || this.preco == null;
    }

    public boolean isSelecionado() {
        return selecionado;
    }

    public void setSelecionado(boolean selecionado) {
        this.selecionado = selecionado;
    }

    public String getTamanho() {
        return tamanho;
    }

    public void setTamanho(String tamanho) {
        this.tamanho = tamanho;
    }

    public Double getPreco() {
        return preco;
    }

    public void setPreco(Double preco) {
        this.preco = preco;
    }

    public String getPrecoString() {
        return Util.formatoDinheiro(this.getPreco());
    }

    /**
     * Empty entries get id 0. Others take the result of DataSource.saveTamanhoProduto, narrowed to
     * int.
     */
    public void save(Context context) {
        if (this.isEmpty()) {
            setId(0);
        } else {
            setId((int) DataSource.getInstance(context).saveTamanhoProduto(this));
        }
    }

    /**
     * A null tamanho becomes an empty string and a null preco becomes -1 in valor_tamanho, so both
     * columns are always present. _id is put as it is.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", this.getId());
        if (this.getTamanho() == null) {
            values.put("tamanho", "");
        } else {
            values.put("tamanho", this.getTamanho());
        }
        if (this.getPreco() == null) {
            values.put("valor_tamanho", -1);
        } else {
            values.put("valor_tamanho", this.getPreco());
        }
        return values;
    }

    /**
     * Sorts ascending by preco. When both prices are equal the result is -1, and 0 comes back only
     * for an object of another type. Promocao.getListTamanhos depends on this order.
     */
    @Override
    public int compareTo(Object another) {
        if (another instanceof TamanhoProduto) {
            if (this.getPreco() <= ((TamanhoProduto) another).getPreco()) {
                return -1;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Emits only tamanho and preco. A JSONException yields null instead of a partial object.
     */
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("tamanho", this.getTamanho());
            obj.put("preco", this.getPreco());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    // Parcelable.
    protected TamanhoProduto(Parcel in) {
        // Reads back in the order writeToParcel writes: a presence byte then the value for id, the
        // string, a presence byte then the value for preco, and one byte for selecionado.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        tamanho = in.readString();
        if (in.readByte() == 0) {
            preco = null;
        } else {
            preco = in.readDouble();
        }
        selecionado = in.readByte() != 0;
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
        dest.writeString(tamanho);
        if (preco == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(preco);
        }
        // A primitive cannot be null, so a single 1 or 0 is enough here.
        dest.writeByte((byte) (selecionado ? 1 : 0));
    }

    public static final Parcelable.Creator<TamanhoProduto> CREATOR = new Parcelable.Creator<TamanhoProduto>() {
        @Override
        public TamanhoProduto createFromParcel(Parcel in) {
            return new TamanhoProduto(in);
        }

        @Override
        public TamanhoProduto[] newArray(int size) {
            return new TamanhoProduto[size];
        }
    };
}
