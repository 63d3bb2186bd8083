// Stand-in for the agent platform's VTSet, which is not to be had.
package de.elririo.agent.repr.common;

import java.util.LinkedHashSet;

/**
 * Set of values.
 */
public class VTSet extends LinkedHashSet<Object> {
}
