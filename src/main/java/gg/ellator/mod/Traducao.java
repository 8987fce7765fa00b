/*
 * Rewrites command strings written in an older command syntax. ajustar always returns the string
 * with its fixes applied: numeric armour and offhand Inventory slots become equipment entries, TNT
 * Fuse becomes fuse, and single-quoted CustomName values are rewritten. traduzir renames
 * gamerules, turns boat type selectors into tags, renames the daytime query, removes attribute
 * prefixes and sends item nbt to itens. itens parses that nbt with Snbt and rebuilds it as a
 * component list through componentes. traduzir returns null when the text ends up identical to its
 * input.
 */
package gg.ellator.mod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapta comandos antigos ao formato novo:
 * ajustar() corrige slots de inventario, o pavio da TNT e o CustomName,
 * traduzir() reescreve nomes antigos (gamerule, type, atributo) e converte nbt de item em componentes.
 */
public final class Traducao {
    private Traducao() {
    }

    /** gamerules renomeadas (antigo -> novo). */
    private static final Map<String, String> REGRAS = new LinkedHashMap<>();
    /** o nome novo tem sentido contrario: o valor true/false e invertido. */
    private static final Set<String> INVERTIDAS = Set.of(
            "disableElytraMovementCheck", "disablePlayerMovementCheck", "disableRaids");

    static {
        // The entries come in old-name, new-name pairs, which the loop below reads as indexes i
        // and i+1.
        String[] pares = {
                "announceAdvancements", "show_advancement_messages",
                "blockExplosionDropDecay", "block_explosion_drop_decay",
                "commandBlockOutput", "command_block_output",
                "commandModificationBlockLimit", "max_block_modifications",
                "disableElytraMovementCheck", "elytra_movement_check",
                "disablePlayerMovementCheck", "player_movement_check",
                "disableRaids", "raids",
                "doDaylightCycle", "advance_time",
                "doEntityDrops", "entity_drops",
                "doImmediateRespawn", "immediate_respawn",
                "doInsomnia", "spawn_phantoms",
                "doLimitedCrafting", "limited_crafting",
                "doMobLoot", "mob_drops",
                "doMobSpawning", "spawn_mobs",
                "doPatrolSpawning", "spawn_patrols",
                "doTileDrops", "block_drops",
                "doTraderSpawning", "spawn_wandering_traders",
                "doVinesSpread", "spread_vines",
                "doWardenSpawning", "spawn_wardens",
                "doWeatherCycle", "advance_weather",
                "drowningDamage", "drowning_damage",
                "enderPearlsVanishOnDeath", "ender_pearls_vanish_on_death",
                "fallDamage", "fall_damage",
                "fireDamage", "fire_damage",
                "forgiveDeadPlayers", "forgive_dead_players",
                "freezeDamage", "freeze_damage",
                "globalSoundEvents", "global_sound_events",
                "keepInventory", "keep_inventory",
                "lavaSourceConversion", "lava_source_conversion",
                "locatorBar", "locator_bar",
                "logAdminCommands", "log_admin_commands",
                "maxCommandChainLength", "max_command_sequence_length",
                "maxCommandForkCount", "max_command_forks",
                "maxEntityCramming", "max_entity_cramming",
                "mobExplosionDropDecay", "mob_explosion_drop_decay",
                "mobGriefing", "mob_griefing",
                "naturalRegeneration", "natural_health_regeneration",
                "playersNetherPortalCreativeDelay", "players_nether_portal_creative_delay",
                "playersNetherPortalDefaultDelay", "players_nether_portal_default_delay",
                "playersSleepingPercentage", "players_sleeping_percentage",
                "projectilesCanBreakBlocks", "projectiles_can_break_blocks",
                "randomTickSpeed", "random_tick_speed",
                "reducedDebugInfo", "reduced_debug_info",
                "sendCommandFeedback", "send_command_feedback",
                "showDeathMessages", "show_death_messages",
                "snowAccumulationHeight", "max_snow_accumulation_height",
                "spawnRadius", "respawn_radius",
                "spectatorsGenerateChunks", "spectators_generate_chunks",
                "tntExplosionDropDecay", "tnt_explosion_drop_decay",
                "universalAnger", "universal_anger",
                "waterSourceConversion", "water_source_conversion"
        };
        // Lookups in REGRAS are exact and case-sensitive, so "keepinventory" written in lower case
        // is not renamed.
        for (int i = 0; i < pares.length; i += 2) REGRAS.put(pares[i], pares[i + 1]);
    }

