// Stand-in for Minecraft (no registry here serves it): who runs a command, with what permission, where its
// messages go and who is told the result.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer servidor;
    private final ServerPlayer jogador;
    private final int permissao;
    private final CommandSource fonte;
    private final CommandResultCallback retorno;

    public CommandSourceStack(MinecraftServer servidor, ServerPlayer jogador, int permissao) {
        this(servidor, jogador, permissao, servidor, (ok, valor) -> {});
    }

    private CommandSourceStack(MinecraftServer servidor, ServerPlayer jogador, int permissao,
            CommandSource fonte, CommandResultCallback retorno) {
        this.servidor = servidor;
        this.jogador = jogador;
        this.permissao = permissao;
        this.fonte = fonte;
        this.retorno = retorno;
    }

    public CommandSourceStack withSource(CommandSource f) {
        return new CommandSourceStack(servidor, jogador, permissao, f, retorno);
    }

    public CommandSourceStack withCallback(CommandResultCallback r) {
        return new CommandSourceStack(servidor, jogador, permissao, fonte, r);
    }

    public CommandSourceStack withMaximumPermission(int p) {
        return new CommandSourceStack(servidor, jogador, Math.max(permissao, p), fonte, retorno);
    }

    public int permissions() { return permissao; }
    public MinecraftServer getServer() { return servidor; }
    /** null quando quem roda e o console. */
    public ServerPlayer getPlayer() { return jogador; }
    public CommandResultCallback getCallback() { return retorno; }

    public void sendSuccess(Supplier<Component> mensagem, boolean avisarAdmins) {
        if (fonte.acceptsSuccess()) fonte.sendSystemMessage(mensagem.get());
    }

    public void sendFailure(Component mensagem) {
        if (fonte.acceptsFailure()) fonte.sendSystemMessage(mensagem);
    }
}
