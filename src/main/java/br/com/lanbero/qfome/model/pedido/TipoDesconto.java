/*
 * Lists coupon discount kinds keyed by id, telling whether the value is a fixed amount or a
 * percentage.
 */
package br.com.lanbero.qfome.model.pedido;

public enum TipoDesconto {

    PRIMEIRA_COMPRA_VALOR(1),
    PRIMEIRA_COMPRA_VALOR_PORCENTAGEM(2),
    VALOR(3),
    PORCENTAGEM(4);

    private int id;

    TipoDesconto(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean valorEmPorcentagem() {
        return this == PORCENTAGEM || this == PRIMEIRA_COMPRA_VALOR_PORCENTAGEM;
    }

    /**
     * An unknown id falls back to PORCENTAGEM instead of null.
     */
    public static TipoDesconto getTipo(int id) {
        for (TipoDesconto tipo : TipoDesconto.values()) {
            if (tipo.getId() == id) {
                return tipo;
            }
        }
        return PORCENTAGEM;
    }

}
