package com.tallano.location.toolkit.telephony;

/**
 * An abstraction for an CdmaNetwork
 */
public final class CdmaNetwork {
	/**
	 * Plain immutable value holder; every field is set once in the constructor and the class is
	 * final, so a snapshot never changes after being handed out.
	 */
	private int sid = 0;
	private int nid = 0;
	private int cellId = 0;
	private int signalStrength = 0;

	/**
	 * Construct a CdmaNetwork
	 */
	public CdmaNetwork(int sid, int nid, int cellId, int signalStrength) {
		this.sid = sid;
		this.nid = nid;
		this.cellId = cellId;
		this.signalStrength = signalStrength;
	}

	/**
	 * Get the signal strength
	 * 
	 * @return the signal strength
	 */
	public int getSignalStrength() {
		return signalStrength;
	}

	/**
	 * Get the SID
	 * 
	 * @return the SID
	 */
	public int getSID() {
		return sid;
	}

	/**
	 * Get the NID
	 * 
	 * @return the NID
	 */
	public int getNID() {
		return nid;
	}

	/**
	 * Get the cell ID
	 * 
	 * @return the cell ID
	 */
	public int getCellID() {
		return cellId;
	}
}
