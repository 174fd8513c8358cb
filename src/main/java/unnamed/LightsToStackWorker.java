/*
 * Chooses, on a background thread, which rows of a light table get an " INTEGRATE" marker in
 * column 10, then hands the table back on the Swing event thread. The constructor clears the
 * shared idle flag and stores the table. doInBackground runs integrateLights, which reads the
 * percentage control and the star, registration, normalization and calibration data held in
 * ExecutorHub. When star data exists, it strips old " REF" and " INTEGRATE" markers, ranks
 * eligible rows by a weight, marks the top share (per group when groups exist), and re-adds " REF"
 * to the reference row. done() stores the table in ExecutorHub.integrationTable, shows the counts
 * and sets idle again.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The result type is the marked table; Void means no progress chunks are published.
 */
public class LightsToStackWorker extends SwingWorker<Object[][], Void> {

	/**
	 * Shared by every instance: any constructor clears it, and any done() sets it back whether the
	 * run succeeded, failed or was cancelled.
	 */
	public static boolean idle = true;
	/**
	 * Column 0 is a Boolean selection flag and column 1 a label whose frame type and " STAR", "
	 * REG", " NORM" tags are tested. Column 2 is a File, and column 10 is the status text that
	 * receives " INTEGRATE" and " REF".
	 */
	public Object[][] lightTable;
	/**
	 * Count of eligible rows for the active weighting, or ExecutorHub.lightCount when there is no
	 * star data; done() shows it as the denominator.
	 */
	public int totalLights;
	/**
	 * Target number of rows to mark: the sum of per-group rounded quotas when groups exist,
	 * otherwise fraction times totalLights truncated.
	 */
	public int integratedLights;

	public LightsToStackWorker(Object[][] lightTable) {
		idle = false;
		// Holds what DoubleArrays.copy returns; integrateLights edits column 10 of this table and
		// returns it.
		this.lightTable = DoubleArrays.copy(lightTable);
	}

