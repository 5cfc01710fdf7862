/*
 * Tests CSVExportAdapter through RowsExport, a subclass whose export writes a fixed list of rows
 * and may then throw. The tests check quoting and escaping with a custom separator, then with a
 * custom escape character and line end. They also check that a thrown failure, or an export with
 * no rows, is reported on the result instead of being thrown.
 */
package co.melnoria.components.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class CSVExportAdapterTest {

	static class RowsExport extends CSVExportAdapter<CSVExportConfig> {
		final List<String[]> rows;
		final RuntimeException failure;

		RowsExport(List<String[]> rows, RuntimeException failure) {
			this.rows = rows;
			this.failure = failure;
		}

		@Override
		protected void export(CSVExportContext<CSVExportConfig> context, CSVExportWriter writer) {
			// The rows are written before the failure is thrown, so output and error can be
			// checked together.
			rows.forEach(writer::writeNext);
			if (failure != null) throw failure;
		}
	}

	@Test
	public void quotesCellsAndEscapesQuotesWithConfiguredFormat() {
		CSVExportConfig config = new CSVExportConfig(';');
		CSVExportResult result = new RowsExport(List.of(
				new String[] { "Pump \"A\"", "a;b", null },
				new String[] { "line\nbreak", "é" }), null).export(config);
		assertNull(result.getError());
		assertEquals(2, result.getExported());
		// With ';' as separator, every non-null cell is quoted and an inner quote is doubled. A
		// null cell becomes an empty field with no quotes, so the first row ends in ";\n". The
		// newline inside a cell stays inside its quotes, and é is encoded as UTF-8.
		assertEquals("\"Pump \"\"A\"\"\";\"a;b\";\n\"line\nbreak\";\"é\"\n",
				new String(result.getCsvBuffer(), StandardCharsets.UTF_8));
	}

	@Test
	public void customEscapeAndLineEnd() {
		CSVExportConfig config = new CSVExportConfig();
		config.escapechar = '\\';
		config.lineEnd = "\r\n";
		CSVExportResult result = new RowsExport(List.<String[]>of(new String[] { "say \"hi\"", "c:\\dir" }), null).export(config);
		// With a backslash as escape character, both a quote and a backslash in a cell get a
		// backslash before them. The separator stays the default comma, and each line ends with
		// \r\n.
		assertEquals("\"say \\\"hi\\\"\",\"c:\\\\dir\"\r\n", new String(result.getCsvBuffer(), StandardCharsets.UTF_8));
	}

	@Test
	public void failureAndEmptyExportAreReportedInResult() {
		IllegalStateException failure = new IllegalStateException("db down");
		CSVExportResult failed = new RowsExport(List.of(), failure).export(new CSVExportConfig());
		// The very exception thrown is kept on the result, its message is exposed as
		// getErrorMessage, and an export of zero rows reports isEmpty.
		assertSame(failure, failed.getError());
		assertEquals("db down", failed.getErrorMessage());
		assertTrue(new RowsExport(List.of(), null).export(new CSVExportConfig()).isEmpty());
	}
}
