/*
 * Tests that BulkStatement splits a list into chunks of at most CHUNK_SIZE and hands each chunk to
 * the callback in list order. It also checks that select results are joined back into one list,
 * and that an empty list calls nothing.
 */
package co.melnoria.components.jdbc.statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;

public class BulkStatementTest {

	@Test
	public void everyItemOnceInBoundedChunksInOrder() {
		// Gives two full chunks and a remainder: with CHUNK_SIZE n, size 2n + 7 yields chunks of
		// n, n and 7.
		int size = BulkStatement.CHUNK_SIZE * 2 + 7;
		List<Integer> ids = IntStream.range(0, size).boxed().collect(Collectors.toList());
		List<List<Integer>> chunks = new ArrayList<>();
		BulkStatement.execute(ids, chunks::add);
		assertEquals(3, chunks.size());
		assertEquals(BulkStatement.CHUNK_SIZE, chunks.get(0).size());
		assertEquals(7, chunks.get(2).size());
		// Flattening the chunks must give back the input exactly, so no id is lost, repeated or
		// reordered.
		assertEquals(ids, chunks.stream().flatMap(List::stream).collect(Collectors.toList()));

		List<String> rows = BulkStatement.executeSelect(ids, c -> c.stream().map(i -> "r" + i).collect(Collectors.toList()));
		assertEquals(size, rows.size());
		assertEquals("r" + (size - 1), rows.get(size - 1));
	}

	@Test
	public void emptyListRunsNothing() {
		List<List<String>> chunks = new ArrayList<>();
		BulkStatement.execute(Collections.<String>emptyList(), chunks::add);
		assertTrue(chunks.isEmpty());
		// c -> c would return its chunk, so an empty result shows the callback was never called.
		assertTrue(BulkStatement.executeSelect(Collections.<String>emptyList(), c -> c).isEmpty());
	}
}
