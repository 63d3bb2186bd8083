// Stand-in for the agent platform's KVT, which is not to be had.
package de.elririo.agent.repr.common;

import java.util.LinkedHashMap;

/**
 * Key-value tuple: parameter names to values, in the order they were put.
 */
public class KVT extends LinkedHashMap<String, Object> {
}
