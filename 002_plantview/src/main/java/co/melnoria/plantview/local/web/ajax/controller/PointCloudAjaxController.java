/*
 * Spring controller under "ajax/pointcloud" that answers point-cloud scan requests: the file
 * header, a single point found by pixel or by yaw/pitch, the tilt correction of a scan, and a
 * tolerance check of client-supplied candidates. Each public endpoint returns a Callable, so
 * Spring MVC runs the work off the request thread. Each Callable resolves the project through
 * localCache, looks up the element through elementService, and hands off to a private helper. The
 * helpers resolve the file path, require a regular file, hold a read Permit from ioService for the
 * whole read, and report failures inside a 200 response through ResponseWrapper codes rather than
 * HTTP status.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.e57.exception.E57IndexOutOfBoundsException;
import co.melnoria.e57.spi.H;
import co.melnoria.e57.spi.P;
import co.melnoria.e57.spi.Spi;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry.FileUpdatingException;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry.Permit;
import co.melnoria.plantview.local.components.pointcloud.engines.tolerance.ToleranceCandidate;
import co.melnoria.plantview.local.components.pointcloud.engines.tolerance.ToleranceResponse;
import co.melnoria.plantview.local.components.pointcloud.reader.PointCloudReader;
import co.melnoria.plantview.local.components.pointcloud.reader.TiltCorrection;
import co.melnoria.plantview.local.components.pointcloud.service.ProjectElementToleranceService;
import co.melnoria.plantview.local.components.pointcloud.service.TiltCorrectionService;
import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver.PartitionKey;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.ProjectElement;
import co.melnoria.projects.domain.ProjectElementNode;

import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("ajax/pointcloud")
public class PointCloudAjaxController {
	
	/**
	 * Marker for the two lookup styles; the private readScanPoint branches on type() and then
	 * casts, so type() must agree with the implementing class or the cast fails.
	 */
	static interface ReadRequest<T> {
		public enum Type { XY, YAWPITCH }
		public Type type();
	}
	
	/**
	 * Pixel lookup: x and y go straight to Spi.relative(path, x, y) with no scaling.
	 */
	static class XYRequest implements ReadRequest<Integer> {
		int x;
		int y;
		public Type type() { return Type.XY; }
		XYRequest(int x, int y) {
			this.x = x;
			this.y = y;
		}
		/**
		 * Static factory so call sites read as XYRequest.using(x, y).
		 */
		static XYRequest using(int x, int y) {
			return new XYRequest(x, y);
		}
		/**
		 * Used only in the generic-failure log line of readScanPoint, to show which coordinates
		 * were asked for.
		 */
		@Override
		public String toString() {
			return "XYRequest [x=" + x + ", y=" + y + "]";
		}
	}
	
	/**
	 * Angle lookup: unlike XYRequest, it also needs the element's width and height to turn yaw and
	 * pitch into a point.
	 */
	static class YawPitchRequest implements ReadRequest<Float> {
		float yaw;
		float pitch;
		public Type type() { return Type.YAWPITCH; }
		YawPitchRequest(float yaw, float pitch) {
			this.yaw = yaw;
			this.pitch = pitch;
		}
		static YawPitchRequest using(float yaw, float pitch) {
			return new YawPitchRequest(yaw, pitch);
		}
		@Override
		public String toString() {
			return "YawPitchRequest [yaw=" + yaw + ", pitch=" + pitch + "]";
		}
	}
	
	
	/**
	 * Log lines across the helpers share the pattern partitionKey@projectId#bucketHash/hash, so
	 * one scan can be followed through warn, error and debug output.
	 */
	protected static final Logger logger = LoggerFactory.getLogger(PointCloudAjaxController.class);
	
	/**
	 * Injected collaborators; ioService both maps an element to its local file and hands out the
	 * read permits that every helper takes before touching that file.
	 */
	@Autowired private IOService ioService;
	@Autowired private ProjectElementService elementService;
	@Autowired private LocalProjectCache localCache;
	@Autowired private LocalMessages messages;
	@Autowired private ProjectElementToleranceService toleranceService;
	@Autowired private TiltCorrectionService tiltCorrectionService;
	


