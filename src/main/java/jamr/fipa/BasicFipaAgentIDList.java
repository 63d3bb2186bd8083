/*
 * Keeps an ordered list of agent identifiers addressed by 1-based positions, growing on demand
 * when a position past the end is set.
 */
package jamr.fipa;

import java.util.Vector;

public class BasicFipaAgentIDList implements FipaAgentIDList {

  Vector aids = new Vector();

  public void addAID(FipaAgentID aid) throws FipaMTSException {
     // Writing at size + 1 makes setAIDAt grow the list by exactly one, so this appends.
     setAIDAt(getAIDNo() + 1, aid);
  }

  public void setAIDAt(int idx, FipaAgentID aid) throws FipaMTSException {
     // Any positions skipped over are filled with null entries that getAIDAt will return.
     if (aids.size() < idx) aids.setSize(idx);
     aids.setElementAt(aid, idx - 1);
  }

  public FipaAgentID getAIDAt(int idx) throws FipaMTSException {
     if (idx <= 0 || idx > aids.size()) 
       throw new FipaMTSException("Invalid aid list index " + idx);
     return (FipaAgentID) aids.elementAt(idx - 1);
  }

  public int getAIDNo() throws FipaMTSException {
     return aids.size();
  }

}
