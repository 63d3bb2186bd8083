// Stand-in for the agent platform's VTSequence, which is not to be had.
package de.elririo.agent.repr.common;

import java.util.ArrayList;

/**
 * Ordered sequence of values.
 */
public class VTSequence extends ArrayList<Object> {
}
