package spry.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PairTest {

	@Test
	public void pairsWithEqualValuesAreEqualKeys() {
		Map<Pair<String, Long>, Integer> counts = new HashMap<>();
		counts.put(new Pair<>("lot", 1L), 1);
		counts.merge(new Pair<>("lot", 1L), 1, Integer::sum);
		counts.merge(new Pair<>(null, null), 1, Integer::sum);
		counts.merge(new Pair<>(null, null), 1, Integer::sum);
		assertEquals(Integer.valueOf(2), counts.get(new Pair<>("lot", 1L)));
		assertEquals(Integer.valueOf(2), counts.get(new Pair<>(null, null)));
		assertNotEquals(new Pair<>("lot", 1L), new Pair<>(1L, "lot"));
		assertNotEquals(new Pair<>("lot", null), new Pair<>("lot", 1L));
	}
}
