package com.quariro.th01;

/**
 * A die of a wafer map: its coordinates, its bin code and its test status.
 */
public class THDie {

	private final int xCoord;

	private final int yCoord;

	private final int bincode;

	private final DieStatus status;

	public THDie(int xCoord, int yCoord, int bincode, DieStatus status) {
		this.xCoord = xCoord;
		this.yCoord = yCoord;
		this.bincode = bincode;
		this.status = status;
	}

	public int getXCoord() {
		return xCoord;
	}

	public int getYCoord() {
		return yCoord;
	}

	public int getBincode() {
		return bincode;
	}

	public DieStatus getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return String.format("THDie(%d,%d bin %d %s)", xCoord, yCoord, bincode, status);
	}
}
