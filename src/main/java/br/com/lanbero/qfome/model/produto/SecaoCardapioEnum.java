/*
 * Maps section ids to constants that carry a titulo: ids 1 to 8 have named titles, while 0 and 9
 * to 30 have an empty one. getSecaoCardapio always returns a constant, while getTituloSecao
 * returns null for an id that has no constant; for example, getTituloSecao(5) gives GOURMET.
 */
package br.com.lanbero.qfome.model.produto;

public enum SecaoCardapioEnum {
    SANDUICHES(1, "SANDUICHES"),
    PIZZAS(2, "PIZZAS"),
    PRATOS(3, "PRATOS"),
    BEBIDAS(4, "BEBIDAS"),
    SANDUICHES_GOURMET(5, "GOURMET"),
    PASTEIS(6, "PASTEIS"),
    SOBREMESAS(7, "SOBREMESAS"),
    QUENTINHAS(8, "QUENTINHAS"),
    OUTRO(0, ""),
    SECAO9(9, ""),
    SECAO10(10, ""),
    SECAO11(11, ""),
    SECAO12(12, ""),
    SECAO13(13, ""),
    SECAO14(14, ""),
    SECAO15(15, ""),
    SECAO16(16, ""),
    SECAO17(17, ""),
    SECAO18(18, ""),
    SECAO19(19, ""),
    SECAO20(20, ""),
    SECAO21(21, ""),
    SECAO22(22, ""),
    SECAO23(23, ""),
    SECAO24(24, ""),
    SECAO25(25, ""),
    SECAO26(26, ""),
    SECAO27(27, ""),
    SECAO28(28, ""),
    SECAO29(29, ""),
    SECAO30(30, ""),;

    private int id;
    private String titulo;

    private SecaoCardapioEnum(int id, String titulo) {
        this.id = id;
        this.titulo = titulo;
    }

    public int getID() {
        return id;
    }

    private void setID(int id) {
        this.id = id;
    }

    public String getTitulo() {
        return this.titulo;
    }

    public static SecaoCardapioEnum getSecaoCardapio(int id) {
        for (SecaoCardapioEnum sce : SecaoCardapioEnum.values()) {
            if (sce.getID() == id) {
                return sce;
            }
        }
        // With no match, the lookup falls back to the single shared OUTRO constant and overwrites
        // its id with the requested one. For example, asking for 31 returns OUTRO with getID() 31,
        // and that id stays until the next unmatched lookup.
        SecaoCardapioEnum outro = SecaoCardapioEnum.OUTRO;
        outro.setID(id);
        return outro;
    }

    public static String getTituloSecao(int id) {
        for (SecaoCardapioEnum sce : SecaoCardapioEnum.values()) {
            if (sce.getID() == id) {
                return sce.getTitulo();
            }
        }
        return null;
    }
}
