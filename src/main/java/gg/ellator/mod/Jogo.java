package gg.ellator.mod;

import java.util.List;
import java.util.Map;

/**
 * O contrato entre a ponte de rede e o jogo.
 *
 * Nenhum metodo devolve objetos do jogo: so Map, List e valores escalares.
 */
public interface Jogo {

    boolean temMundo();
    String versaoMinecraft();
    String jogadorPrincipal();
    int jogadoresOnline();

    /** Resultado de um comando no formato que o protocolo fala. */
    Resultado executar(String comando, boolean exigirJogador);

    Map<String, Object> estado();

    Map<String, Object> acao(Map<String, Object> params);

    List<Map<String, Object>> acoes();

    int pararTudo();

    Map<String, Object> registros();

    record Resultado(String tipo, int sucessos, int valor, String saida) {
        /**
         * Converts the result to the plain-text reply: "ok" reports the success count, and every
         * unknown type becomes "ERRO" followed by the output on a single line.
         */
        public String compativel() {
            return switch (tipo) {
                case "ok" -> "OK " + sucessos;
                case "sem_mundo" -> "SEM_MUNDO";
                case "sem_jogador" -> "SEM_JOGADOR";
                case "tempo" -> "TEMPO";
                // Line breaks are turned into spaces so the error fits on one protocol line; a
                // null output leaves just "ERRO".
                default -> "ERRO " + (saida == null ? "" : saida.replace('\n', ' ')).trim();
            };
        }
    }
}
