/*
 * Accepts bulk edits of a custom date, altitude and update type for a list of bucket elements, and
 * lists the custom properties available in a project. The nested form class receives the posted
 * JSON and turns it into a Custom, rounding the altitude and converting the date to a start-of-day
 * Date. The POST handler passes that Custom together with the element ids to the element service
 * and returns the updated elements, or an error code and message. The GET handler resolves the
 * project from the cache and returns the service's property lists.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.components.time.TimeUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver.PartitionKey;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Custom;
import co.melnoria.projects.domain.Custom.UpdateType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController

@RequestMapping(value = "ajax/controller/bucket/elements/custom")
public class BucketElementCustomAjaxController {

	protected static final Logger logger = LoggerFactory.getLogger(BucketElementCustomAjaxController.class);

	@Autowired
	private ProjectElementService elementService;

	@Autowired
	private LocalProjectCache localProjectCache;

	/**
	 * Request body for saveCustomChanges. Only date, altitude and updateType go into the Custom,
	 * and the element ids travel separately to the service.
	 */
	public static class BucketElementCustomChanges {
		private LocalDate date;
		private BigDecimal altitude;
		private UpdateType updateType;
		private List<BucketElementId> beids;

		public LocalDate getDate() {
			return date;
		}

		public void setDate(LocalDate date) {
			this.date = date;
		}

		public BigDecimal getAltitude() {
			return altitude;
		}

		/**
		 * Rounds to two decimals half-up before converting, so 12.345 becomes 12.35 and 12.344
		 * becomes 12.34. A null altitude stays null.
		 */
		public Double getAltitudeDouble() {
			return altitude != null ? altitude.setScale(2, RoundingMode.HALF_UP).doubleValue() : null;
		}

		public void setAltitude(BigDecimal altitude) {
			this.altitude = altitude;
		}

		public UpdateType getUpdateType() {
			return updateType;
		}

		public void setUpdateType(UpdateType updateType) {
			this.updateType = updateType;
		}

		public List<BucketElementId> getBeids() {
			return beids;
		}

		public void setBeids(List<BucketElementId> beids) {
			this.beids = beids;
		}

		public Custom toCustom() {
			Custom custom = new Custom();
			custom.setAltitude(getAltitudeDouble());
			// A date is widened to the start of that day and converted to a Date through
			// TimeUtils; a null date is left null.
			custom.setDate(date != null ? TimeUtils.toDate(TimeUtils.toStartingDateTime(date)) : null);
			custom.setUpdateType(updateType);
			return custom;
		}
	}

	@PostMapping("{projectId}")
	@ResponseBody
	public ResponseWrapper<List<BucketElement>> saveCustomChanges(Map<String, Object> model, @PartitionKey String partitionKey,
			@PathVariable String projectId, @RequestBody BucketElementCustomChanges changes) {
		ResponseWrapper<List<BucketElement>> response = new ResponseWrapper<>();
		// The code is set to OK up front, and the catch block below overwrites it with CODE_ERROR
		// on any failure.
		response.setCode(ResponseBase.CODE_OK);
		try {
			// toCustom runs inside the try, so a conversion failure is also reported as an error
			// response instead of escaping the handler.
			List<BucketElement> elements = elementService.updateBucketElementCustom(partitionKey, projectId, changes.toCustom(), changes.getBeids());
			response.setResponse(elements);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}

		return response;
	}

	@GetMapping("{projectId}")
	@ResponseBody
	public ResponseEntity<Map<String, List<?>>> customAvailableMap(@PartitionKey String partitionKey, @PathVariable String projectId) {
		// The project's partition key, exclusion id and altitude setting all come from the cache,
		// not from the request.
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		return ResponseEntity.ok(elementService.listBucketElementCustomProperties(merged.getPartitionKey(),
			projectId, merged.getExclusionId(), merged.getAltitude()));
	}

}
