/*
 * Part of the stand-in for the app's backend: the pictures (logos, category and highlight images,
 * product photos, user photos on dashboard.example, images.example and painel.app.example). Each
 * is a small PNG drawn here: one solid shape whose kind and colour come from the picture's path.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class Imagem {
    private static final int LADO = 96;

    private Imagem() {
    }

    static byte[] png(String caminho) {
        int h = caminho.hashCode();
        int[] cor = hsv(((h >>> 4) % 360 + 360) % 360, 0.65, 0.85);
        int forma = (h & 0x7fffffff) % 3;
        ByteArrayOutputStream linhas = new ByteArrayOutputStream();
        for (int y = 0; y < LADO; y++) {
            linhas.write(0);
            for (int x = 0; x < LADO; x++) {
                boolean dentro;
                double dx = x + 0.5 - LADO / 2.0;
                double dy = y + 0.5 - LADO / 2.0;
                if (forma == 0) {
                    dentro = dx * dx + dy * dy <= 38 * 38;
                } else if (forma == 1) {
                    dentro = Math.abs(dx) <= 34 && Math.abs(dy) <= 34;
                } else {
                    dentro = Math.abs(dx) + Math.abs(dy) <= 42;
                }
                linhas.write(dentro ? cor[0] : 245);
                linhas.write(dentro ? cor[1] : 245);
                linhas.write(dentro ? cor[2] : 245);
            }
        }
        try {
            ByteArrayOutputStream comprimido = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(comprimido, new Deflater(9));
            z.write(linhas.toByteArray());
            z.close();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream dados = new DataOutputStream(ihdr);
            dados.writeInt(LADO);
            dados.writeInt(LADO);
            dados.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter, no interlace
            pedaco(png, "IHDR", ihdr.toByteArray());
            pedaco(png, "IDAT", comprimido.toByteArray());
            pedaco(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pedaco(ByteArrayOutputStream png, String tipo, byte[] conteudo) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] t = tipo.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(conteudo.length);
        out.write(t);
        out.write(conteudo);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(conteudo);
        out.writeInt((int) crc.getValue());
    }

    private static int[] hsv(int matiz, double s, double v) {
        double c = v * s;
        double x = c * (1 - Math.abs((matiz / 60.0) % 2 - 1));
        double m = v - c;
        double[][] tabela = {{c, x, 0}, {x, c, 0}, {0, c, x}, {0, x, c}, {x, 0, c}, {c, 0, x}};
        double[] rgb = tabela[matiz / 60];
        return new int[] {(int) ((rgb[0] + m) * 255), (int) ((rgb[1] + m) * 255), (int) ((rgb[2] + m) * 255)};
    }
}
