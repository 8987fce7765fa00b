// Stand-in for Brigadier (no registry here serves it): a command that does not parse or fails while running.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier builds it from an exception type and a Message, not plain text.
     */
    public CommandSyntaxException(String mensagem) {
        super(mensagem);
    }
}
