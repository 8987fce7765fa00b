package gg.ellator.mod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON do protocolo, em cima do Gson: so Map, List, String, Long, Double e Boolean. */
public final class Json {
    /** Compacto, com os nulos, sem escapar HTML: Config.gravar conta com a forma compacta. */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Json() {
    }

    /**
     * Objetos viram Map, listas viram List, numeros inteiros viram Long e os outros Double. Texto
     * que nao e JSON da IllegalArgumentException, que a ponte responde com 400.
     */
    public static Object ler(String texto) {
        try {
            // Only JsonParseException is turned into IllegalArgumentException. Gson reports
            // malformed text as a subclass of it.
            return valor(JsonParser.parseString(texto));
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("json invalido: " + e.getMessage());
        }
    }

    private static Object valor(JsonElement e) {
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            // LinkedHashMap keeps the keys in the order the text gives them.
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) m.put(x.getKey(), valor(x.getValue()));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) l.add(valor(x));
            return l;
        }
        if (e.isJsonNull()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        // Whole-valued numbers become Long even when written with a fraction: 3.0 gives 3L. 1.5
        // gives 1.5. 1e30 does not fit a long, so it becomes a Double.
        BigDecimal n = p.getAsBigDecimal();
        try {
            return n.longValueExact();
        } catch (ArithmeticException naoInteiro) {
            return n.doubleValue();
        }
    }

    /** O valor como objeto; qualquer outra coisa da IllegalArgumentException. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Object o) {
        if (o instanceof Map<?, ?> m) return (Map<String, Object>) m;
        throw new IllegalArgumentException("esperava um objeto json");
    }

    public static long num(Map<String, Object> m, String chave, long padrao) {
        // A Double is truncated (2.7 gives 2). A numeric string such as "5" is not a Number, so it
        // gives padrao.
        return m.get(chave) instanceof Number n ? n.longValue() : padrao;
    }

    /** Numeros e booleanos tambem servem, como texto; objetos e listas nao. */
    public static String txt(Map<String, Object> m, String chave, String padrao) {
        Object v = m.get(chave);
        // An explicit null counts as missing. Doubles print in Java form, so 1e20 gives "1.0E20"
        // and true gives "true".
        return v == null || v instanceof Map || v instanceof List ? padrao : String.valueOf(v);
    }

    public static boolean bool(Map<String, Object> m, String chave, boolean padrao) {
        return m.get(chave) instanceof Boolean b ? b : padrao;
    }

    /** Sempre uma lista nova, que o chamador pode mudar; cada elemento como texto. */
    public static List<String> lista(Map<String, Object> m, String chave) {
        List<String> l = new ArrayList<>();
        // A value that is not a list gives an empty list. Null elements are dropped, and 2 becomes
        // "2".
        if (m.get(chave) instanceof List<?> v) for (Object x : v) if (x != null) l.add(String.valueOf(x));
        return l;
    }

    public static String escrever(Object o) {
        return GSON.toJson(o);
    }
}
