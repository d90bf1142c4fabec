/*
 * Represents a discount coupon with an id, a name, a TipoDesconto and an amount. It is built from
 * values or from JSON keyed "pk", "identificador", "valor_desconto" and "tipo_desconto". The type
 * decides whether the amount is read as a percentage or as a fixed sum, both in aplicaDesconto and
 * in the display text. The coupon is stored through DataSource using its ContentValues and passed
 * between components as a Parcel, where the type travels as its int id and is mapped back with
 * TipoDesconto.getTipo.
 */
package br.com.lanbero.qfome.model.pedido;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.lanbero.qfome.database.DataSource;
import br.com.lanbero.qfome.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Cupom implements Parcelable {

    private Integer id;
    private String nomeCupom;
    private TipoDesconto tipoDesconto;
    private Double valorDesconto;

    /**
     * The int tipoDesconto is turned into a TipoDesconto by getTipo.
     */
    public Cupom(Integer id, String nomeCupom, int tipoDesconto, Double valorDesconto) {
        this.id = id;
        this.nomeCupom = nomeCupom;
        this.tipoDesconto = TipoDesconto.getTipo(tipoDesconto);
        this.valorDesconto = valorDesconto;
    }

    public Cupom(JSONObject json) throws JSONException {
        this.id = json.getInt("pk");
        this.nomeCupom = json.getString("identificador");
        this.valorDesconto = json.getDouble("valor_desconto");
        this.tipoDesconto = TipoDesconto.getTipo(json.getInt("tipo_desconto"));
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNomeCupom() {
        return nomeCupom;
    }

    public void setNomeCupom(String nomeCupom) {
        this.nomeCupom = nomeCupom;
    }

    public TipoDesconto getTipoDesconto() {
        return tipoDesconto;
    }

    /**
     * A percentage coupon takes that share off the value: 10 on 50.0 gives 50 - 0.10 * 50 = 45.0.
     * Any other type subtracts the amount, so 10 on 50.0 gives 40.0. tipoDesconto and
     * valorDesconto must both be set.
     */
    public Double aplicaDesconto(double valor) {
        if (tipoDesconto.valorEmPorcentagem()) {
            return valor - (valorDesconto / 100) * valor;
        }
        return valor - valorDesconto;
    }

    public void setTipoDesconto(TipoDesconto tipoDesconto) {
        this.tipoDesconto = tipoDesconto;
    }

    public Double getValorDesconto() {
        return valorDesconto;
    }

    public String getValorDescontoStr() {
        if (getTipoDesconto().valorEmPorcentagem()) {
            // intValue drops the decimals, so 12.5 shows as "12%".
            return getValorDesconto().intValue() + "%";
        }

        // Fixed amounts are shown in money format through Util.formatoDinheiro.
        return Util.formatoDinheiro(getValorDesconto());
    }

    public void setValorDesconto(Double valorDesconto) {
        this.valorDesconto = valorDesconto;
    }

    public void save(Context c) {
        DataSource.getInstance(c).saveCupom(this);
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("id_cupom", getId());
        values.put("identificador", getNomeCupom());
        // The type is stored by its id, so getTipoDesconto must not return null here.
        values.put("tipo_desconto", getTipoDesconto().getId());
        values.put("valor_desconto", getValorDesconto());

        return values;
    }

    /**
     * Reads in writeToParcel's order; each nullable field is preceded by a flag byte, where 0
     * means null and no value follows.
     */
    protected Cupom(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        nomeCupom = in.readString();
        if (in.readByte() == 0) {
            tipoDesconto = null;
        } else {
            tipoDesconto = TipoDesconto.getTipo(in.readInt());
        }
        if (in.readByte() == 0) {
            valorDesconto = null;
        } else {
            valorDesconto = in.readDouble();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeString(nomeCupom);
        if (tipoDesconto == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            // Only the type's id is written; the reader turns it back into a TipoDesconto with
            // getTipo.
            dest.writeInt(tipoDesconto.getId());
        }
        if (valorDesconto == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(valorDesconto);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Cupom> CREATOR = new Creator<Cupom>() {
        @Override
        public Cupom createFromParcel(Parcel in) {
            return new Cupom(in);
        }

        @Override
        public Cupom[] newArray(int size) {
            return new Cupom[size];
        }
    };
}
