/*
 * Captures a rectangle of the server machine's own screen, encodes it as PNG in memory and returns
 * it as a file download. The project-scoped endpoint first checks read access (403 if denied) and
 * looks up the bucket element (404 if absent), then names the file after the element plus a
 * timestamp. The bare endpoint names the file by timestamp alone. Both delegate to the protected
 * screenshot method, which refuses with 401 in public server mode before any capture happens.
 */
package co.melnoria.plantview.local.web.controller.reader;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.time.TimeUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.online.ServerModeContextHolder;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.ResponseEntity.BodyBuilder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@WebController
@RequestMapping("snipping")
public class SnippingController {

    @Autowired
    private ProjectElementService elementService;

    @Autowired
    private LocalProjectCache localCache;

    /**
     * The pattern holds no colons or slashes, so the formatted time can go straight into a file
     * name; FastDateFormat is thread-safe, so this one instance can serve concurrent requests.
     */
    protected FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd_HH-mm-ss");

    /**
     * The ".+" patterns keep dots inside a hash in the path variable instead of letting Spring cut
     * them off as a file extension.
     */
    @RequestMapping({ "{projectId}/{bucketHash:.+}/{hash:.+}" })
    public ResponseEntity<?> screenshot(
	    @PathVariable String projectId,
	    @PathVariable String bucketHash,
	    @PathVariable String hash,
	    @RequestParam Integer screenX,
	    @RequestParam Integer screenY,
	    @RequestParam Integer width,
	    @RequestParam Integer height,
	    @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey)
	    throws AWTException,
	    IOException {

	ProjectMerged merged = localCache.getProject(partitionKey, projectId);
	if (merged.canNotRead()) {
	    return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
	}

	BaseBucketElement.BucketElementId bei = BaseBucketElement.BucketElementId.with(projectId, bucketHash, hash);
	// The lookup uses the partition key stored on the cached project, not the key taken from the
	// request.
	BucketElement be = elementService.selectBucketElementLight(merged.getPartitionKey(), bei);
	if (be != null) {
	    // An element named "pump" yields "pump_" followed by the formatted current time; the
	    // ".png" suffix is added later.
	    return screenshot(be.getName().concat("_").concat(sdf.format(TimeUtils.now())),
		    screenX, screenY,
		    width, height);
	}
	return ResponseEntity.notFound().build();
    }

    @RequestMapping
    public ResponseEntity<?> newa(
	    @RequestParam Integer screenX,
	    @RequestParam Integer screenY,
	    @RequestParam Integer width,
	    @RequestParam Integer height,
	    @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey)
	    throws AWTException,
	    IOException {

	// Skips the project and access checks; the server-mode check in the shared method still
	// applies.
	return screenshot(sdf.format(TimeUtils.now()),
		screenX, screenY,
		width, height);
    }

    protected ResponseEntity<?> screenshot(
	    String filename,
	    Integer screenX,
	    Integer screenY,
	    Integer width,
	    Integer height)
	    throws IOException, AWTException {

	// The screen is the server's own: only a caller on this machine (private mode) gets it.
	if (ServerModeContextHolder.getServerMode().isPublic()) {
	    return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
	}
	Rectangle screenRect = new Rectangle(screenX, screenY, width, height);
	// Robot throws a HeadlessException where no display is available, and createScreenCapture
	// rejects a rectangle whose width or height is zero or less.
	BufferedImage capture = new Robot().createScreenCapture(screenRect);

	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	// The image is encoded fully in memory first, so the exact byte count is known for the
	// Content-Length header.
	ImageIO.write(capture, "png", byteArrayOutputStream);

	// The headers make browsers save the body as a download named after the filename argument,
	// instead of showing it inline.
	return ((BodyBuilder) ((BodyBuilder) ResponseEntity.ok()
		.contentLength(byteArrayOutputStream.size())
		.header(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=".concat(filename).concat(".png")))
			.header(HttpHeaders.CONTENT_TYPE, MediaType.IMAGE_PNG_VALUE)).body(byteArrayOutputStream.toByteArray());
    }

}
