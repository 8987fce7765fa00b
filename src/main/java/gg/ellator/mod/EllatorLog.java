/*
 * Sends the mod's console messages through one SLF4J logger named "Ellator" and puts "[Ellator] "
 * before each text; erro also passes the throwable to the logger.
 */
package gg.ellator.mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Mensagens do mod no console. */
public final class EllatorLog {
    private static final Logger LOG = LoggerFactory.getLogger("Ellator");

    private EllatorLog() {
    }

    public static void info(String t) {
        LOG.info("[Ellator] " + t);
    }

    public static void aviso(String t) {
        LOG.warn("[Ellator] " + t);
    }

    public static void erro(String t, Throwable e) {
        LOG.error("[Ellator] " + t, e);
    }
}
