/*
 * Converts a ThWafermap grid of THDie cells into a String grid, and summarises per-bin die counts.
 * Configuration goes through WafermapConvertorBuilder, which is immutable: every setter or rule
 * method builds a new builder that carries the other fields over, so calls can be chained and
 * intermediate builders stay unchanged. The order of calls matters, because setDefault only fills
 * bins that are not yet marked as mapped when it runs. convert() then reads the wafermap's cells
 * and resolves each one through the empty value, the skip and ink codes, the bin mapping and the
 * reference-die overrides.
 */
package com.quariro.template.util.wafermap;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.quariro.dto.Die;
import com.quariro.th01.DieStatus;
import com.quariro.th01.THDie;
import com.quariro.th01.ThWafermap;
import com.quariro.th01.exception.Th01Exception;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.perf4j.aop.Profiled;

public class WafermapUtils {

	private static final Logger log = Logger.getLogger(WafermapUtils.class);

	/**
	 * Entry point for a conversion chain; the builder returned here starts from the defaults set
	 * in the one-argument constructor.
	 */
	public WafermapConvertorBuilder withWafermap(ThWafermap wafermap) {
		return new WafermapConvertorBuilder(wafermap);
	}

	public static class WafermapConvertorBuilder {

		/**
		 * The same wafermap reference is passed to every derived builder, and convert() and the
		 * pass-category methods read from it.
		 */
		private final ThWafermap wafermap;

		/**
		 * For every fbin which has certain value in the conversion rules, we specify here which value must be used.
		 */
		private final Map<Integer, String> mapping;

		/**
		 * This collection specifies which dies are reference dies. This means if the die at XY coordinates specified
		 * from here is encountered, there is a special conversion rule for it.
		 */
		private final Collection<Die> refdies;

		/**
		 * What value should an empty die have?
		 */
		private final String empty;

		/**
		 * Value to assign to the reference dies.
		 */
		private final String refdieCode;

		/**
		 * Which FBINs are explicitly mapped.
		 */
		private final Set<Integer> mapped;

		/**
		 * When non-null, replaces the bin mapping for dies with status SKIPPED; null turns the
		 * override off.
		 */
		private final String skipcode;

		/**
		 * When non-null, replaces the bin mapping for dies with status INK_ONLY; this is checked
		 * only after the skip code.
		 */
		private final String inkcode;

		/**
		 * Defaults are no reference dies, a blank for empty cells and "X" for reference dies.
		 * Because no bins are marked as mapped, a later setDefault overwrites all 32 default
		 * entries.
		 */
		public WafermapConvertorBuilder(ThWafermap wafermap) {
			this.wafermap = wafermap;
			this.mapping = initMapping();
			this.refdies = Collections.emptySet();
			this.empty = " ";
			this.refdieCode = "X";
			this.mapped = Collections.emptySet();
			this.skipcode = null;
			this.inkcode = null;
		}

		/**
		 * Stores each argument reference as given; every derived builder is created through this
		 * constructor.
		 */
		public WafermapConvertorBuilder(ThWafermap wafermap, Map<Integer, String> mapping, Collection<Die> refdies,
				String empty, String refdieCode, Set<Integer> mapped, String skipcode, String inkcode) {
			this.wafermap = wafermap;
			this.mapping = mapping;
			this.refdies = refdies;
			this.empty = empty;
			this.refdieCode = refdieCode;
			this.mapped = mapped;
			this.skipcode = skipcode;
			this.inkcode = inkcode;
		}

		@Profiled
		public WafermapConvertorBuilder applyFormat(String format) {
			Map<Integer, String> mapping = new HashMap<Integer, String>();
			Set<Integer> mapped = new HashSet<Integer>();
			for (int i = 0 ; i < 32 ; i++) {
				mapping.put(i, String.format(format, i));
				mapped.add(i);
			}
			return new WafermapConvertorBuilder(wafermap, mapping, refdies, empty, refdieCode, mapped, skipcode,
					inkcode);
		}

		@Profiled
		public WafermapConvertorBuilder setSkipCode(String skipcode) {
			return new WafermapConvertorBuilder(wafermap, mapping, refdies, empty, refdieCode, mapped,
					skipcode, inkcode);
		}

		@Profiled
		public WafermapConvertorBuilder setInkCode(String inkcode) {
			return new WafermapConvertorBuilder(wafermap, mapping, refdies, empty, refdieCode, mapped, skipcode,
					inkcode);
		}

