// Stand-in for Fabric API (no registry here serves it): the stand-in sends no packets.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
