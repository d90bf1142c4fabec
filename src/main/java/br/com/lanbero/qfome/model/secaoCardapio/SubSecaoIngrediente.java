/*
 * Holds the ingredient limits for one subsection: its id, a minimum and maximum count, and a
 * title. IngredienteConfig builds a list of these from JSON and looks up the minimum and maximum
 * by id. It serializes them back through toJSON and the Parcelable methods here.
 */
package br.com.lanbero.qfome.model.secaoCardapio;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SubSecaoIngrediente implements Parcelable{

    /**
     * Boxed so it can be null when set through the four-argument constructor or the setter; the
     * JSON constructor always fills it.
     */
    private Integer subsecao;
    private int minimo;
    private int maximo;
    private String titulo;

    public SubSecaoIngrediente(Integer subsecao, int minimo, int maximo, String titulo) {
        this.subsecao = subsecao;
        this.minimo = minimo;
        this.maximo = maximo;
        this.titulo = titulo;
    }

    /**
     * All four keys are required. getInt and getString throw JSONException for a missing key,
     * which aborts the enclosing IngredienteConfig parsing.
     */
    public SubSecaoIngrediente(JSONObject object) throws JSONException {
        this.subsecao = object.getInt("subsecao");
        this.minimo = object.getInt("minimo");
        this.maximo = object.getInt("maximo");
        this.titulo = object.getString("titulo");
    }

    public Integer getSubsecao() {
        return subsecao;
    }

    public void setSubsecao(Integer subsecao) {
        this.subsecao = subsecao;
    }

    public int getMinimo() {
        return minimo;
    }

    public void setMinimo(int minimo) {
        this.minimo = minimo;
    }

    public int getMaximo() {
        return maximo;
    }

    public void setMaximo(int maximo) {
        this.maximo = maximo;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    /**
     * Uses the same keys the JSON constructor reads, so its output can be parsed back.
     */
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();

        try {
            json.put("subsecao", this.getSubsecao());
            json.put("minimo", this.getMinimo());
            json.put("maximo", this.getMaximo());
            json.put("titulo", this.getTitulo());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (subsecao == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(subsecao);
        }
        dest.writeInt(this.minimo);
        dest.writeInt(this.maximo);
        dest.writeString(this.titulo);
    }

    /**
     * Reads in the order writeToParcel wrote: a 0 byte restores a null subsecao, otherwise the
     * next int is its value.
     */
    protected SubSecaoIngrediente(Parcel in) {
        if (in.readByte() == 0x00) {
            subsecao = null;
        } else {
            subsecao = in.readInt();
        }
        this.minimo = in.readInt();
        this.maximo = in.readInt();
        this.titulo = in.readString();
    }

    public static final Creator<SubSecaoIngrediente> CREATOR = new Creator<SubSecaoIngrediente>() {
        @Override
        public SubSecaoIngrediente createFromParcel(Parcel source) {
            return new SubSecaoIngrediente(source);
        }

        @Override
        public SubSecaoIngrediente[] newArray(int size) {
            return new SubSecaoIngrediente[size];
        }
    };
}