// m e r g e d   S C A N   M E T H O D
// m e r g e d   S C A N   M E T H O D
// m e r g e d   S C A N   M E T H O D 
	
	//	Read pointcloud by bucketElementId
	
	@ResponseBody
	@GetMapping(value = "{projectId}/{bucketHash:.+}/{hash:.+}")
	public Callable<ResponseEntity<?>> getHeader(
			@PartitionKey final String partitionKey,
			@PathVariable final String projectId,
			@PathVariable final String bucketHash, 
			@PathVariable final String hash) {
		// Mapped to the three-segment path with no query parameters; the ".+" patterns keep dotted
		// hashes whole instead of letting Spring strip a trailing suffix, and the overloads below
		// claim the same path only when x/y or yaw/pitch are present.
		return new Callable<ResponseEntity<?>>() {
			@Override
			public ResponseEntity<?> call() throws Exception {
				ProjectMerged merged = localCache.getProject(partitionKey, projectId);
				// The element is addressed by the composite id (projectId, bucketHash, hash) and
				// read through the partition key of the cached project, not the raw request key.
				BucketElement bucketElement = elementService.selectBucketElementMicro(merged.getPartitionKey(), 
						BaseBucketElement.BucketElementId.with(projectId, bucketHash, hash));
				return readScanHeader(merged, bucketElement);
			}
		};
	}
	

	
	/**
	 * Same path as getHeader; Spring picks this mapping because its params condition matches, e.g.
	 * ".../p/b/h?x=10&y=20" becomes XYRequest(10, 20).
	 */
	@ResponseBody
	@GetMapping(value = "{projectId}/{bucketHash:.+}/{hash:.+}", params = { "x", "y"})
	public Callable<ResponseEntity<?>> getPoint(
			@PartitionKey final String partitionKey,
			@PathVariable final String projectId,
			@PathVariable final String bucketHash, 
			@PathVariable final String hash,
			@RequestParam final int x, 
			@RequestParam final int y
			) {
		
		return new Callable<ResponseEntity<?>>() {
			@Override
			public ResponseEntity<?> call() throws Exception {
				ProjectMerged merged = localCache.getProject(partitionKey, projectId);
				BucketElement bucketElement = elementService.selectBucketElementMicro(merged.getPartitionKey(), 
						BaseBucketElement.BucketElementId.with(projectId, bucketHash, hash));
				// Resolves to the private three-argument readScanPoint, since no public overload
				// takes (ProjectMerged, BucketElement, ReadRequest).
				return readScanPoint(merged, bucketElement, XYRequest.using(x,y));
			}
		};
	}

	@ResponseBody
	@GetMapping(value = "{projectId}/{elementUuid}", params = { "x", "y"})
	public Callable<ResponseEntity<?>> readScanPoint(
			@PartitionKey final String partitionKey,
			@PathVariable final String projectId,
			@PathVariable final String elementUuid,
			@RequestParam final int x, 
			@RequestParam final int y
			) {
		
		return new Callable<ResponseEntity<?>>() {
			@Override
			public ResponseEntity<?> call() throws Exception {
				ProjectMerged merged = localCache.getProject(partitionKey, projectId);
				// Lookup by project id plus element UUID; the method name is spelled as the
				// service declares it.
				BucketElement bucketElement = elementService.selectBucketElemenMicroByElementUuid(merged.getPartitionKey(), 
						projectId, elementUuid);
				return readScanPoint(merged, bucketElement, XYRequest.using(x,y));
			}
		};
		
	}
	
	
	

	/**
	 * Angle variant of the hash-addressed lookup; a request such as "?yaw=1.5&pitch=-0.2" becomes
	 * YawPitchRequest(1.5, -0.2).
	 */
	@ResponseBody
	@GetMapping(value = "{projectId}/{bucketHash:.+}/{hash:.+}", params = { "yaw", "pitch"})
	public Callable<ResponseEntity<?>> getPoint(
			@PartitionKey final String partitionKey,
			@PathVariable final String projectId,
			@PathVariable final String bucketHash,
			@PathVariable final String hash,
			@RequestParam final float yaw,
			@RequestParam final float pitch) {
		
		return new Callable<ResponseEntity<?>>() {
			@Override
			public ResponseEntity<?> call() throws Exception {
				ProjectMerged merged = localCache.getProject(partitionKey, projectId);
				BucketElement bucketElement = elementService.selectBucketElementMicro(merged.getPartitionKey(), 
						BaseBucketElement.BucketElementId.with(projectId, bucketHash, hash));
				return readScanPoint(merged, bucketElement, YawPitchRequest.using(yaw,pitch));
			}
		};
	}
	
	/**
	 * Angle variant of the UUID-addressed lookup; it differs from the pixel one only in its params
	 * condition and float parameters.
	 */
	@ResponseBody
	@GetMapping(value = "{projectId}/{elementUuid}", params = { "yaw", "pitch"})
	public Callable<ResponseEntity<?>> readScanPoint(
			@PartitionKey final String partitionKey,
			@PathVariable final String projectId,
			@PathVariable final String elementUuid,
			@RequestParam final float yaw,
			@RequestParam final float pitch) {
		
		return new Callable<ResponseEntity<?>>() {
			@Override
			public ResponseEntity<?> call() throws Exception {
				ProjectMerged merged = localCache.getProject(partitionKey, projectId);
				BucketElement bucketElement = elementService.selectBucketElemenMicroByElementUuid(merged.getPartitionKey(), 
						projectId, elementUuid);
				return readScanPoint(merged, bucketElement, YawPitchRequest.using(yaw,pitch));
			}
		};
		
	}
	

	
	/**
	 * The "tilt" parameter must be present for this mapping to match, but its value is never read.
	 */
	@ResponseBody
	@GetMapping(value = "{projectId}/{elementUuid}", params = { "tilt" })
	public Callable<ResponseEntity<?>> tiltCorrection(
			@PartitionKey final String partitionKey,
			@PathVariable final String projectId,
			@PathVariable final String elementUuid
		) {
		return new Callable<ResponseEntity<?>>() {
			@Override
			public ResponseEntity<?> call() throws Exception {
				ProjectMerged merged = localCache.getProject(partitionKey, projectId);
				// Uses the full element lookup rather than the Micro one used for point reads.
				BucketElement bucketElement = elementService.selectBucketElementByElementUuid(merged.getPartitionKey(), 
						projectId, elementUuid);
				// Starts from NONE so that a missing element or one of another mime type still
				// gets an ok answer carrying NONE's degrees and matrix.
				TiltCorrection correction = TiltCorrection.NONE;
				// Only PVZ and VPZ elements are asked for a correction; the null check comes first
				// so the mime checks never see null.
				if (bucketElement != null && (MimeTypes.PVZ.is(bucketElement) || MimeTypes.VPZ.is(bucketElement))) {
					correction = tiltCorrectionService.correctionOf(merged, bucketElement);
				}
				// Sent as a plain map so the client receives exactly the keys tiltDegrees and
				// matrix.
				Map<String, Object> tilt = new HashMap<String, Object>();
				tilt.put("tiltDegrees", correction.getTiltDegrees());
				tilt.put("matrix", correction.getMatrix());
				
				return ResponseEntity.ok().body(ResponseWrapper.wrapOk(tilt));
			}
		};
	}
	
	/**
	 * JSON body item of the tolerance request, bound by Jackson through the getters and setters.
	 */
	public static class ToleranceCandidateDTO {
		//  payload data format sent by client side 
		
		protected ProjectElement neighbour;
		protected Coords coords;
		protected SpaceAxesDTO axes;
		
		/**
		 * Angles as the client sends them, held as doubles and turned into a
		 * LayerLocatorService.SpaceAxes only when a candidate is built.
		 */
		public static class SpaceAxesDTO {
			protected double yaw;
			protected double pitch;
			
			public double getYaw() {
				return yaw;
			}
			public void setYaw(double yaw) {
				this.yaw = yaw;
			}
			public double getPitch() {
				return pitch;
			}
			public void setPitch(double pitch) {
				this.pitch = pitch;
			}
			
			/**
			 * Makes a new SpaceAxes from the current yaw and pitch on every call.
			 */
			public LayerLocatorService.SpaceAxes toSpaceAxes() {
				return LayerLocatorService.SpaceAxes.with(yaw, pitch);
			}
		}
		public ProjectElement getNeighbour() {
			return neighbour;
		}
		public void setNeighbour(ProjectElement neighbour) {
			this.neighbour = neighbour;
		}
		public Coords getCoords() {
			return coords;
		}
		public void setCoords(Coords coords) {
			this.coords = coords;
		}
		public SpaceAxesDTO getAxes() {
			return axes;
		}
		public void setAxes(SpaceAxesDTO axes) {
			this.axes = axes;
		}
		
		/**
		 * Tilt is applied to the client's axes before the candidate is built, so the tolerance
		 * engine works in corrected space; axes must be present in the payload because it is
		 * dereferenced here.
		 */
		public ToleranceCandidate toCandidate(int index, TiltCorrection tilt) {
			return new ToleranceCandidate(index,
					neighbour, 
					coords, 
					tilt.apply(axes.toSpaceAxes()));
		}
	}
	
	/**
	 * POST with a "tolerance" query value and a JSON array of candidates; the element is addressed
	 * by UUID as in the other two-segment routes.
	 */
	@ResponseBody
	@PostMapping(value = "{projectId}/{elementUuid}", params = { "tolerance" })
	public Callable<ResponseEntity<?>> filterByTolerance(
			@PartitionKey final String partitionKey,
			@PathVariable final String projectId,
			@PathVariable final String elementUuid,
			@RequestParam final float tolerance,
			@RequestBody final List<ToleranceCandidateDTO> axesList
			) {
		return new Callable<ResponseEntity<?>>() {
			@Override
			public ResponseEntity<?> call() throws Exception {
				ProjectMerged merged = localCache.getProject(partitionKey, projectId);
				// The node, not just its bucket element, is loaded because the tolerance service
				// validates against the scan node.
				ProjectElementNode scan = elementService.selectProjectElementNodeEssential(merged, elementUuid);
				return filterAxesByTolerance(merged, scan, axesList, tolerance);
			}
		};
		
	}