	/**
	 * Returns null as soon as any cancellation check succeeds. Which weight ranks a row depends on
	 * which ExecutorHub sources are set: star data alone uses stars[row][1], added registration
	 * uses registration[row][0][12], and added normalization uses the first value of
	 * normalization[1][row][0]. Each tier requires the label to carry one more tag, " STAR", then
	 * " REG", then " NORM".
	 */
	protected Object[][] integrateLights() {

		if (isCancelled()) {

			return (Object[][]) null;
		}
		// Reset because every counting loop below increments it; integratedLights is instead
		// assigned in each branch.
		totalLights = 0;
		// The control value as a float fraction, e.g. 40 becomes 0.4F.
		float fraction = TalbeVik.integrationPercent.getValue() / 100.0F;
		Object[] normalization = null;
		// Each source is read only when set; a null leaves the local null, and these nulls select
		// the weighting branch below.
		if (ExecutorHub.analysis != null)
			normalization = DoubleArrays.copy(ExecutorHub.analysis);

		Object[][] stars = (Object[][]) null;
		if (ExecutorHub.starData != null)
			stars = DoubleArrays.copy(ExecutorHub.starData);

		Object[][][] registration = (Object[][][]) null;
		if (ExecutorHub.details != null)
			registration = DoubleArrays.copy(ExecutorHub.details);

		Object[][] groupTable = (Object[][]) null;
		if (ExecutorHub.calibrationTable != null)
			groupTable = DoubleArrays.copy(ExecutorHub.calibrationTable);

		if (isCancelled())
			return (Object[][]) null;

		// This outer if has no braces; the later "else if (stars == null)" binds to it, because
		// the inner if already has its own else.
		if (ExecutorHub.groups != null)
			if (stars == null) {
				// Without star data nothing is ranked or marked and column 10 keeps its old text;
				// only the counts are set, truncated, e.g. fraction 0.5 with lightCount 25 gives
				// 12.
				integratedLights = (int) (fraction * ExecutorHub.lightCount);
				totalLights = ExecutorHub.lightCount;

				if (isCancelled())
					return (Object[][]) null;
			} else {
				// Same column as the literal 10 used when markers are appended below.
				byte labelColumn = 10;

				// Strip earlier REF and INTEGRATE markers from the status column
				for (int row = 0; row < lightTable.length; ++row) {
					if (isCancelled())
						return (Object[][]) null;
					String label = (String) lightTable[row][labelColumn];

					// contains is tested first because indexOf would give -1 and substring(0, -1)
					// would throw. Cutting at " REF" drops everything after it, e.g. "OK INTEGRATE
					// REF" becomes "OK INTEGRATE".
					if (((String) lightTable[row][labelColumn]).contains(" REF")) {
						int position = ((String) lightTable[row][labelColumn]).indexOf(" REF");
						String substring = ((String) lightTable[row][labelColumn]).substring(0, position);
						lightTable[row][labelColumn] = substring;
					}
				}

				// Runs after the REF pass because " REF" is appended after " INTEGRATE"; removing
				// both keeps repeated runs from stacking markers, e.g. "OK INTEGRATE" becomes
				// "OK".
				for (int row = 0; row < lightTable.length; ++row) {
					if (isCancelled())
						return (Object[][]) null;
					String label = (String) lightTable[row][labelColumn];
					String substring;
					if (label.contains(" INTEGRATE")) {
						substring = label.substring(0, label.indexOf(" INTEGRATE"));
					} else {
						substring = label;
					}

					lightTable[row][labelColumn] = substring;
				}

				// Per group, mark the best-weighted share of the frames for integration
				if (registration == null) {
					// Star-only tier: a row counts when column 0 is true, its type matches
					// frameTypes[0], its label has " STAR" and stars[row][6] is true.
					for (int row = 0; row < lightTable.length; ++row) {
						if (isCancelled())
							return (Object[][]) null;
						if ((Boolean) lightTable[row][0] && ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) & ((String) lightTable[row][1]).contains(" STAR") && ((Boolean) stars[row][6]).booleanValue())
							++totalLights;
					}

					// Sums per-group quotas, so rounding inside each group can make the total
					// differ from fraction times totalLights.
					integratedLights = 0;

					for (int groupIndex = 0; groupIndex < ExecutorHub.groups.size(); ++groupIndex) {
						if (isCancelled())
							return (Object[][]) null;
						String group = (String) ExecutorHub.groups.get(groupIndex);
						// One [row index, weight] pair per table row; rows outside this group, or
						// failing the tests, keep weight 0.
						Object[][] ranking = new Object[lightTable.length][2];
						int groupLights = 0;

						for (int row = 0; row < lightTable.length; ++row) {
							if (isCancelled())
								return (Object[][]) null;
							ranking[row][0] = Integer.valueOf(row);
							ranking[row][1] = Float.valueOf(0.0F);
							if ((Boolean) lightTable[row][0] && ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) & ((String) lightTable[row][1]).contains(" STAR")) {
								if (ExecutorHub.groupKey((File) lightTable[row][2], groupTable).equals(group)) {
									if (((Boolean) stars[row][6]).booleanValue()) {
										// Only rows with the star flag set count toward the
										// group's quota; the rest stay in the ranking at weight 0.
										++groupLights;
										ranking[row][1] = Float.valueOf(((Float) stars[row][1]).floatValue());
									} else {
										ranking[row][1] = Float.valueOf(0.0F);
									}
								}
							}
						}

						// Math.round rounds halves up, e.g. fraction 0.5 with 5 group rows gives
						// quota 3.
						int quota = Math.round(fraction * groupLights);
						integratedLights += quota;
						// Sorts descending by weight; Arrays.sort on objects is stable, so equal
						// weights keep their row order.
						Arrays.sort(ranking, new StarWeightComparator(this));
						int selected = 0;

						// For each rank in order, scans for the row whose index that rank holds
						// and marks it if it is in the group and passes the label tests. Marking
						// stops once selected reaches quota.
						for (int rank = 0; rank < ranking.length; ++rank) {
							if (isCancelled()) {
								return (Object[][]) null;
							}

							for (int row = 0; row < lightTable.length; ++row) {
								if (isCancelled()) {
									return (Object[][]) null;
								}

								if ((Boolean) lightTable[row][0] && ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) & ((String) lightTable[row][1]).contains(" STAR") && ExecutorHub.groupKey((File) lightTable[row][2], groupTable).equals(group)
										&& ((Integer) ranking[rank][0]).intValue() == row && selected < quota) {
									lightTable[row][10] = (String) lightTable[row][10] + " INTEGRATE";
									++selected;
								}
							}
						}

						ranking = (Object[][]) null;
					}

