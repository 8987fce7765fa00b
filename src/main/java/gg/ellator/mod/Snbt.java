/*
 * Parses part of the SNBT syntax into plain Java values. Compounds become insertion-ordered maps,
 * lists and typed arrays become lists, and quoted text becomes a String. Whole numbers become
 * Long, decimals become Double, true and false become 1 and 0, and any other bare word stays a
 * String. Leitor is a cursor over one string: valor reads one value from the cursor and leaves it
 * just past that value, so a caller can splice the text around the value using pos. Malformed
 * input throws IllegalArgumentException, and the message carries the offset.
 */
package gg.ellator.mod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Parser SNBT minimo (string/numero/lista/compound), so para traduzir nbt de comando. */
final class Snbt {
    private Snbt() {}

    /**
     * Holds the source text and a moving index; each reader advances i past the characters it
     * consumed.
     */
    static final class Leitor {
        private final String s;
        private int i;

        Leitor(String s, int i) {
            this.s = s;
            this.i = i;
        }

        /**
         * After valor returns, this is the index just past the value that was parsed.
         */
        int pos() {
            return i;
        }

        private void espacos() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private RuntimeException erro(String o) {
            return new IllegalArgumentException("SNBT: " + o + " em " + i);
        }

        Object valor() {
            espacos();
            if (i >= s.length()) throw erro("fim");
            char c = s.charAt(i);
            if (c == '{') return compound();
            if (c == '[') return lista();
            if (c == '"' || c == '\'') return texto(c);
            return solto();
        }

        private Map<String, Object> compound() {
            Map<String, Object> m = new LinkedHashMap<>();
            i++; // {
            espacos();
            // An empty "{}" returns at once. Otherwise each pass reads a key, a colon and a value,
            // then expects ',' or '}'. A trailing comma such as {a:1,} fails because the key
            // reader finds '}' and throws "valor vazio".
            if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
            while (true) {
                espacos();
                if (i >= s.length()) throw erro("compound aberto");
                String k;
                char c0 = s.charAt(i);
                if (c0 == '"' || c0 == '\'') k = texto(c0);
                else k = String.valueOf(soltoBruto());
                espacos();
                if (i >= s.length() || s.charAt(i) != ':') throw erro("esperava ':'");
                i++;
                // A repeated key keeps its last value, because put overwrites the earlier one.
                m.put(k, valor());
                espacos();
                if (i >= s.length()) throw erro("compound aberto");
                char f = s.charAt(i++);
                if (f == '}') return m;
                if (f != ',') throw erro("esperava ','");
            }
        }

        private List<Object> lista() {
            List<Object> l = new ArrayList<>();
            i++; // [
            espacos();
            // prefixo de array tipado: [I;  [B;  [L;
            if (i + 1 < s.length() && (s.charAt(i) == 'I' || s.charAt(i) == 'B' || s.charAt(i) == 'L')
                    && s.charAt(i + 1) == ';') {
                i += 2;
            }
            espacos();
            if (i < s.length() && s.charAt(i) == ']') { i++; return l; }
            while (true) {
                l.add(valor());
                espacos();
                if (i >= s.length()) throw erro("lista aberta");
                char f = s.charAt(i++);
                if (f == ']') return l;
                if (f != ',') throw erro("esperava ','");
            }
        }

        private String texto(char aspas) {
            StringBuilder sb = new StringBuilder();
            i++;
            while (i < s.length()) {
                char c = s.charAt(i++);
                // A backslash copies the next character as it is, so \" inside double quotes gives
                // " and \\ gives a single backslash.
                if (c == '\\' && i < s.length()) {
                    sb.append(s.charAt(i++));
                } else if (c == aspas) {
                    return sb.toString();
                } else {
                    sb.append(c);
                }
            }
            throw erro("texto aberto");
        }

        private String soltoBruto() {
            int ini = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'
                    || s.charAt(i) == '-' || s.charAt(i) == '.' || s.charAt(i) == '+')) i++;
            // This is reached when the cursor is on a character a bare value can't contain, such
            // as '}' or ','.
            if (ini == i) throw erro("valor vazio");
            return s.substring(ini, i);
        }

        private Object solto() {
            int ini = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'
                    || s.charAt(i) == '-' || s.charAt(i) == '.' || s.charAt(i) == '+'
                    || s.charAt(i) == ':')) i++;
            if (ini == i) throw erro("valor vazio");
            String t = s.substring(ini, i);
            // Booleans become the numbers 1 and 0, as NBT byte flags. One trailing type letter is
            // removed before the number test: "5b" gives Long 5, "1.5f" gives Double 1.5, and
            // "12d" gives Long 12. "sharpness" ends in 's', but "sharpnes" is not numeric, so the
            // full original text is returned.
            if (t.equals("true")) return 1;
            if (t.equals("false")) return 0;
            // sufixo numerico SNBT: 5b 5s 5l 5f 5d (letra colada no numero)
            String sem = t;
            char ult = Character.toLowerCase(t.charAt(t.length() - 1));
            if ("bslfd".indexOf(ult) >= 0 && t.length() > 1) sem = t.substring(0, t.length() - 1);
            try {
                // A whole number too large for long throws NumberFormatException, and the text is
                // then returned unchanged.
                if (sem.matches("-?\\d+")) return Long.parseLong(sem);
                if (sem.matches("-?\\d*\\.\\d+([eE]-?\\d+)?|-?\\d+\\.\\d*")) return Double.parseDouble(sem);
            } catch (NumberFormatException e) {
                // fica como texto
            }
            return t;
        }
    }
}
