// Stand-in for Brigadier (no registry here serves it): the first word picks the command, which reads the
// rest of the line itself.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    /** Le os argumentos de um comando; o que nao cabe e erro de leitura. */
    public interface Leitor<S> {
        Command<S> ler(String resto, S fonte) throws CommandSyntaxException;
    }

    private final Map<String, Leitor<S>> comandos = new HashMap<>();

    /**
     * Registering a name again replaces the earlier reader here, whereas Brigadier merges
     * same-named literals.
     */
    public void register(String nome, Leitor<S> leitor) {
        comandos.put(nome, leitor);
    }

    public ParseResults<S> parse(String linha, S fonte) {
        String t = linha.strip();
        int i = t.indexOf(' ');
        Leitor<S> l = comandos.get(i < 0 ? t : t.substring(0, i));
        try {
            // Brigadier's parse does not throw for an unknown first word; execute does. Here parse
            // records the error.
            if (l == null) throw new CommandSyntaxException("Unknown or incomplete command: " + t);
            return new ParseResults<>(fonte, l.ler(i < 0 ? "" : t.substring(i + 1).strip(), fonte), null);
        } catch (CommandSyntaxException e) {
            return new ParseResults<>(fonte, null, e);
        }
    }
}
