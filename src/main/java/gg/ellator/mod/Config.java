/*
 * Loads settings from a JSON file and clamps each number into a fixed range. It rewrites the file
 * when the file is missing, cannot be parsed, or holds a key shorter than 16 characters. gravar
 * writes to a sibling .tmp file and then moves it over the target.
 */
package gg.ellator.mod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Config {
    public int porta = 4567;
    public String chave = "";
    public int msPorTique = 12;
    public int comandosPorTique = 40;

    public static Config carregar(Path arquivo) {
        Config c = new Config();
        boolean gravar = false;
        try {
            if (Files.isRegularFile(arquivo)) {
                Map<String, Object> m = Json.obj(Json.ler(
                        Files.readString(arquivo, StandardCharsets.UTF_8)));
                // Clamped into 1..65535, so 70000 becomes 65535 and 0 becomes 1.
                c.porta = (int) Math.max(1, Math.min(65535, Json.num(m, "porta", 4567)));
                c.chave = Json.txt(m, "chave", "");
                c.msPorTique = (int) Math.max(1, Math.min(40, Json.num(m, "ms_por_tique", 12)));
                c.comandosPorTique = (int) Math.max(1, Math.min(1000,
                        Json.num(m, "comandos_por_tique", 40)));
            } else {
                gravar = true;
            }
        } catch (Exception e) {
            EllatorLog.aviso("config/ellator.json com erro (" + e.getMessage()
                    + "); usando o padrao e refazendo o arquivo");
            // Fields assigned before the failing read keep their file values; the rest stay at
            // their defaults.
            gravar = true;
        }
        // Any key under 16 characters, including the empty default, is replaced by a fresh one and
        // saved.
        if (c.chave == null || c.chave.length() < 16) {
            c.chave = novaChave();
            gravar = true;
        }
        if (gravar) c.gravar(arquivo);
        return c;
    }

    /** 48 caracteres hexadecimais. */
    static String novaChave() {
        SecureRandom r = new SecureRandom();
        byte[] b = new byte[24];
        r.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // Masking with 0xFF keeps negative bytes as two hex digits, so 24 bytes give 48
        // characters.
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    public void gravar(Path arquivo) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("porta", porta);
        m.put("chave", chave);
        m.put("ms_por_tique", msPorTique);
        m.put("comandos_por_tique", comandosPorTique);
        try {
            Files.createDirectories(arquivo.getParent());
            Path tmp = arquivo.resolveSibling(arquivo.getFileName() + ".tmp");
            // The replacements put each key on its own indented line and the closing brace on a
            // new line.
            Files.writeString(tmp, Json.escrever(m)
                    .replace(",\"", ",\n  \"")
                    .replace("{\"", "{\n  \"")
                    .replace("}", "\n}") + "\n", StandardCharsets.UTF_8);
            // The atomic move means readers see either the old file or the new one, never a
            // partial write.
            Files.move(tmp, arquivo,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Failures are only logged, and carregar still returns the in-memory config.
            EllatorLog.aviso("nao consegui gravar " + arquivo + ": " + e.getMessage());
        }
    }
}
