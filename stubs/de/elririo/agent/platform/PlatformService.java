// Stand-in for the agent platform's PlatformService, which is not to be had.
package de.elririo.agent.platform;

import java.util.Properties;

/**
 * A service of the platform; transports publish their addresses in its properties.
 */
public interface PlatformService {
    Properties getProperties();
}
