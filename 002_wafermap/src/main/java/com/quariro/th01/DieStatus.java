/*
 * The test state of a die; SKIPPED and INK_ONLY get their own conversion codes.
 */
package com.quariro.th01;

public enum DieStatus {
	TESTED, SKIPPED, INK_ONLY
}
