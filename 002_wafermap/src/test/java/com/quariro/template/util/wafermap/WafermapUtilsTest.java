/*
 * Tests WafermapUtils. Its builder turns a ThWafermap into a grid of strings using bin-code rules,
 * plus special codes for missing, skipped, inked and reference dies. createCatSummary counts dies
 * per bin. All tests share a 3x3 fixture with two empty corners, pass bins 1 and 2, one skipped
 * die and one ink-only die. Each setter returns a new builder, so every test can chain from the
 * shared builder field without affecting the others.
 */
package com.quariro.template.util.wafermap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quariro.dto.Die;
import com.quariro.template.util.wafermap.WafermapUtils.CatSummary;
import com.quariro.template.util.wafermap.WafermapUtils.WafermapConvertorBuilder;
import com.quariro.th01.DieStatus;
import com.quariro.th01.THDie;
import com.quariro.th01.ThWafermap;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class WafermapUtilsTest {

	/**
	 * Indexed as [row][column], with each die's x equal to its column and its y equal to its row;
	 * null cells have no die.
	 */
	private final ThWafermap wafermap = new ThWafermap(new THDie[][] {
			{ null, die(1, 0, 1, DieStatus.TESTED), die(2, 0, 2, DieStatus.TESTED) },
			{ die(0, 1, 3, DieStatus.TESTED), die(1, 1, 4, DieStatus.TESTED), die(2, 1, 5, DieStatus.SKIPPED) },
			{ die(0, 2, 6, DieStatus.INK_ONLY), die(1, 2, 1, DieStatus.TESTED), null } }, Arrays.asList(1, 2));

	private final WafermapConvertorBuilder builder = new WafermapUtils().withWafermap(wafermap);

	private static THDie die(int x, int y, int bincode, DieStatus status) {
		return new THDie(x, y, bincode, status);
	}

	@Test
	public void convertAppliesChainedRules() throws Exception {
		// Trace: bins 1 and 2 become "01" and "02" through "%02d", bin 3 becomes "T", char 65
		// gives "A", empty cells become ".", the skipped die at (2,1) becomes "S", the inked die
		// at (0,2) becomes "I", and reference die (1,2) becomes "R".
		String[][] converted = builder.applyFormat("%02d").addRule(3, "T").addCharRule(4, 65).setEmpty(".")
				.setSkipCode("S").setInkCode("I").addRefDie(1, 2).setRefdieCode("R").convert();
		assertArrayEquals(new String[][] { { ".", "01", "02" }, { "T", "A", "S" }, { "I", "R", "." } }, converted);
	}

	@Test
	public void defaultsMapBinOneToOneOthersToZeroAndIgnoreUnsetSkipAndInk() throws Exception {
		// Setters return a new builder and leave this one as it was.
		builder.setEmpty(".");
		// The defaults show empty cells as " ", bin 1 as "1" and every other bin as "0". With no
		// skip or ink code set, skipped and inked dies keep "0".
		assertArrayEquals(new String[][] { { " ", "1", "0" }, { "0", "0", "0" }, { "0", "1", " " } },
				builder.convert());
	}

	@Test
	public void referenceDieOverridesSkipCodeAndNeedsBothCoordinates() throws Exception {
		// Reference die (2,1) is skipped yet shows "X", so the reference code wins over the skip
		// code. Die(null, 0) lacks x and marks nothing.
		String[][] converted = builder.setSkipCode("S").setRefdies(Arrays.asList(new Die(2, 1), new Die(null, 0)))
				.convert();
		assertArrayEquals(new String[] { "0", "0", "X" }, converted[1]);
		assertArrayEquals(new String[] { " ", "1", "0" }, converted[0]);
	}

	@Test
	public void setDefaultLeavesMappedBinsAlone() throws Exception {
		// setDefault gives "-" only to bins without a rule, so bin 2 keeps "B" and empty cells
		// stay " ".
		String[][] converted = builder.addRule(2, "B").setDefault("-").convert();
		assertArrayEquals(new String[][] { { " ", "-", "B" }, { "-", "-", "-" }, { "-", "-", " " } }, converted);
	}

	@Test
	public void passCodeRulesMapOnlyPassBinsAndMarkThemMapped() throws Exception {
		// Pass bins count as mapped, so the later setDefault leaves them as "P".
		assertArrayEquals(new String[] { " ", "P", "P" }, builder.setAllPasscodesTo("P").setDefault("-").convert()[0]);
		assertArrayEquals(new String[] { " ", "p1", "p2" }, builder.setPasscodesToValueFromMap("p%d").convert()[0]);
		// The no-argument form writes pass bin 1 as plain "1", ahead of applyFormat, while
		// non-pass bin 6 is still padded to "06".
		assertArrayEquals(new String[] { "06", "1", " " },
				builder.applyFormat("%02d").setPasscodesToValueFromMap().convert()[2]);
	}

	@Test(expected = NullPointerException.class)
	public void nullPassCodeFails() throws Exception {
		// The null is rejected by the setter itself, before convert runs.
		builder.setAllPasscodesTo(null);
	}

	@Test
	public void catSummaryCountsDiesPerBinWithStatus() throws Exception {
		Map<Integer, CatSummary> summary = new WafermapUtils().createCatSummary(wafermap);
		// The test expects the keys in ascending bin order.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), Arrays.asList(summary.keySet().toArray()));
		CatSummary one = summary.get(1);
		// Bin 1 holds the dies at (1,0) and (1,2).
		assertEquals(2, one.numberOfDies);
		assertTrue(one.pass);
		assertFalse(summary.get(3).pass);
		assertTrue(summary.get(5).skipped);
		assertTrue(summary.get(6).inked);
		assertFalse(summary.get(6).skipped);
	}
}
