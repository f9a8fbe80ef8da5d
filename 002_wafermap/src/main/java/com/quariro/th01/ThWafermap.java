package com.quariro.th01;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A wafer map: a grid of dies, where a null cell is no die, and the bin codes that count as pass.
 */
public class ThWafermap {

	private final THDie[][] wafermap;

	private final Collection<Integer> passCats;

	public ThWafermap(THDie[][] wafermap, Collection<Integer> passCats) {
		this.wafermap = wafermap;
		this.passCats = passCats;
	}

	public THDie[][] wafermap() {
		return wafermap;
	}

	/**
	 * The dies that are there, row by row.
	 */
	public List<THDie> getDies() {
		List<THDie> dies = new ArrayList<THDie>();
		for (THDie[] row : wafermap) {
			for (THDie die : row) {
				if (die != null) {
					dies.add(die);
				}
			}
		}
		return dies;
	}

	public Collection<Integer> getPassCats() {
		return passCats;
	}

	public boolean isPassCat(int bincode) {
		return passCats.contains(bincode);
	}

	/**
	 * The number of dies with this bin code.
	 */
	public int getCatSummary(int bincode) {
		int count = 0;
		for (THDie die : getDies()) {
			if (die.getBincode() == bincode) {
				count++;
			}
		}
		return count;
	}
}
