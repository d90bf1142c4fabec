/*
 * Holds one orderable ingredient: its id, title, price, section and subsection numbers, owning
 * establishment id and an availability flag. It can be built from a server JSON object, copied
 * with getClone, or moved between Android components as a Parcel. The same fields can be written
 * out as ContentValues for a local database row or as a JSONObject. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so the two methods must change together.
 */
package br.com.lanbero.qfome.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Ingrediente implements Parcelable, Cloneable{

    /**
     * Android uses this to rebuild instances from a Parcel and to size arrays of them; it
     * delegates to the protected Parcel constructor.
     */
    public static final Creator<Ingrediente> CREATOR = new Creator<Ingrediente>() {
        @Override
        public Ingrediente createFromParcel(Parcel in) {
            return new Ingrediente(in);
        }

        @Override
        public Ingrediente[] newArray(int size) {
            return new Ingrediente[size];
        }
    };
    private int id;
    private String titulo;
    /**
     * Boxed so it can be null; the Parcel format keeps that null with a presence byte.
     */
    private Double preco;
    private int secao;
    private int subsecao;
    private int idEstabelecimento;
    /**
     * Starts as true for objects built from the plain constructor, which never sets it.
     */
    private boolean disponivel = true;

    protected Ingrediente(Parcel in) {
        id = in.readInt();
        titulo = in.readString();
        // A 0 byte marks a null price; otherwise a double follows, matching writeToParcel.
        if (in.readByte() == 0) {
            preco = null;
        } else {
            preco = in.readDouble();
        }
        secao = in.readInt();
        subsecao = in.readInt();
        idEstabelecimento = in.readInt();
        disponivel = in.readByte() != 0;
    }

    public Ingrediente(Integer id, String titulo, Double preco, int secao, int subsecao, int idEstabelecimento) {
        this.id = id;
        this.titulo = titulo;
        this.preco = preco;
        this.secao = secao;
        this.subsecao = subsecao;
        this.idEstabelecimento = idEstabelecimento;
    }

    /**
     * Uses a local id of 0 and takes section, subsection and establishment from the caller, not
     * from the JSON; getString and getBoolean throw JSONException if "titulo" or "ativo" is
     * missing.
     */
    public Ingrediente(JSONObject jsonIngrediente, int secao, int subsecao, int estabelecimento) throws JSONException {
        id = 0;
        idEstabelecimento = estabelecimento;
        this.secao = secao;
        this.subsecao = subsecao;
        this.titulo = jsonIngrediente.getString("titulo");
        // The price comes from the "valor" key and falls back to 0 when that key is absent.
        preco = jsonIngrediente.optDouble("valor", 0);
        disponivel = jsonIngrediente.getBoolean("ativo");
    }

    /**
     * Object.clone makes a field-by-field copy; every field is a primitive or an immutable String
     * or Double, so the copy can be changed without affecting this one. The catch cannot be
     * reached because the class implements Cloneable.
     */
    public Ingrediente getClone(){
        try{
            return (Ingrediente) this.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    /**
     * Formats to two decimals and then swaps a dot for a comma, e.g. 12.5 becomes "12.50" and then
     * "R$ 12,50"; if the default locale already uses a comma, the replace leaves it as it is.
     */
    public String getPrecoString(){
        return "R$ " + String.format("%.2f", getPreco()).replace(".", ",");
    }

    public int getSubsecao() {
        return subsecao;
    }

    public void setSubsecao(int subsecao) {
        this.subsecao = subsecao;
    }

    public void setPreco(Double preco) {
        this.preco = preco;
    }

    public int getSecao() {
        return secao;
    }

    public void setSecao(int secao) {
        this.secao = secao;
    }

    public int getIdEstabelecimento() {
        return idEstabelecimento;
    }

    public void setIdEstabelecimento(int idEstabelecimento) {
        this.idEstabelecimento = idEstabelecimento;
    }

    public boolean isDisponivel() {
        return disponivel;
    }

    public void setDisponivel(boolean disponivel) {
        this.disponivel = disponivel;
    }

    /**
     * Column names here must match the local table; the boolean is stored as 1 or 0.
     */
    public ContentValues getContentValues(){
        ContentValues contentValues = new ContentValues();
        contentValues.put("id_ingrediente", getId());
        contentValues.put("titulo_ingrediente", getTitulo());
        contentValues.put("preco_ingrediente", getPreco());
        contentValues.put("secao_ingrediente", getSecao());
        contentValues.put("subsecao_ingrediente", getSubsecao());
        contentValues.put("id_estabelecimento", getIdEstabelecimento());
        contentValues.put("disponivel", isDisponivel() ? 1 : 0);
        return contentValues;
    }

    /**
     * Writes id, title, price, section, subsection and establishment under their own keys; the
     * availability flag is not included.
     */
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.getId());
            jsonObject.put("titulo", this.getTitulo());
            jsonObject.put("preco", this.getPreco());
            jsonObject.put("secao", this.getSecao());
            jsonObject.put("subsecao", this.getSubsecao());
            jsonObject.put("estabelecimento", this.getIdEstabelecimento());
            return jsonObject;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(titulo);
        if (preco == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(preco);
        }
        dest.writeInt(secao);
        dest.writeInt(subsecao);
        dest.writeInt(idEstabelecimento);
        dest.writeByte((byte) (disponivel ? 1 : 0));
    }
}
