package com.quariro.dto;

/**
 * A die position on a wafer, by its X and Y coordinates; either may be null.
 */
public class Die {

	private final Integer x;

	private final Integer y;

	public Die(Integer x, Integer y) {
		this.x = x;
		this.y = y;
	}

	public Integer getX() {
		return x;
	}

	public Integer getY() {
		return y;
	}
}
