/*
 * Holds a city with its name and state code. It is built from a Gson or org.json object keyed
 * "pk", "nome" and "uf", or from plain values. It flattens itself into ContentValues for a
 * database row and into a Parcel for passing between Android components, and the Parcel
 * constructor must read in the same order writeToParcel writes. The two delivery settings are set
 * only through their setters, so every constructor except the Parcel one leaves them at false and
 * 0.
 */
package br.com.lanbero.qfome.model.endereco;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Cidade  implements Parcelable {

    private Integer id;

    private String nome;

    private String uf;

    private boolean entregaPorBairro = false;

    private float fusoDiferenca = 0f;

    /**
     * Each key must be present: for a missing key Gson's get returns null, and the following getAs
     * call then fails.
     */
    public Cidade(JsonObject json) {
        this.id = json.get("pk").getAsInt();
        this.nome = json.get("nome").getAsString();
        this.uf = json.get("uf").getAsString();
    }

    public Cidade(Integer id, String nome, String uf) {
        this.id = id;
        this.nome = nome;
        this.uf = uf;
    }

    /**
     * Throws JSONException when any of the three keys is missing or has a type that cannot be
     * converted.
     */
    public Cidade(JSONObject json) throws JSONException {
        this.id = json.getInt("pk");
        this.nome = json.getString("nome");
        this.uf = json.getString("uf");
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    /**
     * Joins name and state with a slash, e.g. nome "Campinas" and uf "SP" give "Campinas/SP".
     */
    public String getCidadeUF() {
        return this.nome + "/" + this.uf;
    }

    public boolean isEntregaPorBairro() {
        return entregaPorBairro;
    }

    public void setEntregaPorBairro(boolean entregaPorBairro) {
        this.entregaPorBairro = entregaPorBairro;
    }

    public float getFusoDiferenca() {
        return fusoDiferenca;
    }

    public void setFusoDiferenca(float fusoDiferenca) {
        this.fusoDiferenca = fusoDiferenca;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("id_cidade", getId());
        values.put("nome", getNome());
        values.put("uf", getUf());
        // The boolean is stored as the int 1 or 0.
        values.put("entrega_por_bairro", isEntregaPorBairro() ? 1 : 0);
        values.put("fuso_diferenca", fusoDiferenca);

        return values;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a leading byte of 0 marks a
     * null id, and no int follows it.
     */
    protected Cidade(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        nome = in.readString();
        uf = in.readString();
        entregaPorBairro = in.readByte() != 0;
        fusoDiferenca = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag byte lets a null Integer id survive the round trip, since writeInt takes a
        // primitive.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeString(nome);
        dest.writeString(uf);
        dest.writeByte((byte) (entregaPorBairro ? 1 : 0));
        dest.writeFloat(fusoDiferenca);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Cidade> CREATOR = new Creator<Cidade>() {
        @Override
        public Cidade createFromParcel(Parcel in) {
            return new Cidade(in);
        }

        @Override
        public Cidade[] newArray(int size) {
            return new Cidade[size];
        }
    };
}
