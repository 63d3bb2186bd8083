// Stand-in for the agent platform's PlatformServiceFinder, which is not to be had.
package de.elririo.agent.platform;

import java.util.ArrayList;

/**
 * Keeps the platform's services; the host adds its services to the live list.
 */
public class PlatformServiceFinder {
    private static final ArrayList<PlatformService> services = new ArrayList<PlatformService>();

    public static ArrayList<PlatformService> getAllPlatformServices() {
        return services;
    }
}
