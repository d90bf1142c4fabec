/*
 * Holds one notification: title, description, photo URL, a viewed flag, a timestamp and the order
 * and promotion ids it points to. The short constructor stamps the current time and leaves the
 * flag false and both ids 0. The long constructor restores every field, taking the time as epoch
 * milliseconds. getContentValues turns the fields into a database row, keeping the time as
 * milliseconds so the long constructor can rebuild it.
 */
package br.com.lanbero.qfome.model;

import android.content.ContentValues;

import java.util.Date;

public class Notificacao {
    private String titulo;
    private String descricao;
    private String urlFoto;
    private boolean visualizada;
    private Date datetime;
    private int idPedido;
    private int idPromocao;

    public Notificacao(String titulo, String descricao, String urlFoto) {
        this.titulo = titulo;
        this.descricao = descricao;
        this.urlFoto = urlFoto;
        // The creation moment becomes the notification time.
        this.datetime = new Date();
    }

    public Notificacao(String titulo, String descricao, String urlFoto, boolean visualizada, long time, int idPedido, int idPromocao) {
        this.titulo = titulo;
        this.descricao = descricao;
        this.urlFoto = urlFoto;
        this.visualizada = visualizada;
        this.datetime = new Date();
        // The time argument is epoch milliseconds, the same value getContentValues writes to
        // "datetime".
        this.datetime.setTime(time);
        this.idPedido = idPedido;
        this.idPromocao = idPromocao;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getUrlFoto() {
        return urlFoto;
    }

    public void setUrlFoto(String urlFoto) {
        this.urlFoto = urlFoto;
    }

    public boolean isVisualizada() {
        return visualizada;
    }

    public void setVisualizada(boolean visualizada) {
        this.visualizada = visualizada;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public int getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(int idPedido) {
        this.idPedido = idPedido;
    }

    public int getIdPromocao() {
        return idPromocao;
    }

    public void setIdPromocao(int idPromocao) {
        this.idPromocao = idPromocao;
    }

    public ContentValues getContentValues(){
        ContentValues contentValues = new ContentValues();
        contentValues.put("titulo", getTitulo());
        contentValues.put("descricao", getDescricao());
        contentValues.put("url_foto", getUrlFoto());
        // Stored as a Boolean value, while the time below is stored as a long of epoch
        // milliseconds.
        contentValues.put("visualizada", isVisualizada());
        contentValues.put("datetime", getDatetime().getTime());
        contentValues.put("pedido", getIdPedido());
        contentValues.put("promocao", getIdPromocao());
        return contentValues;
    }
}