    /**
     * Group 1 holds the rule name and group 3 the optional value (true, false or an integer). Any
     * other value, as in "gamerule keepInventory abc", is not captured and stays after the renamed
     * rule.
     */
    private static final Pattern GAMERULE = Pattern.compile("\\bgamerule\\s+([A-Za-z]+)(\\s+(true|false|-?\\d+))?");
    /**
     * Group 1 is the optional namespace and group 3 the attribute name. Dropping group 2 turns
     * "minecraft:generic.max_health" into "minecraft:max_health".
     */
    private static final Pattern ATRIBUTO = Pattern.compile("\\b(minecraft:)?(generic|player|zombie|horse)\\.([a-z_]+)");
    /**
     * Matches give, item replace ... with, or clear, either at the start or after "run", followed
     * by an item id and then '{'. The match ends on that brace, which itens uses as the place to
     * start parsing.
     */
    private static final Pattern ITEM_COM_NBT = Pattern.compile(
            "(^|\\brun\\s+)(give\\s+\\S+\\s+|item\\s+replace\\s+.+?\\s+with\\s+|clear\\s+\\S+\\s+)((minecraft:)?[a-z0-9_.\\-/]+)\\{");
    /**
     * The lazy [^}]*? cannot cross a '}', so only a Fuse that comes before the first closing brace
     * of the summon nbt is found.
     */
    private static final Pattern FUSE = Pattern.compile("(summon\\s+(minecraft:)?tnt\\b[^{]*\\{[^}]*?)\\bFuse:");
    /**
     * Group 2 is the body between the single quotes; escaped characters such as \' are allowed
     * inside it.
     */
    private static final Pattern NOME_JSON = Pattern.compile("\\b(CustomName):'((?:\\\\.|[^'\\\\])*)'");
    /**
     * Only matches a one-entry Inventory list whose single compound has Slot as its only key.
     */
    private static final Pattern SLOT_ARMADURA = Pattern.compile("Inventory:\\[\\{Slot:(-?\\d+)b\\}\\]");

    /** Slot numerico de armadura/mao secundaria -> nome do equipamento. */
    private static final Map<String, String> SLOT_NOVO = Map.of(
            "100", "feet", "101", "legs", "102", "chest", "103", "head", "-106", "offhand");

    // ===== correcoes de mecanica =====

