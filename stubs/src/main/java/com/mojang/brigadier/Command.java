// Stand-in for Brigadier (no registry here serves it): a parsed command, ready to run for its source.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface Command<S> {
    /**
     * Brigadier's run takes a CommandContext; this one takes the source itself.
     */
    int run(S fonte) throws CommandSyntaxException;
}
