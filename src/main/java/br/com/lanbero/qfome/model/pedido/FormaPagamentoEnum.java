/*
 * Lists the payment methods: cash, PIX and card brands for debit and credit, each with a display
 * name and a unique int id from 1 to 13. Static helpers turn string ids into constants, look up
 * constants by id or by name, pick the card brand names out of a set, and test whether a set holds
 * a card or PIX. Several card constants share a name, so a name lookup does not reverse getNome,
 * while getFormaPagamento returns the exact constant for an id. getIconDrawable maps each constant
 * to a drawable resource.
 */
package br.com.lanbero.qfome.model.pedido;

import br.com.lanbero.qfome.R;

import java.util.Arrays;

public enum FormaPagamentoEnum {
    DINHEIRO("Dinheiro", 1),
    CARTAO_MASTERCARD_DEBITO("Mastercard", 2),
    CARTAO_VISA_DEBITO("Visa", 3),
    CARTAO_MASTERCARD_CREDITO("Mastercard", 4),
    CARTAO_VISA_CREDITO("Visa", 5),
    CARTAO_AMEX_CREDITO("American Express", 6),
    CARTAO_ELO_CREDITO("Elo", 7),
    CARTAO_HIPERCARD_CREDITO("Hipercard", 8),
    CARTAO_HIPER_CREDITO("Hiper", 9),
    CARTAO_DINERS_CREDITO("Diners Club", 10),
    CARTAO_CABAL_CREDITO("Cabal", 11),
    CARTAO_ELO_DEBITO("Elo", 12),
    PIX("PIX", 13);

    private int idForma;
    private String nomeForma;


    FormaPagamentoEnum(String nome, int id) {
        this.idForma = id;
        this.nomeForma = nome;
    }

    public int getID() {
        return idForma;
    }

    public String getNome() {
        return nomeForma;
    }

    /**
     * Every constant except DINHEIRO and PIX counts as a card.
     */
    public boolean isCartao() {
        return this.getID() != DINHEIRO.getID() && this.getID() != PIX.getID();
    }

    public boolean isPIX() {
        return this.getID() == PIX.getID();
    }

    public static FormaPagamentoEnum getFormaPagamentoDinheiro() {
        return DINHEIRO;
    }

    public static FormaPagamentoEnum getFormaPagamentoPIX() {
        return PIX;
    }

    /**
     * Linear scan by id; an id outside 1 to 13 returns null.
     */
    public static FormaPagamentoEnum getFormaPagamento(int id) {
        for (FormaPagamentoEnum fpe: values()) {
            if (fpe.getID() == id) {
                return fpe;
            }
        }
        return null;
    }

    /**
     * Returns the first constant in declaration order with exactly that name, so "Mastercard"
     * gives CARTAO_MASTERCARD_DEBITO and "Elo" gives CARTAO_ELO_CREDITO. An unknown name returns
     * null.
     */
    public static FormaPagamentoEnum getFormaPagamentoCartao(String bandeira) {
        for (FormaPagamentoEnum fpe: values()) {
            if (fpe.getNome().equals(bandeira)) {
                return fpe;
            }
        }
        return null;
    }

    // Retorna e bandeiras do cartao, excluindo formas de pagamento dinheiro e PIX
    public static String[] getBandeirasCartao(FormaPagamentoEnum[] formas) {
        // Sized for every entry, then cut to the cards found, whichever of DINHEIRO and PIX formas
        // holds.
        String[] bandeiras = new String[formas.length];
        // Counts the names written so far and is also the next free slot.
        int index = 0;

        for (FormaPagamentoEnum fpe: formas) {
            // Matches by name, so each card entry adds its name, e.g. both Visa constants give
            // "Visa" twice.
            if (!fpe.getNome().equals(DINHEIRO.getNome()) && !fpe.getNome().equals(PIX.getNome())) {
                bandeiras[index] = fpe.getNome();
                index++;
            }
        }

        // For example, {DINHEIRO, CARTAO_VISA_DEBITO, PIX} gives {"Visa"}.
        return Arrays.copyOf(bandeiras, index);
    }

    /**
     * Returns true as soon as one entry is neither DINHEIRO nor PIX; an empty array gives false.
     */
    public static boolean contemFormaPagamentoCartao(FormaPagamentoEnum[] formas) {
        for (FormaPagamentoEnum fpe: formas) {
            if (fpe != DINHEIRO && fpe != PIX) {
                return true;
            }
        }

        return false;
    }

    public static boolean contemFormaPagamentoPIX(FormaPagamentoEnum[] formas) {
        for (FormaPagamentoEnum fpe: formas) {
            if (fpe == PIX) {
                return true;
            }
        }

        return false;
    }

    public static FormaPagamentoEnum[] getFormasPagamento(String[] formas) {
        // Entries must be numeric or parseInt throws. Unknown ids are skipped and the array is cut
        // to the known ones, e.g. {"1","99","13"} gives {DINHEIRO, PIX}.
        FormaPagamentoEnum[] fpes = new FormaPagamentoEnum[formas.length];
        int count = 0;

        for (String forma: formas) {
            FormaPagamentoEnum fpe = getFormaPagamento(Integer.parseInt(forma));
            if (fpe != null) {
                fpes[count] = fpe;
                count++;
            }
        }

        // With nothing recognised, an empty array is returned.
        if (count == 0) {
            return new FormaPagamentoEnum[0];
        }

        return Arrays.copyOf(fpes, count);
    }

    /**
     * The debit and credit constants of the same brand share one icon, and only DINHEIRO falls
     * through to the default money icon. A null argument makes the switch throw.
     */
    public static int getIconDrawable(FormaPagamentoEnum fpe) {
        switch (fpe) {
            case CARTAO_MASTERCARD_CREDITO:
            case CARTAO_MASTERCARD_DEBITO:
                return R.drawable.ic_mastercard;

            case CARTAO_VISA_CREDITO:
            case CARTAO_VISA_DEBITO:
                return R.drawable.ic_flag_visa;

            case CARTAO_HIPER_CREDITO:
                return R.drawable.ic_flag_hiper;

            case CARTAO_HIPERCARD_CREDITO:
                return R.drawable.ic_flag_hipercard;

            case CARTAO_ELO_CREDITO:
            case CARTAO_ELO_DEBITO:
                return R.drawable.ic_flag_elo;

            case CARTAO_AMEX_CREDITO:
                return R.drawable.ic_flag_amex;

            case CARTAO_CABAL_CREDITO:
                return R.drawable.ic_flag_cabal;

            case CARTAO_DINERS_CREDITO:
                return R.drawable.ic_flag_diners;

            case PIX:
                return R.drawable.ic_flag_pix;

            default:
                return R.drawable.ic_flag_money;
        }
    }

}
