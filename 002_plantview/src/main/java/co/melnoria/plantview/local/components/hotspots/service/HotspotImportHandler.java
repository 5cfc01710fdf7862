/*
 * Runs the shared part of a hotspot import in its own transaction. It stages the reduced hotspots
 * in an imported-hotspot table, merges them into the project, lets the caller's consumer add its
 * writes, and reports the created and updated counts through the caller's finisher. REQUIRES_NEW
 * makes this work commit or roll back apart from any transaction of the caller. That holds when
 * the call goes through the Spring proxy, as it does from HotspotImportCSVService.
 */
package co.melnoria.plantview.local.components.hotspots.service;

import co.melnoria.components.jdbc.ibatis.ResultObjectMapUtils;
import co.melnoria.components.jdbc.statement.BulkStatement;
import co.melnoria.plantview.local.components.hotspots.csv.import_.BaseImportHotspotContext;
import co.melnoria.plantview.local.components.hotspots.csv.import_.BaseImportHotspotResult;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;
import co.melnoria.plantview.local.components.hotspots.repository.HotspotExchangeRepository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class HotspotImportHandler {

	@Autowired
	private HotspotExchangeRepository importRepository;

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public <C extends BaseImportHotspotContext, R extends BaseImportHotspotResult> R execute(C context,
																							 Consumer<C> consumer,
																							 BiFunction<Long, Long, R> finisher) {

		List<ImportedHotspot> hotspotsToMerge = context.getReducedHotspots();

		try {
			importRepository.declareImportedHotspotTable();

			// Staging happens in chunks through BulkStatement. The merge then runs once, with the
			// partition key, project id and update date.
			BulkStatement.execute(hotspotsToMerge, chunck -> importRepository.bulkInsertImportedHotspot(chunck));

			importRepository.mergeProjectHotspot(context.getPartitionKey(), context.getProjectId(), context.getUpdateDate());

			consumer.accept(context);

		} finally {
			importRepository.dropImportedHotspotTable();
		}

		// Stats are looked up by the same update date that was given to the merge. A null map
		// yields 0 created and 0 updated, and otherwise 0L is passed as the fallback for each
		// missing key.
		LinkedHashMap<String, Object> importStats = importRepository.selectImportStats(context.getPartitionKey(),
				context.getProjectId(), context.getUpdateDate());

		if (importStats == null) {
			return finisher.apply(0L, 0L);
		}
		return finisher.apply(ResultObjectMapUtils.getLong(importStats, "created", 0L),
				ResultObjectMapUtils.getLong(importStats, "updated", 0L));
	}

}