// h e l p e r    M E T H O D S
// h e l p e r    M E T H O D S
// h e l p e r    M E T H O D S
	
	private ResponseEntity<?> readScanPoint(
			final ProjectMerged projectMerged, final BucketElement bucketElement,
			final ReadRequest<?> request) {
		// Path comes from the project's local folder plus the element; a missing or non-regular
		// file skips the read and answers with code 400 and the absolute path.
		Path scanPath = ioService.elementPath(projectMerged.localPath(), projectMerged.getProject(), bucketElement);
		if (Files.isRegularFile(scanPath)) {
			// Try-with-resources releases the permit on every return below; beginRead throws
			// FileUpdatingException while the file is being updated, which is answered by
			// fileUpdating.
			try (Permit read = ioService.beginRead(scanPath)) {
				Optional<P> scanPointOpt = Optional.empty();
				if (ReadRequest.Type.XY.equals(request.type())) {
					XYRequest xyRequest = XYRequest.class.cast(request);
					scanPointOpt = Spi.relative(scanPath, xyRequest.x, xyRequest.y);
				} else {
					YawPitchRequest yawPitchRequest = YawPitchRequest.class.cast(request);
					// Width and height are cut to int by intValue before being passed along with
					// the angles.
					scanPointOpt = Spi.relative(scanPath, 
							bucketElement.getDimension().getWidth().intValue(), 
							bucketElement.getDimension().getHeight().intValue(),
							yawPitchRequest.yaw, 
							yawPitchRequest.pitch);
				}
				// An empty Optional leaves the try block and falls through to the NOT_FOUND answer
				// after it.
				if (scanPointOpt.isPresent()) {
					return ResponseEntity.ok().body(ResponseWrapper.wrapOk(scanPointOpt.get()));
				} 
			} catch (FileUpdatingException e) {
				return fileUpdating(projectMerged, bucketElement);
			} catch (E57IndexOutOfBoundsException e) {
				logger.warn("{}@{}#{}/{}: {}", 
						projectMerged.getPartitionKey(), 
						bucketElement.getId().getProjectId(), 
						bucketElement.getId().getBucketHash(), 
						bucketElement.getId().getHash(),
						e.getMessage());
				// The second wrapped value, 8, is passed through as it stands.
				return ResponseEntity.ok().body(ResponseWrapper.wrap(Integer.valueOf(HttpStatus.BAD_REQUEST.value()), 
						Integer.valueOf(8),
						e.getMessage()));
			} catch (Exception e) {
				// Any other failure is logged with the request text and answered with a generic
				// localized message, not the exception text.
				logger.error("{}@{}#{}/{} + {}: {}", 
						projectMerged.getPartitionKey(), 
						bucketElement.getId().getProjectId(), 
						bucketElement.getId().getBucketHash(), 
						bucketElement.getId().getHash(),
						request.toString(),
						e.getMessage());
				return ResponseEntity.ok().body(ResponseWrapper.wrapKo(
						Integer.valueOf(HttpStatus.INTERNAL_SERVER_ERROR.value()), 
						messages.somethingWentWrong()));
			}
			// Reached only when no point came back; 404 is paired with the value 4.
			return ResponseEntity.ok().body(ResponseWrapper.wrap(Integer.valueOf(HttpStatus.NOT_FOUND.value()), 
					Integer.valueOf(4)));
		} else {
			logger.warn("{}@{}#{}/{}: file not found {}", 
					projectMerged.getPartitionKey(), 
					bucketElement.getId().getProjectId(), 
					bucketElement.getId().getBucketHash(), 
					bucketElement.getId().getHash(),
					scanPath.toAbsolutePath().toString());
			return ResponseEntity.ok().body(ResponseWrapper.wrapKo(
					Integer.valueOf(HttpStatus.BAD_REQUEST.value()), 
					scanPath.toAbsolutePath().toString()));
		}
	}
	
	/**
	 * Same file and permit checks as readScanPoint, but it opens its own channel to read the
	 * header, with no coordinate input.
	 */
	private ResponseEntity<?> readScanHeader(
			final ProjectMerged projectMerged, final BucketElement bucketElement) {
		Path pvzPath = ioService.elementPath(projectMerged.localPath(), projectMerged.getProject(), bucketElement);
		if (Files.isRegularFile(pvzPath)) {
			try (Permit read = ioService.beginRead(pvzPath)) {
				// The channel is closed before the permit, since inner resources close first.
				try (SeekableByteChannel channel = Files.newByteChannel(pvzPath, StandardOpenOption.READ)) {
					H h = Spi.read(channel);
					return ResponseEntity.ok().body(ResponseWrapper.wrapOk(h));
				}
			} catch (FileUpdatingException e) {
				return fileUpdating(projectMerged, bucketElement);
			} catch (Exception e) {
				logger.error("{}@{}#{}/{}: {}", 
						projectMerged.getPartitionKey(), 
						bucketElement.getId().getProjectId(), 
						bucketElement.getId().getBucketHash(), 
						bucketElement.getId().getHash(),
						e.getMessage());
				return ResponseEntity.ok().body(ResponseWrapper.wrapKo(
						Integer.valueOf(HttpStatus.INTERNAL_SERVER_ERROR.value()), 
						messages.somethingWentWrong()));
			}
		} else {
			logger.warn("{}@{}#{}/{}: file not found {}", 
					projectMerged.getPartitionKey(), 
					bucketElement.getId().getProjectId(), 
					bucketElement.getId().getBucketHash(), 
					bucketElement.getId().getHash(),
					pvzPath.toAbsolutePath().toString());
			return ResponseEntity.ok().body(ResponseWrapper.wrapKo(
					Integer.valueOf(HttpStatus.BAD_REQUEST.value()), 
					pvzPath.toAbsolutePath().toString()));
		}
	}
	
	/**
	 * Opens the scan only long enough to read its elevation range and tilt correction, then
	 * validates candidates against the path after the reader is closed but while the permit is
	 * still held.
	 */
	private ResponseEntity<?> filterAxesByTolerance(
			final ProjectMerged projectMerged, 
			final ProjectElementNode scan,
			final List<ToleranceCandidateDTO> candidateList,
			float tolerance) 
	{
		BucketElement bucketElement = scan.getBucketElement();
		Path scanPath = ioService.elementPath(projectMerged.localPath(), projectMerged.getProject(), bucketElement);
		if (Files.isRegularFile(scanPath)) {
			try (Permit read = ioService.beginRead(scanPath)) {
				// Stays null when the reader reports no elevation range, and that null is passed
				// on to the tolerance service as is.
				float[] elevationRange = null;
				TiltCorrection tilt;
				try (PointCloudReader reader = PointCloudReader.open(bucketElement, scanPath)) {
					elevationRange = reader.elevationRange().orElse(null);
					tilt = tiltCorrectionService.correctionOf(projectMerged, bucketElement, reader);
				} catch (Exception readError) {
					logger.error("{}@{}#{}/{}: {}", 
						projectMerged.getPartitionKey(), 
						bucketElement.getId().getProjectId(), 
						bucketElement.getId().getBucketHash(), 
						bucketElement.getId().getHash(),
						readError.getMessage());
					return ResponseEntity.ok().body(ResponseWrapper.wrapKo(
							Integer.valueOf(HttpStatus.INTERNAL_SERVER_ERROR.value()), 
							messages.somethingWentWrong()));
				}
				// Each candidate carries its position in the posted list: three DTOs become
				// candidates with indexes 0, 1 and 2.
				List<ToleranceCandidate> candidates = IntStream.range(0, candidateList.size()).boxed()
							.map(i->candidateList.get(i).toCandidate(i, tilt))
							.collect(Collectors.toList());
				ToleranceResponse response = toleranceService.validateElementNodes(
						projectMerged, scan, 
						scanPath,
						elevationRange,
						candidates,
						tolerance
					);
				// Only the valid indexes from the service's response are sent back.
				return ResponseEntity.ok().body(ResponseWrapper.wrapOk(response.getValidIndexes()));
			} catch (FileUpdatingException e) {
				return fileUpdating(projectMerged, bucketElement);
			}
		} else {
			// Logs the scan's UUID as well, because this helper is reached from a node rather than
			// a hash-addressed element.
			logger.warn("{}@{}@{}#{}/{}: file not found {}", 
					projectMerged.getPartitionKey(), 
					scan.getId().getProjectId(),
					scan.getId().getUuid(),
					bucketElement.getId().getBucketHash(), 
					bucketElement.getId().getHash(),
					scanPath.toAbsolutePath().toString());
			return ResponseEntity.ok().body(ResponseWrapper.wrapKo(
					Integer.valueOf(HttpStatus.BAD_REQUEST.value()), 
					scanPath.toAbsolutePath().toString()));
		}

	}
	
	
	/**
	 * Shared answer of all three helpers while a file is being updated; logged at debug level and
	 * returned as 503 paired with 12 and the localized scanUpdating message.
	 */
	private ResponseEntity<?> fileUpdating(final ProjectMerged projectMerged, final BucketElement bucketElement) {
		logger.debug("{}@{}#{}/{}: file is being updated", 
				projectMerged.getPartitionKey(), 
				bucketElement.getId().getProjectId(), 
				bucketElement.getId().getBucketHash(), 
				bucketElement.getId().getHash());
		return ResponseEntity.ok().body(ResponseWrapper.wrap(Integer.valueOf(HttpStatus.SERVICE_UNAVAILABLE.value()), 
				Integer.valueOf(12),  
				messages.scanUpdating()));
	}
	
}
