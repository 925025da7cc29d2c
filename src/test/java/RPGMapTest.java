/*
 * Feeds InitRPGMap a small hand-built map stream and checks how it reads tiles, the condition and
 * action tables, events, the sentence text and the enemy list. read() writes the bytes in the
 * order they are read, and the tests vary only the trailing enemy byte and pairs.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class RPGMapTest
{
	/**
	 * enemies follows the enemy byte as (kind, image kind) pairs, one pair per enemy in the count.
	 */
	private static RPGMap read(int enemyByte, int... enemies) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Tiles are packed two per byte, high nibble first: 0x12 gives tiles 1 and 2, so 9 tiles
		// take 5 bytes and the last low nibble goes unused.
		int[] head = {
			3, 3, 0x12, 0x34, 0x56, 0x78, 0x90,   // 3x3 tiles 1..9, packed on across rows
			1, 2, 1, 9, 0,                          // one object
			3, 2, 1, 1,                             // conditions: d1 2, d2 1, d3 1
			2, 4, 5, 6, 7,                          //   tag 2, Info1..4
			3, 8, 9,                                //   tag 3, Info1, Info2
			1,                                      //   tag 1: no Info1
			4, 1, 0, 0,                             // actions: d1 1
			6, 1, 2,                                //   tag 6, Info1, Info2
			1,                                      //   tag 1: no Info1
			16,                                     //   tag 16: no Info1
			12, 45,                                 //   tag 12, Info1
			1, 0, 2, 0, 2, 1, 0,                    // one event: repeat 0, conditions 0 2, action 0
			2, 0, 10 };                             // two '|', 10 bytes of text
		for (int b : head) out.write(b);
		// Five UTF-16 characters make the 10 text bytes announced above, two of them the '|'
		// separators.
		out.write("ab||c".getBytes("UTF-16BE"));
		out.write(enemyByte);
		for (int b : enemies) out.write(b);
		RPGMap map = new RPGMap();
		map.InitRPGMap(new ByteArrayInputStream(out.toByteArray()), (byte) 0);
		return map;
	}

	@Test
	public void tilesRunOnAcrossRowEnds() throws Exception
	{
		RPGMap map = read(0);
		int n = 1;
		// mapTile is indexed [x][y] and filled row by row, so n runs along x first.
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 3; x++)
				assertEquals(n++, map.mapTile[x][y]);
		// Tile 9 blocks and tile 1 passes, and x 3 is outside a map 3 tiles wide.
		assertFalse("9 blocks", map.reachable(2, 2));
		assertTrue(map.reachable(0, 0));
		assertFalse("off the map", map.reachable(3, 0));
	}

	@Test
	public void infoSlotsOnlyForTheFirstEntries() throws Exception
	{
		RPGMap map = read(0);
		// Info1 has a slot for every condition, while Info2, Info3 and Info4 are sized by d1, d2
		// and d3 (2, 1, 1), so only the first conditions fill them; the actions follow the same
		// rule with d1 1.
		assertArrayEquals(new byte[] { 2, 3, 1 }, map.ConditionTag);
		assertArrayEquals(new byte[] { 4, 8, 0 }, map.ConditionInfo1);
		assertArrayEquals(new byte[] { 5, 9 }, map.ConditionInfo2);
		assertArrayEquals(new byte[] { 6 }, map.ConditionInfo3);
		assertArrayEquals(new byte[] { 7 }, map.ConditionInfo4);
		assertArrayEquals(new byte[] { 6, 1, 16, 12 }, map.ActionTag);
		assertArrayEquals("tags 1 and 16 carry no Info1", new byte[] { 1, 0, 0, 45 }, map.ActionInfo1);
		assertArrayEquals(new byte[] { 2 }, map.ActionInfo2);
		assertEquals(0, map.ActionInfo3.length);
		assertArrayEquals(new byte[] { 0, 2 }, map.EventCondition[0]);
		assertArrayEquals(new byte[] { 0 }, map.EventAction[0]);
	}

	@Test
	public void sentencesSplitWithTheLastAndAnEmptyOne() throws Exception
	{
		RPGMap map = read(0);
		String[] want = { "ab", "", "c" };
		// SentenceEnd is inclusive, hence the + 1, so the empty sentence between the two '|' has
		// an end one before its start.
		for (int i = 0; i < 3; i++)
			assertEquals(want[i], map.Sentence.substring(map.SentenceStart[i], map.SentenceEnd[i] + 1));
	}

	@Test
	public void enemyByteHoldsGroundAndCount() throws Exception
	{
		// In 0x23 the high nibble, 2, is the battle ground and the low nibble, 3, the enemy count.
		RPGMap map = read(0x23, 1, 4, 2, 7, 3, 10);
		assertEquals(2, map.battleGround);
		assertEquals(3, map.enemyCount);
		assertArrayEquals(new byte[] { 1, 2, 3 }, map.enemyKind);
		assertArrayEquals(new byte[] { 4, 7, 10 }, map.enemyImgKind);
		map = read(0);
		// With a count of 0, no enemy arrays are made.
		assertEquals(0, map.enemyCount);
		assertNull(map.enemyKind);
	}
}
