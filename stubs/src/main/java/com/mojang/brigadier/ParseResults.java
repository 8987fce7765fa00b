// Stand-in for Brigadier (no registry here serves it): a parsed command, or the error that stopped it.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier keeps a map of exceptions per node; this keeps only one.
 */
public record ParseResults<S>(S fonte, Command<S> comando, CommandSyntaxException erro) {
}