					normalization = null;
					stars = (Object[][]) null;
					registration = (Object[][][]) null;
				} else if (normalization == null) {
					for (int row = 0; row < lightTable.length; ++row) {
						if (isCancelled())
							return (Object[][]) null;
						if ((Boolean) lightTable[row][0] && ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) & ((String) lightTable[row][1]).contains(" STAR") & ((String) lightTable[row][1]).contains(" REG")
								&& ((Boolean) stars[row][6]).booleanValue() & ((Boolean) registration[row][0][4]).booleanValue())
							++totalLights;
					}

					integratedLights = 0;

					for (int groupIndex = 0; groupIndex < ExecutorHub.groups.size(); ++groupIndex) {
						if (isCancelled()) {
							return (Object[][]) null;
						}

						String group = (String) ExecutorHub.groups.get(groupIndex);
						Object[][] ranking = new Object[lightTable.length][2];
						int groupLights = 0;

						for (int row = 0; row < lightTable.length; ++row) {
							if (isCancelled())
								return (Object[][]) null;
							ranking[row][0] = Integer.valueOf(row);
							ranking[row][1] = Float.valueOf(0.0F);
							if ((Boolean) lightTable[row][0] && ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) & ((String) lightTable[row][1]).contains(" STAR") & ((String) lightTable[row][1]).contains(" REG")) {
								if (ExecutorHub.groupKey((File) lightTable[row][2], groupTable).equals(group)) {
									if (((Boolean) stars[row][6]).booleanValue() && ((Boolean) registration[row][0][4]).booleanValue()) {
										++groupLights;
										ranking[row][1] = Float.valueOf((float) ((Double) registration[row][0][12]).doubleValue());
									} else {
										ranking[row][1] = Float.valueOf(0.0F);
									}
								}
							}
						}

						int quota = Math.round(fraction * groupLights);
						integratedLights += quota;
						Arrays.sort(ranking, new RegisteredStarWeightComparator(this));
						int selected = 0;

						for (int rank = 0; rank < ranking.length; ++rank) {
							if (isCancelled()) {
								return (Object[][]) null;
							}

							for (int row = 0; row < lightTable.length; ++row) {
								if (isCancelled()) {
									return (Object[][]) null;
								}

								if ((Boolean) lightTable[row][0] && ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) & ((String) lightTable[row][1]).contains(" STAR") & ((String) lightTable[row][1]).contains(" REG")
										&& ExecutorHub.groupKey((File) lightTable[row][2], groupTable).equals(group) && ((Integer) ranking[rank][0]).intValue() == row && selected < quota) {
									lightTable[row][10] = (String) lightTable[row][10] + " INTEGRATE";
									++selected;
								}
							}
						}

						ranking = (Object[][]) null;
					}

					normalization = null;
					stars = (Object[][]) null;
					registration = (Object[][][]) null;
				} else {
					for (int row = 0; row < lightTable.length; ++row) {
						if (isCancelled())
							return (Object[][]) null;
						// This count includes rows whose normalized entry is null, while
						// groupLights below skips them, so totalLights can exceed the sum of group
						// sizes.
						if ((Boolean) lightTable[row][0] && ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) && ((String) lightTable[row][1]).contains(" STAR") && ((String) lightTable[row][1]).contains(" REG")
								&& ((String) lightTable[row][1]).contains(" NORM") && ((Boolean) stars[row][6]).booleanValue() & ((Boolean) registration[row][0][4]).booleanValue())
							++totalLights;
					}

					integratedLights = 0;
					// One entry per table row; element 0 of each is an Object[] whose first value
					// is a Double weight, or null.
					Object[][] normalizedRows = (Object[][]) normalization[1];

					for (int groupIndex = 0; groupIndex < ExecutorHub.groups.size(); ++groupIndex) {
						if (isCancelled()) {
							return (Object[][]) null;
						}

						String group = (String) ExecutorHub.groups.get(groupIndex);
						Object[][] ranking = new Object[lightTable.length][2];
						int groupLights = 0;

						for (int row = 0; row < lightTable.length; ++row) {
							if (isCancelled())
								return (Object[][]) null;
							ranking[row][0] = Integer.valueOf(row);
							ranking[row][1] = Float.valueOf(0.0F);
							if ((Boolean) lightTable[row][0] && ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) && ((String) lightTable[row][1]).contains(" STAR") && ((String) lightTable[row][1]).contains(" REG")
									&& ((String) lightTable[row][1]).contains(" NORM")) {
								if (ExecutorHub.groupKey((File) lightTable[row][2], groupTable).equals(group) && ((Boolean) stars[row][6]).booleanValue() && ((Boolean) registration[row][0][4]).booleanValue()) {
									Object[] normalizedEntry = (Object[]) normalizedRows[row][0];
									// A missing normalized entry leaves the row at weight 0 and
									// outside the group's quota count.
									if (normalizedEntry != null) {
										++groupLights;
										ranking[row][1] = Float.valueOf((float) ((Double) normalizedEntry[0]).doubleValue());
									} else {
										ranking[row][1] = Float.valueOf(0.0F);
									}
								}
							}
						}

						int quota = Math.round(fraction * groupLights);
						integratedLights += quota;
						Arrays.sort(ranking, new NormalizedStarWeightComparator(this));
						int selected = 0;

						for (int rank = 0; rank < ranking.length; ++rank) {
							if (isCancelled()) {
								return (Object[][]) null;
							}

							for (int row = 0; row < lightTable.length; ++row) {
								if (isCancelled()) {
									return (Object[][]) null;
								}

								if ((Boolean) lightTable[row][0] && ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) && ((String) lightTable[row][1]).contains(" STAR") && ((String) lightTable[row][1]).contains(" REG")
										&& ((String) lightTable[row][1]).contains(" NORM") && ExecutorHub.groupKey((File) lightTable[row][2], groupTable).equals(group) && ((Integer) ranking[rank][0]).intValue() == row && selected < quota) {
									lightTable[row][10] = (String) lightTable[row][10] + " INTEGRATE";
									++selected;
								}
							}
						}

						ranking = (Object[][]) null;
					}

					normalization = null;
					stars = (Object[][]) null;
					registration = (Object[][][]) null;
				}

				// Identity comparison: only the exact File object held in
				// ExecutorHub.referenceFile matches, not an equal path. " REF" goes after any "
				// INTEGRATE", which is why the stripping passes remove " REF" first.
				for (int row = 0; row < lightTable.length; ++row)
					if (ExecutorHub.referenceFile == (File) lightTable[row][2])
						lightTable[row][labelColumn] = lightTable[row][10] + " REF";
			}
		else if (stars == null) {
			integratedLights = (int) (fraction * ExecutorHub.lightCount);
			totalLights = ExecutorHub.lightCount;

			if (isCancelled())
				return (Object[][]) null;
		} else if (stars != null) {
			Object[][] weights;
			if (registration == null) {
				for (int row = 0; row < lightTable.length; ++row) {
					if (isCancelled())
						return (Object[][]) null;
					if ((Boolean) lightTable[row][0] && ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) & ((String) lightTable[row][1]).contains(" STAR") && ((Boolean) stars[row][6]).booleanValue())
						++totalLights;
				}

				// Truncates rather than rounds, e.g. 0.5 of 5 gives 2 here but 3 on the grouped
				// path.
				integratedLights = (int) (fraction * totalLights);
				// Holds [row index, weight]; column 0 is not tested while filling it, only later
				// during selection.
				weights = new Object[lightTable.length][2];

				for (int row = 0; row < lightTable.length; ++row) {
					if (isCancelled()) {
						return (Object[][]) null;
					}

					weights[row][0] = Integer.valueOf(row);
					// Rows of another type, or without the tag, get weight 0, and selection
					// requires a weight above 0.
					if (ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) & ((String) lightTable[row][1]).contains(" STAR")) {
						if (((Boolean) stars[row][6]).booleanValue()) {
							weights[row][1] = Float.valueOf(((Float) stars[row][1]).floatValue());
						} else {
							weights[row][1] = Float.valueOf(0.0F);
						}
					} else {
						weights[row][1] = Float.valueOf(0.0F);
					}
				}
			} else if (normalization == null) {
				for (int row = 0; row < lightTable.length; ++row) {
					if (isCancelled())
						return (Object[][]) null;
					if ((Boolean) lightTable[row][0] && ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) & ((String) lightTable[row][1]).contains(" STAR") & ((String) lightTable[row][1]).contains(" REG")
							&& ((Boolean) stars[row][6]).booleanValue() & ((Boolean) registration[row][0][4]).booleanValue())
						++totalLights;
				}

				integratedLights = (int) (fraction * totalLights);
				weights = new Object[lightTable.length][2];

				for (int row = 0; row < lightTable.length; ++row) {
					if (isCancelled()) {
						return (Object[][]) null;
					}

					weights[row][0] = Integer.valueOf(row);
					if (ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) & ((String) lightTable[row][1]).contains(" STAR") & ((String) lightTable[row][1]).contains(" REG")) {
						if (((Boolean) stars[row][6]).booleanValue() && ((Boolean) registration[row][0][4]).booleanValue()) {
							weights[row][1] = Float.valueOf((float) ((Double) registration[row][0][12]).doubleValue());
						} else {
							weights[row][1] = Float.valueOf(0.0F);
						}
					} else {
						weights[row][1] = Float.valueOf(0.0F);
					}
				}
			} else {
				for (int row = 0; row < lightTable.length; ++row) {
					if (isCancelled())
						return (Object[][]) null;
					if ((Boolean) lightTable[row][0] && ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) && ((String) lightTable[row][1]).contains(" STAR") && ((String) lightTable[row][1]).contains(" REG")
							&& ((String) lightTable[row][1]).contains(" NORM") && ((Boolean) stars[row][6]).booleanValue() & ((Boolean) registration[row][0][4]).booleanValue()) {
						++totalLights;
					}
				}

				integratedLights = (int) (fraction * totalLights);
				weights = new Object[lightTable.length][2];
				Object[][] normalizedRows = (Object[][]) normalization[1];

				for (int row = 0; row < lightTable.length; ++row) {
					if (isCancelled())
						return (Object[][]) null;
					weights[row][0] = Integer.valueOf(row);
					if (ExecutorHub.frameType(lightTable[row][1].toString()).equals(TalbeVik.frameTypes[0]) && ((String) lightTable[row][1]).contains(" STAR") && ((String) lightTable[row][1]).contains(" REG")
							&& ((String) lightTable[row][1]).contains(" NORM")) {
						if (((Boolean) stars[row][6]).booleanValue() && ((Boolean) registration[row][0][4]).booleanValue()) {
							Object[] normalizedEntry = (Object[]) normalizedRows[row][0];
							// A null entry gives weight 0, so the row sorts last and is never
							// marked, though it was counted in totalLights.
							if (normalizedEntry != null) {
								weights[row][1] = Float.valueOf((float) ((Double) normalizedEntry[0]).doubleValue());
							} else {
								weights[row][1] = Float.valueOf(0.0F);
							}
						} else {
							weights[row][1] = Float.valueOf(0.0F);
						}
					} else {
						weights[row][1] = Float.valueOf(0.0F);
					}
				}

				normalizedRows = (Object[][]) null;
			}

			// Strip earlier REF and INTEGRATE markers from the status column
			for (int row = 0; row < lightTable.length; ++row) {
				if (isCancelled()) {
					return (Object[][]) null;
				}

				String label = (String) lightTable[row][10];
				if (((String) lightTable[row][10]).contains(" REF")) {
					int position = ((String) lightTable[row][10]).indexOf(" REF");
					String substring = ((String) lightTable[row][10]).substring(0, position);
					lightTable[row][10] = substring;
				}
			}

			// Must follow the REF pass, because " REF" sits after " INTEGRATE" in the label.
			for (int row = 0; row < lightTable.length; ++row) {
				if (isCancelled()) {
					return (Object[][]) null;
				}

				String label = (String) lightTable[row][10];
				String substring;
				if (label.contains(" INTEGRATE")) {
					substring = label.substring(0, label.indexOf(" INTEGRATE"));
				} else {
					substring = label;
				}

				lightTable[row][10] = substring;
			}

			// Mark the best-weighted frames, up to the requested count, for integration
			Arrays.sort(weights, new FrameWeightComparator(this));
			// Counts marks so selection stops at integratedLights; rows with weight 0 or column 0
			// false can leave fewer marked, while done() still shows integratedLights.
			int selected = 0;

			// Column 0, a positive weight and the count limit are tested here; eligibility comes
			// through the weights, since rows that failed it hold 0.
			for (int rank = 0; rank < weights.length; ++rank) {
				if (isCancelled()) {
					return (Object[][]) null;
				}

				// Scans only up to stars.length, so table rows beyond the star data's length are
				// never matched.
				for (int row = 0; row < stars.length; ++row) {
					if (isCancelled()) {
						return (Object[][]) null;
					}

					if (((Integer) weights[rank][0]).intValue() == row && (Boolean) lightTable[row][0] && ((Float) weights[rank][1]).floatValue() > 0.0F && selected < integratedLights) {
						lightTable[row][10] = (String) lightTable[row][10] + " INTEGRATE";
						++selected;
					}
				}
			}

			for (int row = 0; row < lightTable.length; ++row) {
				if (isCancelled()) {
					return (Object[][]) null;
				}

				// Same identity test as on the grouped path; the marker is appended after any "
				// INTEGRATE".
				if (ExecutorHub.referenceFile == (File) lightTable[row][2]) {
					lightTable[row][10] = lightTable[row][10] + " REF";
				}
			}

			normalization = null;
			stars = (Object[][]) null;
			weights = (Object[][]) null;
			registration = (Object[][][]) null;
		}

		normalization = null;
		stars = (Object[][]) null;
		registration = (Object[][][]) null;
		// Star-based branches return the table with fresh markers; the no-star branches return it
		// with labels untouched.
		return lightTable;
	}

	@Override
	public void done() {
		try {
			ExecutorHub.integrationTable = (Object[][]) get();
			TalbeVik.integratedCountLabel.setText(integratedLights + " of " + totalLights);
		} catch (InterruptedException exception) {

		} catch (ExecutionException exception) {
			ErrorReporter.report(exception, "UpdateNumberOfLightsToStackWorker");
		} catch (CancellationException exception) {

		}

		// Runs on every path, including failure and cancellation, so idle is always restored once
		// done() finishes.
		lightTable = (Object[][]) null;
		idle = true;
	}

	@Override
	protected Object[][] doInBackground() {
		// Called by SwingWorker on a worker thread; the returned table is what get() yields in
		// done().
		Object[][] result = integrateLights();
		return result;
	}
}
