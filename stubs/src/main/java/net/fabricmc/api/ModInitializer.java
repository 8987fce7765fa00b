// Stand-in for Fabric Loader (no registry here serves it): the "main" entrypoint of a mod.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
