/*
 * importData decodes the package and fills in the context's project id from it when missing. It
 * then runs doImport inside a TransactionTemplate, and any throwable from reading, filtering or
 * writing ends there as a KO result. doImport copies and filters the rows of each context type and
 * refuses clashing hotspot titles before anything is written. It then calls the handlers'
 * preHandle, writes every type through write, adds the no-file buckets and elements through
 * insertMissing, and calls postHandle. write, exists and insertMissing all find rows through the
 * context's partition key and project id, so that id must be set before the transaction starts.
 */
package co.melnoria.projects.data.movement.services;

import co.melnoria.projects.data.movement.DataImportContext;
import co.melnoria.projects.data.movement.DataImportResult;
import co.melnoria.projects.data.movement.DataSet;
import co.melnoria.projects.data.movement.DataType;
import co.melnoria.projects.data.movement.DataType.ColumnValue;
import co.melnoria.projects.data.movement.ImportHandlerAdapter;
import co.melnoria.projects.data.movement.TableLayout;
import co.melnoria.projects.data.movement.exception.DuplicateHotspotImportException;
import co.melnoria.projects.repository.ProjectsRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Writes a data set into a project. The rows pass the context's filters; a REPLACE first removes
 * the project's rows of each data type, an INSERT_UPDATE updates rows by key and inserts the
 * others. The project row itself is always updated in place or inserted, keeping its local-only
 * columns. The writing runs in a nested transaction (a savepoint inside the caller's), so a failed
 * import leaves nothing behind and comes back as a KO result, never thrown. Every import leaves the
 * project with the buckets and elements that its folder, map and placeholder nodes stand for.
 */
@Service
public class DataImportService {

	private static final Logger logger = LoggerFactory.getLogger(DataImportService.class);

	/** Most bound values per insert statement. */
	private static final int MAX_PARAMETERS = 2000;

	/**
	 * The bucket and element that no file brings, one of each per node type: hash of both, name, bucket
	 * type, mime type (as db/migration V6_10 adds them to the projects it finds).
	 */
	private static final String[][] NO_FILE_ELEMENTS = { { "#*folder", "*folder", "FOLDER", "plantview/folder" },
			{ "#*map", "*map", "MAP", "plantview/map" },
			{ "#*placeholder", "*placeholder", "PLACEHOLDER", "plantview/placeholder" } };

	@Autowired
	private ProjectsRepository projectsRepository;

	@Autowired
	private PlatformTransactionManager transactionManager;

	public DataImportResult importData(byte[] buffer, DataImportContext context) {
		try {
			// An empty, corrupt, too new or incomplete buffer throws IOException here, before any
			// transaction starts.
			DataSet dataSet = DataSet.read(buffer);
			// This changes the caller's context, so the caller sees the filled-in id afterwards,
			// and the log line in the catch below reports it.
			if (context.getProjectId() == null) {
				context.setProjectId(dataSet.getProjectId());
			}
			TransactionTemplate transaction = new TransactionTemplate(transactionManager);
			// With an outer transaction this runs at a savepoint, which an exception rolls back
			// while leaving the outer transaction usable. Without one, Spring runs it as an
			// ordinary new transaction.
			transaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_NESTED);
			// An exception inside doImport rolls back and is rethrown by execute, so it reaches
			// the catch below.
			Integer count = transaction.execute(status -> doImport(dataSet, context));
			return DataImportResult.ok("Imported " + count + " rows");
		} catch (Throwable t) {
			logger.error("Import projectId=" + context.getProjectId() + ", type=" + context.getImportType() + ": "
					+ t.getMessage(), t);
			return DataImportResult.ko(t);
		}
	}

	private int doImport(DataSet dataSet, DataImportContext context) {
		Map<DataType, List<Map<String, Object>>> rows = new LinkedHashMap<>();
		// Each type's rows are copied before filtering, so filters may change them without
		// touching the data set.
		for (DataType type : context.getDataTypes()) {
			List<Map<String, Object>> accepted = new ArrayList<>();
			for (Map<String, Object> r : dataSet.rows(type)) {
				Map<String, Object> row = new LinkedHashMap<>(r);
				// With no filters every row is accepted.
				if (context.getImportFilters().stream().allMatch(f -> f.filter(type, row))) {
					accepted.add(row);
				}
			}
			// A type whose rows were all rejected still gets an empty entry. write is still called
			// for it, so a REPLACE still clears the project's rows of that type.
			rows.put(type, accepted);
		}

		// Returns null when the context has no hotspot type, which skips the check. Because it
		// runs before any handler or write, a clash refuses the import with no handler called.
		checkDuplicateHotspots(context, rows.get(DataType.PROJECT_HOTSPOT));

		List<ImportHandlerAdapter> started = new ArrayList<>();
		try {
			for (ImportHandlerAdapter handler : context.getImportHandlers()) {
				// Added before preHandle is called, so a handler that returns false or throws
				// still gets finallyHandle, while the handlers after it get none.
				started.add(handler);
				if (!handler.preHandle(context)) {
					throw new IllegalStateException("Import stopped by " + handler.getClass().getSimpleName());
				}
			}
			int count = 0;
			// Types are written in the context's order. The count includes rows that updated
			// existing ones, not only inserts.
			for (Map.Entry<DataType, List<Map<String, Object>>> e : rows.entrySet()) {
				write(context, e.getKey(), e.getValue());
				count += e.getValue().size();
			}
			// Needs layouts for BUCKET and BUCKET_ELEMENT in the context, even when the data set
			// does not carry them; otherwise the layout is null and the import fails. For the
			// first entry, the bucket gets hash and folder #*folder with type FOLDER, and its
			// element gets bucket_hash and hash #*folder, name *folder and mime type
			// plantview/folder.
			for (String[] e : NO_FILE_ELEMENTS) {
				insertMissing(context, DataType.BUCKET, row("hash", e[0], "folder", e[0], "type", e[2]));
				insertMissing(context, DataType.BUCKET_ELEMENT, row("bucket_hash", e[0], "hash", e[0], "name", e[1], "mime_type", e[3]));
			}
			// Reached only when every write succeeded.
			for (ImportHandlerAdapter handler : context.getImportHandlers()) {
				handler.postHandle(context);
			}
			return count;
		} finally {
			// Runs in start order whether or not the import succeeded, and still inside the
			// transaction callback, so before the commit or rollback.
			for (ImportHandlerAdapter handler : started) {
				handler.finallyHandle(context);
			}
		}
	}

	/**
	 * Hotspot titles are unique in a project, ignoring case. The titles the project would hold
	 * after the import (its own unless replaced, overlaid by the imported ones) are checked; a
	 * title held by more than one hotspot, one of them imported, refuses the whole import.
	 */
	private void checkDuplicateHotspots(DataImportContext context, List<Map<String, Object>> imported) {
		// Null means the context does not import hotspots; empty means no hotspot rows survived
		// filtering. Either way nothing can clash.
		if (imported == null || imported.isEmpty()) {
			return;
		}
		DataType type = DataType.PROJECT_HOTSPOT;
		TableLayout layout = context.layout(type);
		Map<String, String> titles = new LinkedHashMap<>();
		// A REPLACE deletes the stored hotspots first, so only a non-replacing import has stored
		// titles to compare against.
		if (!context.isReplace()) {
			projectsRepository.dataMoveSelect(type.getTable(), type.getProjectColumn(),
					Arrays.asList("hotspot_id", "title"), context.getPartitionKey(), context.getProjectId(), c -> {
						Map<String, Object> r = layout.toDataSet(c.getResultObject());
						titles.put((String) r.get("hotspot_id"), (String) r.get("title"));
					});
		}
		Set<String> importedIds = new LinkedHashSet<>();
		for (Map<String, Object> r : imported) {
			// Imported ids become text through String.valueOf and overwrite stored entries with
			// the same id. An imported hotspot therefore replaces its own stored title instead of
			// clashing with it.
			String id = String.valueOf(r.get("hotspot_id"));
			importedIds.add(id);
			titles.put(id, r.get("title") == null ? null : r.get("title").toString());
		}
		// Titles are grouped by their trimmed, lower-case form, and null titles never clash. For
		// example, stored h1 Pump A and imported h2 " pump a" both fall under "pump a".
		Map<String, List<String>> idsByTitle = new LinkedHashMap<>();
		titles.forEach((id, title) -> {
			if (title != null) {
				idsByTitle.computeIfAbsent(title.trim().toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(id);
			}
		});
		List<String> duplicates = new ArrayList<>();
		// Groups made only of stored hotspots are ignored. Each clashing group is reported by the
		// title of its first imported member, so the example above reports " pump a".
		idsByTitle.values().stream().filter(ids -> ids.size() > 1 && ids.stream().anyMatch(importedIds::contains))
				.forEach(ids -> duplicates.add(titles.get(ids.stream().filter(importedIds::contains).findFirst().get())));
		if (!duplicates.isEmpty()) {
			throw new DuplicateHotspotImportException(duplicates);
		}
	}

	private void write(DataImportContext context, DataType type, List<Map<String, Object>> rows) {
		String partitionKey = context.getPartitionKey();
		String projectId = context.getProjectId();
		TableLayout layout = context.layout(type);
		// The PROJECT row is never deleted, even on REPLACE. It is updated by key, which keeps its
		// local-only columns, because they are not in the layout.
		boolean replace = context.isReplace() && type != DataType.PROJECT;
		if (replace) {
			// Once the project's rows of this type are gone, every incoming row is inserted
			// without an existence check.
			projectsRepository.dataMoveDelete(type.getTable(), type.getProjectColumn(), partitionKey, projectId);
		}
		List<List<ColumnValue>> inserts = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			List<ColumnValue> keys = layout.keyValues(row);
			List<ColumnValue> values = layout.dataValues(row);
			// Without REPLACE, exists updates a row that is already there, and only rows it did
			// not find are queued for insert.
			if (!replace && exists(context, type, keys, values)) {
				continue;
			}
			// Values are ordered as keys then data columns, matching getAllColumns, which is the
			// column list given to the insert.
			List<ColumnValue> all = new ArrayList<>(keys);
			all.addAll(values);
			inserts.add(all);
		}
		// Each row binds its columns plus two more values. For example, 8 columns give 2000 / 10 =
		// 200 rows per statement. max keeps at least one row per statement for very wide tables.
		int chunk = Math.max(1, MAX_PARAMETERS / (layout.getAllColumns().size() + 2));
		// With 450 queued rows and a chunk of 200, three statements insert rows 0 to 199, 200 to
		// 399 and 400 to 449. An empty queue makes no call.
		for (int from = 0; from < inserts.size(); from += chunk) {
			projectsRepository.dataMoveInsert(type.getTable(), type.getProjectColumn(), partitionKey, projectId,
					layout.getAllColumns(), inserts.subList(from, Math.min(from + chunk, inserts.size())));
		}
	}

	/** Inserts the row when the project has none with its key. */
	private void insertMissing(DataImportContext context, DataType type, Map<String, Object> row) {
		// Only the key columns are counted, so an existing row with that key is left unchanged,
		// not updated.
		TableLayout layout = context.layout(type);
		List<ColumnValue> all = layout.keyValues(row);
		if (projectsRepository.dataMoveCount(type.getTable(), type.getProjectColumn(), context.getPartitionKey(),
				context.getProjectId(), all) == 0) {
			// keyValues returned a new list, so it is extended in place with the data values. Any
			// data column the row lacks is inserted as null.
			all.addAll(layout.dataValues(row));
			projectsRepository.dataMoveInsert(type.getTable(), type.getProjectColumn(), context.getPartitionKey(),
					context.getProjectId(), layout.getAllColumns(), Collections.singletonList(all));
		}
	}

	/**
	 * Takes alternating names and values and expects an even count; an odd count throws
	 * ArrayIndexOutOfBoundsException. A repeated name keeps its last value.
	 */
	private static Map<String, Object> row(String... columnValues) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < columnValues.length; i += 2) {
			row.put(columnValues[i], columnValues[i + 1]);
		}
		return row;
	}

	/** Updates the row when it exists; tells whether it did. */
	private boolean exists(DataImportContext context, DataType type, List<ColumnValue> keys, List<ColumnValue> values) {
		// A table whose columns are all keys has nothing to update, so existence is checked with a
		// count.
		if (values.isEmpty()) {
			return projectsRepository.dataMoveCount(type.getTable(), type.getProjectColumn(),
					context.getPartitionKey(), context.getProjectId(), keys) > 0;
		}
		// Otherwise the data columns are updated by key, and the affected-row count shows whether
		// the row was there.
		return projectsRepository.dataMoveUpdate(type.getTable(), type.getProjectColumn(), context.getPartitionKey(),
				context.getProjectId(), keys, values) > 0;
	}
}
