/*
 * Keeps temporary protected boxes of blocks, each tied to one level, a tick deadline and an
 * optional tag. proteger finds the centre from a tagged entity or from coordinates, stores the box
 * and returns its bounds. protegido answers per block, tique drops expired boxes and desproteger
 * removes boxes by id or tag. A copy-on-write list lets block checks iterate while boxes are added
 * or removed.
 */
package gg.ellator.mod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Caixas de blocos protegidos por um tempo limitado, em volta de uma entidade
 * marcada ou de um ponto x,y,z. No fim do prazo a caixa some.
 */
public final class Protecao {

    /**
     * Bounds are inclusive and ordered, with each x1 <= x2, y1 <= y2 and z1 <= z2; ateTique is the
     * last tick on which the box stays protected.
     */
    private record Caixa(long id, String marcador, ServerLevel nivel,
                         int x1, int y1, int z1, int x2, int y2, int z2, long ateTique) {
        boolean dentro(Level l, BlockPos p) {
            // Levels are compared by reference.
            return l == nivel
                    && p.getX() >= x1 && p.getX() <= x2
                    && p.getY() >= y1 && p.getY() <= y2
                    && p.getZ() >= z1 && p.getZ() <= z2;
        }
    }

    private final CopyOnWriteArrayList<Caixa> caixas = new CopyOnWriteArrayList<>();

    Map<String, Object> proteger(MinecraftServer s, long id, Map<String, Object> p) {
        // O centro vem de um marcador (entidade com tag) ou de x,y,z brutos.
        String tag = Json.txt(p, "marcador", "");
        ServerLevel nivel = null;
        double cx = 0, cy = 0, cz = 0;
        if (!tag.isEmpty()) {
            // Takes the first entity carrying the tag, in level and entity iteration order; any
            // later match is ignored.
            procura:
            for (ServerLevel l : s.getAllLevels())
                for (Entity e : l.getAllEntities())
                    if (e.entityTags().contains(tag)) { nivel = l; cx = e.getX(); cy = e.getY(); cz = e.getZ(); break procura; }
            if (nivel == null) throw new IllegalArgumentException("marcador '" + tag + "' nao encontrado");
        } else {
            String d = Json.txt(p, "dimensao", "minecraft:overworld");
            // If several levels match, the last one wins; the dimension defaults to the overworld.
            for (ServerLevel l : s.getAllLevels()) if (JogoMinecraft.dim(l).equals(d)) nivel = l;
            if (nivel == null) throw new IllegalArgumentException("dimensao desconhecida: " + d);
            cx = Json.num(p, "x", 0); cy = Json.num(p, "y", 0); cz = Json.num(p, "z", 0);
        }
        // caixa = [x1,y1,z1,x2,y2,z2] relativa ao centro; padrão 5x5x5 em volta.
        List<String> c = Json.lista(p, "caixa");
        // The default offsets give a box 5 wide, 5 tall from the centre block upward and 5 deep.
        // For example, centre (10.7, 64, -3.2) floors to (10, 64, -4), giving x 8..12, y 64..68
        // and z -6..-2.
        int[] k = { -2, 0, -2, 2, 4, 2 };
        // Any list whose size isn't 6 is ignored; a non-numeric entry throws
        // NumberFormatException.
        if (c.size() == 6) for (int i = 0; i < 6; i++) k[i] = (int) Math.round(Double.parseDouble(c.get(i)));
        int bx = (int) Math.floor(cx), by = (int) Math.floor(cy), bz = (int) Math.floor(cz);
        // The duration is clamped to 1..3600 s at 20 ticks per second, so the default of 60 s
        // gives 1200 ticks.
        long seg = Math.max(1, Math.min(3600, Json.num(p, "segundos", 60)));
        Caixa caixa = new Caixa(id, tag, nivel,
                bx + Math.min(k[0], k[3]), by + Math.min(k[1], k[4]), bz + Math.min(k[2], k[5]),
                bx + Math.max(k[0], k[3]), by + Math.max(k[1], k[4]), bz + Math.max(k[2], k[5]),
                s.getTickCount() + seg * 20);
        caixas.add(caixa);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id);
        r.put("de", List.of(caixa.x1(), caixa.y1(), caixa.z1()));
        r.put("ate", List.of(caixa.x2(), caixa.y2(), caixa.z2()));
        r.put("segundos", seg);
        return r;
    }

    /** Solta pelo id ou pelo marcador. Devolve quantas removeu. */
    int desproteger(Map<String, Object> p) {
        String tag = Json.txt(p, "marcador", "");
        long id = Json.num(p, "id", -1);
        int n = 0;
        List<Caixa> fora = new ArrayList<>();
        for (Caixa c : caixas)
            if ((!tag.isEmpty() && tag.equals(c.marcador())) || c.id() == id) { fora.add(c); n++; }
        caixas.removeAll(fora);
        return n;
    }

    /** Este bloco está numa caixa protegida? */
    boolean protegido(Level l, BlockPos p) {
        for (Caixa c : caixas) if (c.dentro(l, p)) return true;
        return false;
    }

    void tique(MinecraftServer s) {
        if (caixas.isEmpty()) return;
        long t = s.getTickCount();
        // A box goes on the first tick strictly after its deadline.
        caixas.removeIf(c -> t > c.ateTique());
    }

    void limpar() { caixas.clear(); }

    int quantas() { return caixas.size(); }
}