    public static String ajustar(String cmd) {
        String t = cmd;
        // Inventory:[{Slot:Nb}] -> equipment:{slot:{}}
        if (t.contains("Inventory:[{Slot:")) {
            Matcher m = SLOT_ARMADURA.matcher(t);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String novo = SLOT_NOVO.get(m.group(1));
                // "Inventory:[{Slot:103b}]" becomes "equipment:{head:{}}". A slot that is not in
                // SLOT_NOVO, such as 5, is written back unchanged. quoteReplacement keeps any $ or
                // \ literal.
                m.appendReplacement(sb, Matcher.quoteReplacement(
                        novo == null ? m.group(0) : "equipment:{" + novo + ":{}}"));
            }
            m.appendTail(sb);
            t = sb.toString();
        }
        // TNT: "Fuse" -> "fuse" dentro do nbt do summon
        if (t.contains("Fuse:")) {
            // Each pass renames the first remaining Fuse: of a TNT summon. The replacement is
            // lower case and the pattern doesn't match it, so every pass makes progress. The guard
            // caps the loop at 400 passes.
            int guard = 0;
            while (guard++ < 400) {
                Matcher m = FUSE.matcher(t);
                if (!m.find()) break;
                t = t.substring(0, m.start()) + m.group(1) + "fuse:" + t.substring(m.end());
            }
        }
        // CustomName:'json' -> CustomName:json (texto solto vira "texto")
        if (t.contains("CustomName:'")) {
            Matcher m = NOME_JSON.matcher(t);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // CustomName:'Bob' becomes CustomName:"Bob" (a double quote in it is escaped).
                // CustomName:'{"text":"Bob"}' keeps the json but drops the single quotes.
                String j = m.group(2).replace("\\'", "'");
                String trimmed = j.trim();
                // Text starting with {, [ or " is treated as JSON and only trimmed; in both cases
                // the spaces around the text are dropped.
                String novo = (trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.startsWith("\""))
                        ? trimmed : "\"" + trimmed.replace("\"", "\\\"") + "\"";
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + ":" + novo));
            }
            m.appendTail(sb);
            t = sb.toString();
        }
        return t;
    }

    /** Reescreve nomes antigos e nbt de item; devolve null se nada mudou. */
    public static String traduzir(String cmd) {
        String t = cmd;
        Matcher m = GAMERULE.matcher(t);
        StringBuilder sb = new StringBuilder();
        boolean mudou = false;
        while (m.find()) {
            String novo = REGRAS.get(m.group(1));
            // An unknown rule is skipped without appendReplacement, so its original text is
            // carried over by the next append or by appendTail.
            if (novo == null) continue;
            String valor = m.group(3);
            // regra de sentido contrario: troca true/false
            if (valor != null && INVERTIDAS.contains(m.group(1)) && (valor.equals("true") || valor.equals("false"))) {
                valor = valor.equals("true") ? "false" : "true";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement("gamerule " + novo + (valor != null ? " " + valor : "")));
            mudou = true;
        }
        // Without a rename, t stays as the original cmd and the builder is discarded.
        if (mudou) {
            m.appendTail(sb);
            t = sb.toString();
        }
        // type de barco vira tag
        t = t.replaceAll("type=(!?)minecraft:boat\\b", "type=$1#minecraft:boat")
                .replaceAll("type=(!?)minecraft:chest_boat\\b", "type=$1#minecraft:chest_boat");
        // "time query daytime" -> "time query day"
        t = t.replaceAll("\\btime\\s+query\\s+daytime\\b", "time query day");
        // atributos sem prefixo: generic.x -> x, minecraft:zombie.x -> minecraft:x
        if (t.contains("attribute")) {
            // Only commands that contain "attribute" are touched, so "generic." text in other
            // commands is left alone.
            t = ATRIBUTO.matcher(t).replaceAll("$1$3");
        }
        // nbt de item em comando -> componentes
        t = itens(t);
        // Comparing with the input makes null mean that no step changed the text.
        return t.equals(cmd) ? null : t;
    }

    // ===== nbt -> componentes =====

    private static String itens(String t) {
        // Each pass converts the first item nbt it finds. The '{' is replaced by '[' or removed,
        // so the next search finds the following item. At most 20 items are converted per command.
        for (int volta = 0; volta < 20; volta++) {
            Matcher m = ITEM_COM_NBT.matcher(t);
            if (!m.find()) return t;
            // The match ends just after the '{', so the brace sits at end minus one.
            int abre = m.end() - 1; // posicao do {
            Snbt.Leitor l = new Snbt.Leitor(t, abre);
            Object nbt;
            try {
                nbt = l.valor();
            } catch (RuntimeException e) {
                // If parsing fails, the rest of the command is returned without further
                // conversion, including any items that follow.
                return t; // nbt exotico: deixa como esta
            }
            if (!(nbt instanceof Map<?, ?> mapa)) return t;
            String comp = componentes(mapa);
            // Splices together the text before '{', the bracketed components (nothing if none were
            // recognised, which also drops unknown tags), and the text after the nbt. "give @p
            // diamond_sword{Unbreakable:1b,Damage:5}" becomes "give @p
            // diamond_sword[unbreakable={},damage=5]".
            t = t.substring(0, abre)
                    + (comp.isEmpty() ? "" : "[" + comp + "]")
                    + t.substring(l.pos());
        }
        return t;
    }

    static String componentes(Map<?, ?> nbt) {
        // The order of the output is fixed by the checks below, not by the key order in the nbt,
        // and keys not checked here are dropped.
        List<String> out = new ArrayList<>();
        // encantamentos (normal e do livro)
        Object ench = nbt.get("Enchantments");
        if (ench instanceof List<?> l) out.add("enchantments=" + encantos(l));
        Object guardados = nbt.get("StoredEnchantments");
        if (guardados instanceof List<?> l) out.add("stored_enchantments=" + encantos(l));
        Object inq = nbt.get("Unbreakable");
        // Unbreakable:0b, or false (which parses to 0), adds nothing.
        if (inq instanceof Number n && n.intValue() != 0) out.add("unbreakable={}");
        Object dano = nbt.get("Damage");
        if (dano instanceof Number n) out.add("damage=" + n.intValue());
        Object modelo = nbt.get("CustomModelData");
        // The value is cut to an int and wrapped as one float, so CustomModelData:7 becomes
        // custom_model_data={floats:[7f]}.
        if (modelo instanceof Number n) out.add("custom_model_data={floats:[" + n.intValue() + "f]}");
        Object disp = nbt.get("display");
        if (disp instanceof Map<?, ?> d) {
            Object nome = d.get("Name");
            if (nome instanceof String s && !s.isBlank()) out.add("custom_name=" + textoParaSnbt(s));
            Object lore = d.get("Lore");
            if (lore instanceof List<?> ll && !ll.isEmpty()) {
                List<String> linhas = new ArrayList<>();
                // Lore entries that are not strings are skipped; if all of them are skipped, the
                // result is "lore=[]".
                for (Object x : ll) if (x instanceof String s) linhas.add(textoParaSnbt(s));
                out.add("lore=[" + String.join(",", linhas) + "]");
            }
        }
        return String.join(",", out);
    }

    private static final Map<String, String> ENCANTO_NOVO = Map.of(
            "minecraft:sweeping", "minecraft:sweeping_edge"); // nome antigo -> novo

    /**
     * Entries without an id are skipped, and a missing lvl counts as 1. {id:sweeping,lvl:2s}
     * becomes "minecraft:sweeping_edge":2 in the resulting map.
     */
    private static String encantos(List<?> l) {
        List<String> partes = new ArrayList<>();
        for (Object o : l) {
            if (!(o instanceof Map<?, ?> e)) continue;
            Object id = e.get("id");
            Object nivel = e.get("lvl");
            if (id == null) continue;
            String s = String.valueOf(id);
            // A bare id gets the minecraft namespace before the rename lookup, so both "sweeping"
            // and "minecraft:sweeping" are renamed.
            if (!s.contains(":")) s = "minecraft:" + s;
            s = ENCANTO_NOVO.getOrDefault(s, s);
            int n = nivel instanceof Number num ? num.intValue() : 1;
            partes.add("\"" + s + "\":" + n);
        }
        return "{" + String.join(",", partes) + "}";
    }

    /** Nomes/lore antigos (texto simples ou json) -> texto de componente (SNBT). */
    private static String textoParaSnbt(String json) {
        String j = json.trim();
        if (j.startsWith("{") || j.startsWith("[")) return j; // ja e componente de texto
        if (j.startsWith("\"")) return j; // texto json simples
        // texto simples: escapa e poe entre aspas
        return "\"" + j.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
