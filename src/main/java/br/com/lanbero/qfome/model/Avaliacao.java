/*
 * Holds a rating for one order: an optional order id, a comment and two integer scores, one for
 * the dish and one for delivery. It can become a ContentValues row for local storage or a JSON
 * object with an API key added by Util.setAccessApiKey. It can also be flattened into an Android
 * Parcel and rebuilt through CREATOR, which requires the Parcel constructor to read fields in
 * exactly the order writeToParcel writes them.
 */
package br.com.lanbero.qfome.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.lanbero.qfome.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Avaliacao implements Parcelable {
    private Integer idPedido;
    private String comentario;
    private int notaPrato;
    private int notaEntrega;

    public Avaliacao(Integer idPedido, String comentario, int notaPrato, int notaEntrega) {
        this.idPedido = idPedido;
        this.comentario = comentario;
        this.notaPrato = notaPrato;
        this.notaEntrega = notaEntrega;
    }

    public Integer getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(Integer idPedido) {
        this.idPedido = idPedido;
    }

    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public int getNotaPrato() {
        return notaPrato;
    }

    public void setNotaPrato(int notaPrato) {
        this.notaPrato = notaPrato;
    }

    public int getNotaEntrega() {
        return notaEntrega;
    }

    public void setNotaEntrega(int notaEntrega) {
        this.notaEntrega = notaEntrega;
    }

    /**
     * Casts the sum to float before dividing so halves survive: scores 4 and 5 give 9 / 2 = 4.5
     * rather than 4.
     */
    public double mediaAvaliacao(){
        return (float) (notaEntrega + notaPrato) / 2;
    }

    /**
     * Mirrors writeToParcel: presence byte, then the id only when the byte is nonzero, then
     * comment, dish score and delivery score; reordering one side without the other scrambles the
     * values.
     */
    protected Avaliacao(Parcel in) {
        if (in.readByte() == 0) {
            idPedido = null;
        } else {
            idPedido = in.readInt();
        }
        comentario = in.readString();
        notaPrato = in.readInt();
        notaEntrega = in.readInt();
    }

    public ContentValues getContentValues(){
        ContentValues contentValues = new ContentValues();
        // A null id is left out of the row instead of being put as a value.
        if(getIdPedido() != null)
            contentValues.put("id_pedido", getIdPedido());
        contentValues.put("comentario", getComentario());
        contentValues.put("nota_entrega", getNotaEntrega());
        // The dish score is stored under "nota_refeicao", the same key used in the JSON form.
        contentValues.put("nota_refeicao", getNotaPrato());
        return contentValues;
    }

    public JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            // With org.json, putting a null value removes the key, so an order without id is sent
            // with no "pedido" entry.
            json.put("pedido", getIdPedido());
            json.put("comentario", getComentario());
            json.put("nota_refeicao", getNotaPrato());
            json.put("nota_entrega", getNotaEntrega());
            Util.setAccessApiKey(json);

        } catch (JSONException e) {
            // On failure the method returns null, so callers must check the result.
            e.printStackTrace();
            return null;
        }
        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A flag byte is needed because writeInt cannot carry a null Integer.
        if (idPedido == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(idPedido);
        }
        dest.writeString(comentario);
        dest.writeInt(notaPrato);
        dest.writeInt(notaEntrega);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<Avaliacao> CREATOR = new Creator<Avaliacao>() {
        @Override
        public Avaliacao createFromParcel(Parcel in) {
            return new Avaliacao(in);
        }

        @Override
        public Avaliacao[] newArray(int size) {
            return new Avaliacao[size];
        }
    };
}
