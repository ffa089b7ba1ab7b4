package com.tallano.location.toolkit.telephony;

/**
 * An abstraction for an GsmNetwork
 *
 */
public final class GsmNetwork {
	/**
	 * mncs is null unless the array constructor was used.
	 */
	private int mcc = 0;
	private int mnc = 0;
	private int[] mncs;
	private int lac = 0;
	private int cellId = 0;
	private int signalStrength = 0;

	/**
	 * Construct an GsmNetwork
	 */
	public GsmNetwork(int mcc, int mnc, int lac, int cellId, int signalStrength) {
		this.mcc = mcc;
		this.mnc = mnc;
		this.lac = lac;
		this.cellId = cellId;
		this.signalStrength = signalStrength;
	}

	/**
	 * Stores the first MNC as the primary one; an empty array throws
	 * ArrayIndexOutOfBoundsException and a null array throws NullPointerException.
	 */
	public GsmNetwork(int mcc, int[] mncs, int lac, int cellId, int signalStrength) {
		this(mcc,mncs[0], lac, cellId, signalStrength);
		this.mncs = mncs;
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
	 * Get the Cell ID
	 * 
	 * @return the Cell ID
	 */
	public int getCellID() {
		return cellId;
	}

	/**
	 * Get the MCC
	 * 
	 * @return the MCC
	 */
	public int getMCC() {
		return mcc;
	}

	/**
	 * Get the MNC
	 * 
	 * @return the MNC
	 */
	public int getMNC() {
		return mnc;
	}

	/**
	 * Get the LAC
	 * 
	 * @return the LAC
	 */
	public int getLAC() {
		return lac;
	}

	/**
	 * Get the MNCs（有可能多个）
	 *
	 * @return the MNCs
	 */
	public int[] getMNCs() {
		// Returns the array itself, so callers can modify it; null when built with a single MNC.
		return mncs;
	}
}
