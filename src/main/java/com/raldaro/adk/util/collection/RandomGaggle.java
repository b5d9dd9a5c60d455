package com.raldaro.adk.util.collection;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A RandomGaggle is a collection of values that can be repeatedly used to produce 
 * random pairs of values. This has advantages over random numbers because bad random
 * numbers can be avoided.
 *
 * @param <Type>
 */
public class RandomGaggle<Type> {
	
	public static interface RandomGaggleOwner {
		public boolean wereValuesSame ();
		public void setValuesSame (boolean same);
	}
	
	/**
	 * Convenience RandomGaggleOwner implementation that can be used when acting
	 * as your own {@link RandomGaggle} owner.
	 * <p>
	 * Example:
	 * <pre>
	 * RandomGaggle.RandomGaggleSimilarityChecker similarityChecker = new RandomGaggle.RandomGaggleSimilarityChecker();
	 * 	RandomGaggle.RandomPair<Integer> randomPair = gaggle.getRandomPair(similarityChecker);
	 * 	if (similarityChecker.wereValuesSame()) {
	 *		// the values were the same!
	 *	}
	 * </pre>
	 */
	public static class RandomGaggleSimilarityChecker implements RandomGaggleOwner {
		private boolean sameValues=true;
		
		@Override
		public void setValuesSame (boolean same) {
			this.sameValues = same;
		}

		@Override
		public boolean wereValuesSame () {
			return sameValues;
		}
	}
	
	/**
	 * A RandomPair is a non-Iterable pair that contains two values
	 *
	 * @param <Type>
	 */
	public static class RandomPair<Type> {
		private final Type firstValue;
		private final Type secondValue;
		
		private RandomPair(Type pFirstValue,Type pSecondValue,RandomGaggleOwner randomGaggleOwner) {
			this.firstValue = pFirstValue;
			this.secondValue = pSecondValue;
			
			boolean same=false;
			// Two nulls count as the same value, while one null against a non-null value does not.
			if (firstValue == null && secondValue == null) {
				same = true;
			} else if (firstValue == null || secondValue == null) {
				same = false;
			} else {
				same = this.firstValue.equals(this.secondValue);
			}
			// This pair's sameness is ANDed with the owner's current flag, so once the flag is
			// false it stays false for that owner.
			randomGaggleOwner.setValuesSame(same && randomGaggleOwner.wereValuesSame());
		} // RandomPair
		
		public Type getFirstValue () {
			return firstValue;
		}
		public Type getSecondValue () {
			return secondValue;
		}
		@Override
		public String toString () {
			return "RandomPair("+firstValue+","+secondValue+")";
		}
		
	}

	private List<Type> values = new ArrayList<Type>();
	/**
	 * The generator is seeded from the clock, so gaggles created in the same millisecond produce
	 * the same sequence.
	 */
	private Random randomNumberGenerator = new Random(System.currentTimeMillis());
	
	@SafeVarargs
	public RandomGaggle(Type ... pValues) {
		for (Type v : pValues) {
			values.add(v);
		}
	}
	
	public RandomGaggle(List<Type> pValues) {
		this.values.addAll(pValues);
	}	
	
	public RandomGaggle() {
	} // RandomGaggle
	
	public void add(Type v) {
		values.add(v);
	}
	public int size() {
		return values.size();
	}
	
	public RandomPair<Type> getRandomPair (RandomGaggleOwner randomGaggleOwner) {
		// The two indices are drawn independently, so both may pick the same element. An empty
		// gaggle throws IllegalArgumentException from nextInt(0).
		return new RandomPair<Type>(values.get(getRandomIndex()),values.get(getRandomIndex()),randomGaggleOwner);
	} // getRandomPair
	
	private int getRandomIndex() {
		return randomNumberGenerator.nextInt(values.size());
	}
} // class RandomGaggle
