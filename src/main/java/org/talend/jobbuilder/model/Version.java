package org.talend.jobbuilder.model;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * A product version compared number by number, whatever separates them: 8.0.1.20211109_1610 is lower
 * than 8.0.1.20220210_1200, which is lower than 8.9.0. A missing number counts as 0, and a null or
 * empty text is the lowest version.
 */
public class Version implements Comparable<Version> {

	private List<BigInteger> numbers = new ArrayList<>();

	public Version(String version) {
		if (version != null) {
			for (String number : version.split("\\D+")) {
				if (!number.isEmpty()) {
					numbers.add(new BigInteger(number));
				}
			}
		}
	}

	@Override
	public int compareTo(Version other) {
		for (int i = 0; i < Math.max(numbers.size(), other.numbers.size()); i++) {
			int result = number(i).compareTo(other.number(i));
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private BigInteger number(int index) {
		return index < numbers.size() ? numbers.get(index) : BigInteger.ZERO;
	}
}
