/*
 * Builds a DataSet by selecting, for each type in the context, the project's rows in the context's
 * partition. Each row passes through the type's TableLayout, and the set is gzipped into a result.
 * The repository is called once per type inside a single read-only transaction, so the selects
 * share one transaction.
 */
package co.melnoria.projects.data.movement.services;

import co.melnoria.projects.data.movement.DataExportContext;
import co.melnoria.projects.data.movement.DataExportResult;
import co.melnoria.projects.data.movement.DataSet;
import co.melnoria.projects.data.movement.DataType;
import co.melnoria.projects.data.movement.TableLayout;
import co.melnoria.projects.repository.ProjectsRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads a project's rows of the context's data types into a data set. Failures come back as a
 * KO result, never thrown.
 */
@Service
public class DataExportService {

	private static final Logger logger = LoggerFactory.getLogger(DataExportService.class);

	@Autowired
	private ProjectsRepository projectsRepository;

	@Transactional(readOnly = true)
	public DataExportResult exportProject(String projectId, DataExportContext context) {
		try {
			DataSet dataSet = new DataSet();
			dataSet.setProjectId(projectId);
			int count = 0;
			// Types are visited in the context's order, which becomes the order of the entries in
			// the data set.
			for (DataType type : context.getDataTypes()) {
				TableLayout layout = context.layout(type);
				List<Map<String, Object>> rows = new ArrayList<>();
				// The repository hands each selected row to the callback, which converts it to
				// data set form at once.
				projectsRepository.dataMoveSelect(type.getTable(), type.getProjectColumn(), layout.getAllColumns(),
						context.getPartitionKey(), projectId, r -> rows.add(layout.toDataSet(r.getResultObject())));
				// A missing project row means the project does not exist in this partition. Other
				// types may legitimately have no rows. The check applies only when the context
				// includes PROJECT.
				if (type == DataType.PROJECT && rows.isEmpty()) {
					throw new IllegalStateException("Project not found: " + projectId);
				}
				dataSet.put(type, rows);
				// The count is summed over all types; for example, 1 project row and 40 bucket
				// rows give Exported 41 rows.
				count += rows.size();
			}
			return DataExportResult.ok(dataSet.write(), "Exported " + count + " rows");
		} catch (Throwable t) {
			logger.error("Export projectId=" + projectId + ": " + t.getMessage(), t);
			return DataExportResult.ko(t);
		}
	}
}