		@Profiled
		public WafermapConvertorBuilder addRule(Integer bincode, String code) {
			Map<Integer, String> mapping = new HashMap<Integer, String>(this.mapping);
			mapping.put(bincode, code);
			Set<Integer> mapped = new ImmutableSet.Builder<Integer>().addAll(this.mapped).add(bincode).build();
			return new WafermapConvertorBuilder(wafermap, mapping, refdies, empty, refdieCode, mapped, skipcode,
					inkcode);
		}

		@Profiled
		public WafermapConvertorBuilder addCharRule(Integer bincode, Integer code) {
			Map<Integer, String> mapping = new HashMap<Integer, String>(this.mapping);
			// Only the low 8 bits of the code are kept before the cast to char, so both 65 and 321
			// become "A".
			mapping.put(bincode, Character.valueOf((char)code.byteValue()).toString());
			Set<Integer> mapped = new ImmutableSet.Builder<Integer>().addAll(this.mapped).add(bincode).build();
			return new WafermapConvertorBuilder(wafermap, mapping, refdies, empty, refdieCode, mapped, skipcode,
					inkcode);
		}

		@Profiled
		public WafermapConvertorBuilder addRefDie(Integer x, Integer y) {
			// Appends to the current reference dies without checking for duplicates, and stores
			// the result as an ImmutableList.
			ImmutableList<Die> list = new ImmutableList.Builder<Die>().addAll(refdies).add(new Die(x, y)).build();
			return new WafermapConvertorBuilder(wafermap, mapping, list, empty, refdieCode, mapped, skipcode,
					inkcode);
		}

		@Profiled
		public WafermapConvertorBuilder setEmpty(String empty) {
			return new WafermapConvertorBuilder(wafermap, mapping, refdies, empty, refdieCode, mapped, skipcode,
					inkcode);
		}

		@Profiled
		public WafermapConvertorBuilder setDefault(String defaultCode) {
			Set<Integer> unmappedBincodes = new HashSet<Integer>(mapping.keySet());
			unmappedBincodes.removeAll(mapped);
			Map<Integer, String> mappingBuilder = new HashMap<Integer, String>();
			mappingBuilder.putAll(mapping);
			for (Integer bincode : unmappedBincodes) {
				mappingBuilder.put(bincode, defaultCode);
			}
			return new WafermapConvertorBuilder(wafermap, mappingBuilder, refdies, empty, refdieCode, mapped,
					skipcode, inkcode);
		}

		@Profiled
		public WafermapConvertorBuilder setRefdies(Collection<Die> refdies) {
			return new WafermapConvertorBuilder(wafermap, mapping, refdies, empty, refdieCode, mapped, skipcode,
					inkcode);
		}

		@Profiled
		public WafermapConvertorBuilder setRefdieCode(String refdieCode) {
			return new WafermapConvertorBuilder(wafermap, mapping, refdies, empty, refdieCode, mapped, skipcode,
					inkcode);
		}

		@Profiled
		public WafermapConvertorBuilder setAllPasscodesTo(String code) throws Th01Exception {
			Collection<Integer> cats = wafermap.getPassCats();
			Map<Integer, String> mapping = new HashMap<Integer, String>(this.mapping);
			for (Integer cat : cats) {
				mapping.put(cat, code);
			}
			Set<Integer> mapped = new HashSet<Integer>(this.mapped);
			mapped.addAll(cats);
			return new WafermapConvertorBuilder(wafermap, ImmutableMap.copyOf(mapping), refdies, empty, refdieCode,
					ImmutableSet.copyOf(mapped), skipcode, inkcode);
		}

		@Profiled
		public WafermapConvertorBuilder setPasscodesToValueFromMap(String template) throws Th01Exception {
			Collection<Integer> cats = wafermap.getPassCats();
			Map<Integer, String> mapping = new HashMap<Integer, String>(this.mapping);
			for (Integer cat : cats) {
				mapping.put(cat, String.format(template, cat));
			}
			Set<Integer> mapped = new HashSet<Integer>(this.mapped);
			mapped.addAll(cats);
			return new WafermapConvertorBuilder(wafermap, ImmutableMap.copyOf(mapping), refdies, empty, refdieCode,
					mapped, skipcode, inkcode);
		}

		@Profiled
		public WafermapConvertorBuilder setPasscodesToValueFromMap() throws Th01Exception {
			return setPasscodesToValueFromMap("%d");
		}

