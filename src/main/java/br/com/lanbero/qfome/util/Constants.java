package br.com.lanbero.qfome.util;

public final class Constants {

    /**
     * One character, because text built with it drops a trailing separator with deleteCharAt.
     */
    public static final String LINE_SEPARATOR = "\n";

    private Constants() {
    }
}
