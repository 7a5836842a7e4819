/*
 * Checks Version ordering: null and empty compare equal and rank lowest, numbers compare
 * numerically (8.9.0 below 8.10.0), a longer version ranks above its prefix, and Studio-9.0 ranks
 * above every 8.x version.
 */
package org.talend.jobbuilder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

	@Test
	public void versionsCompareNumberByNumberAndNoVersionIsTheLowest() {
		assertEquals(0, new Version(null).compareTo(new Version("")));
		String[] ascending = { null, "8.0.1", "8.0.1.20211109_1610", "8.0.1.20220210_1200", "8.9.0", "8.10.0", "Studio-9.0" };
		for (int i = 1; i < ascending.length; i++) {
			Version lower = new Version(ascending[i - 1]);
			Version higher = new Version(ascending[i]);
			assertTrue(ascending[i - 1] + " < " + ascending[i], lower.compareTo(higher) < 0 && higher.compareTo(lower) > 0);
		}
	}
}
