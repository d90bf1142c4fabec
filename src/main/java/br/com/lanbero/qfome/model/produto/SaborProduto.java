/*
 * Holds one sabor entry (id, titulo, preco, selecionado) that can be stored through DataSource,
 * turned into ContentValues or JSON, passed between Android components as a Parcelable, and
 * ordered by preco. save either skips storage or persists the entry through DataSource and keeps
 * the id that comes back. Promocao builds these from its sabores map and sorts them with
 * compareTo.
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

public class SaborProduto implements Comparable, Parcelable {
    private Integer id;
    private String titulo;
    private Double preco;
    private Boolean selecionado = false;

    public SaborProduto() {
    }

    public SaborProduto(Integer id, String titulo, Double preco) {
        this.id = id;
        this.titulo = titulo;
        this.preco = preco;
    }

    public SaborProduto(String titulo, Double preco) {
        this.titulo = titulo;
        this.preco = preco;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Counts as empty when either titulo or preco is null, and save uses this to skip storage.
     */
    public boolean isEmpty() {
        return this.titulo == null || this.preco == null;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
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

    public Boolean getSelecionado() {
        return selecionado;
    }

    public void setSelecionado(Boolean selecionado) {
        this.selecionado = selecionado;
    }

    /**
     * Empty entries get id 0 without touching the database. Otherwise the value returned by
     * DataSource.saveSaborProduto is narrowed to int and becomes the id.
     */
    public void save(Context context) {
        if (this.isEmpty()) {
            setId(0);
        } else {
            setId((int) DataSource.getInstance(context).saveSaborProduto(this));
        }
    }

    /**
     * Nulls are replaced by sentinels so the row always has both columns: a null titulo becomes an
     * empty sabor, and a null preco becomes valor_sabor -1. The _id column takes getId() as it is,
     * even when it is null.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", this.getId());
        if (this.getTitulo() == null) {
            values.put("sabor", "");
        } else {
            values.put("sabor", this.getTitulo());
        }
        if (this.getPreco() == null) {
            values.put("valor_sabor", -1);
        } else {
            values.put("valor_sabor", this.getPreco());
        }
        return values;
    }

    /**
     * Orders ascending by preco. For example, 12.0 against 15.0 gives -1 and 15.0 against 12.0
     * gives 1. Equal prices also give -1, so 0 comes back only when another is not a SaborProduto.
     */
    @Override
    public int compareTo(Object another) {
        if (another instanceof SaborProduto) {
            if (this.getPreco() <= ((SaborProduto) another).getPreco()) {
                return -1;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Emits only titulo and preco, leaving out id and selecionado. Returns null if a JSON put
     * fails.
     */
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("titulo", this.getTitulo());
            obj.put("preco", this.getPreco());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return obj;
    }

    // Parcelable methods.
    protected SaborProduto(Parcel in) {
        selecionado = false;
        // Fields are read in the exact order writeToParcel writes them. A leading byte of 0 marks
        // a null id or preco, and in that case no value follows.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        titulo = in.readString();
        if (in.readByte() == 0) {
            preco = null;
        } else {
            preco = in.readDouble();
        }
        byte tmpSelecionado = in.readByte();
        // Byte 0 restores null, 1 restores true and 2 restores false, mirroring the three-way
        // encoding in writeToParcel.
        selecionado = tmpSelecionado == 0 ? null : tmpSelecionado == 1;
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
        dest.writeString(titulo);
        if (preco == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(preco);
        }
        // Encodes the nullable Boolean as 0 for null, 1 for true and 2 for false.
        dest.writeByte((byte) (selecionado == null ? 0 : selecionado ? 1 : 2));
    }

    public static final Parcelable.Creator<SaborProduto> CREATOR = new Parcelable.Creator<SaborProduto>() {
        @Override
        public SaborProduto createFromParcel(Parcel in) {
            return new SaborProduto(in);
        }

        @Override
        public SaborProduto[] newArray(int size) {
            return new SaborProduto[size];
        }
    };
}