		@Profiled
		public String[][] convert() throws Exception {
			log.info("Converting wafermap to the configured format.");
			THDie[][] th01wafermap = wafermap.wafermap();
			String[][] lines = new String[th01wafermap.length][];
			for (int i = 0 ; i < th01wafermap.length ; i++) {
				THDie[] th01line = th01wafermap[i];
				String[] line = new String[th01line.length];
				for (int j = 0 ; j < th01line.length ; j++) {
					THDie th01die = th01line[j];
					if (th01die == null) {
						line[j] = empty;
					} else {
						if (skipcode != null && th01die.getStatus() == DieStatus.SKIPPED) {
							line[j] = skipcode;
						} else if (inkcode != null && th01die.getStatus() == DieStatus.INK_ONLY) {
							line[j] = inkcode;
						} else {
							line[j] = mapping.get(th01die.getBincode());
						}
						// Any matching reference die overrides whatever value was chosen above.
						// The loop checks every reference die, and one with a null X or Y never
						// matches.
						if (refdies != null) {
							for (Die refdie : refdies) {
								if (refdie.getX() != null && refdie.getX().intValue() == th01die.getXCoord() &&
										refdie.getY() != null && refdie.getY().intValue() == th01die.getYCoord()) {
									if (log.isDebugEnabled()) {
										log.debug(String.format("Refdie set for die %s,  setting code %s.", th01die,
												refdieCode));
									}
									line[j] = refdieCode;
								} else {
									if (log.isTraceEnabled()) {
										log.trace(String.format("No refdie set for %s.", th01die));
									}
								}
							}
						}
					}
				}
				lines[i] = line;
			}
			return lines;
		}

		/**
		 * Maps bin 1 to "1" and every other bin from 0 to 31 to "0".
		 */
		private Map<Integer, String> initMapping() {
			ImmutableMap.Builder<Integer, String> mapBuilder = new ImmutableMap.Builder<Integer, String>();
			for (int i = 0 ; i < 32 ; i++) {
				mapBuilder.put(i, i == 1 ? "1" : "0");
			}
			return mapBuilder.build();
		}

		@Profiled
		public ThWafermap getWafermap() {
			return wafermap;
		}

		@Profiled
		public Map<Integer, String> getMapping() {
			return mapping;
		}

		@Profiled
		public Collection<Die> getRefdies() {
			return refdies;
		}

		@Profiled
		public String getEmpty() {
			return empty;
		}

		@Profiled
		public String getRefdieCode() {
			return refdieCode;
		}

		@Profiled
		public Set<Integer> getMapped() {
			return mapped;
		}
	}

	/**
	 * Create map bincode -> summary information
	 */
	@Profiled
	public Map<Integer, CatSummary> createCatSummary(final ThWafermap wafermap) throws Th01Exception {
		// Only bins 0 to 31 are examined, and each bin is put at most once, so the immutable
		// builder never sees a duplicate key.
		ImmutableMap.Builder<Integer, CatSummary> summary = new ImmutableMap.Builder<Integer, WafermapUtils.CatSummary>();
		int amount;
		for (int i = 0 ; i < 32 ; i++) {
			// Bins whose count from the wafermap is zero or less are left out of the summary.
			if ((amount = wafermap.getCatSummary(i)) > 0){
				final int bincode = i;
				// try to figure out the ink/skip status.
				Iterable<THDie> dies = Iterables.filter(wafermap.getDies(), new Predicate<THDie>() {
					@Override
					public boolean apply(THDie die) {
						return die.getBincode() == bincode;
					}
				});
				// Each iterator() call starts a fresh filtered scan, so next() returns the first
				// die with this bin. Only that die's status decides inked and skipped; if no die
				// in getDies() has the bin, the bin is omitted despite its positive count.
				if (dies.iterator().hasNext()) {
					THDie d = dies.iterator().next();
					boolean inked = DieStatus.INK_ONLY == d.getStatus();
					boolean skipped = DieStatus.SKIPPED == d.getStatus();
					summary.put(bincode, new CatSummary(bincode, amount, wafermap.isPassCat(i), inked, skipped));
				}
			}
		}
		return summary.build();
	}

	/**
	 * Value object
	 */
	public static class CatSummary {
		/**
		 * The fields are public and final, and the getters return the same values.
		 */
		public final int bincode;
		public final int numberOfDies;
		public final boolean pass;
		public final boolean inked;
		public final boolean skipped;
		public CatSummary(int bincode, int numberOfDies, boolean pass, boolean inked, boolean skipped) {
			super();
			this.bincode = bincode;
			this.numberOfDies = numberOfDies;
			this.pass = pass;
			this.inked = inked;
			this.skipped = skipped;
		}
		public int getBincode() {
			return bincode;
		}
		public int getNumberOfDies() {
			return numberOfDies;
		}
		public boolean isPass() {
			return pass;
		}
		public boolean isInked() {
			return inked;
		}
		public boolean isSkipped() {
			return skipped;
		}
	}
}
