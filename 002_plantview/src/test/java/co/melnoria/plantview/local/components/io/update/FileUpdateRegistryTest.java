/*
 * Checks FileUpdateRegistry's per-file read and write permits. A reader waits while a writer holds
 * the file and gives up after the wait the constructor sets, and a writer waits until open readers
 * close.
 */
package co.melnoria.plantview.local.components.io.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FileUpdateRegistryTest {

	private final Path file = Paths.get("target", "scan.pvz");

	@Test
	public void readPermitWaitsForWriter() throws Exception {
		// 5000 lets the reader outlast the 300 ms sleep; the write is taken on a relative path and
		// the read on its absolute form, so both must count as one file.
		FileUpdateRegistry registry = new FileUpdateRegistry(5000);
		FileUpdateRegistry.Permit write = registry.beginWrite(file);
		CompletableFuture<Long> reader = CompletableFuture.supplyAsync(() -> {
			long start = System.nanoTime();
			try (FileUpdateRegistry.Permit read = registry.beginRead(file.toAbsolutePath())) {
				return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
			}
		});
		Thread.sleep(300);
		assertFalse(reader.isDone());
		write.close();
		// 250 rather than 300 leaves slack for when the async reader starts its clock.
		assertTrue(reader.get(5, TimeUnit.SECONDS) >= 250);
	}

	@Test
	public void readerGivesUpWhileWriterKeepsFile() {
		// With 100, the reader gives up while the write permit is still held.
		FileUpdateRegistry registry = new FileUpdateRegistry(100);
		try (FileUpdateRegistry.Permit write = registry.beginWrite(file)) {
			registry.beginRead(file);
			fail("read during write");
		} catch (FileUpdateRegistry.FileUpdatingException expected) {
		}
		registry.beginRead(file).close();
	}

	@Test
	public void writerWaitsForReaders() throws Exception {
		FileUpdateRegistry registry = new FileUpdateRegistry(100);
		FileUpdateRegistry.Permit read = registry.beginRead(file);
		CompletableFuture<Void> writer = CompletableFuture.runAsync(() -> registry.beginWrite(file).close());
		Thread.sleep(200);
		assertFalse(writer.isDone());
		read.close();
		// Closing a permit twice is tolerated, and the writer still proceeds and leaves the file
		// no longer updating.
		read.close();
		writer.get(5, TimeUnit.SECONDS);
		assertFalse(registry.isUpdating(file));
	}
}
