/*
 * Builds the slide show configuration for an image viewer: an ordered list of Zoomify slide
 * configs plus the position of the starting image. resolveSliderConfig first checks that the start
 * element exists and is an image, then selects a source by origin. For REPO, the payload is
 * URL-decoded JSON parsed into a search request, and the search results are sorted by the slide
 * comparator. For HS, the payload is a hotspot id, and the hotspot's links are narrowed to images.
 * Both paths end in the list-based resolveSliderConfig. Internal calls go through the Spring bean
 * so the class-level transaction proxy applies.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.BucketElementNotFoundException;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.session.Comparators;
import co.melnoria.plantview.local.components.zoomify.ZoomifyConfig;
import co.melnoria.plantview.local.components.zoomify.service.ZoomifyService;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotLink;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SliderService implements ApplicationContextAware {

    /**
     * REPO marks a payload that is an encoded search request; HS marks a payload that is a hotspot
     * id.
     */
    public enum Origin {
        REPO, HS
    }


    /**
     * resolveSliderConfig fills the fields directly; startIndex is the position of startId within
     * slides.
     */
    public class SliderConfig {

        protected int startIndex;
        protected BucketElementId startId;
        protected List<ZoomifyConfig> slides;

        public int getStartIndex() {
            return startIndex;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public BucketElementId getStartId() {
            return startId;
        }

        public void setStartId(BucketElementId startId) {
            this.startId = startId;
        }

        public List<ZoomifyConfig> getSlides() {
            return slides;
        }

        public void setSlides(List<ZoomifyConfig> slides) {
            this.slides = slides;
        }

    }

    protected static final Logger logger = LoggerFactory.getLogger(ZoomifyService.class);

    @Autowired
    private BucketElementSearchService searchService;
    @Autowired
    private ProjectElementService elementService;
    @Autowired
    private ZoomifyService zoomifyService;
    @Autowired
    private ObjectMapper objectMapper;

    private ApplicationContext applicationContext;

    public SliderConfig resolveSliderConfig(ProjectMerged merged, BucketElementId startId, Origin origin, String originPayload) {
        // The proxied bean is looked up once and reused for every step of this call.
        final SliderService self = self();

        // Initial checks: startId is an image and it exists in DB
        self.initialChecks(merged.getPartitionKey(), merged, startId);

        // Any origin other than REPO, including null, takes the hotspot branch.
        if(Origin.REPO.equals(origin)) {
            BucketElementSearchRequest searchRequest = self.parseRepoPayload(merged, startId, originPayload);
            return self.resolveRepositorySliderConfig(merged, startId, searchRequest);
        } else { // HS
            return self.resolveHotspotLinkSliderConfig(merged, startId, originPayload);
        }
    }

    public SliderConfig resolveRepositorySliderConfig(ProjectMerged merged, BucketElementId startId, BucketElementSearchRequest searchRequest) {
        List<BucketElementSearchService.BucketElementItem> bucketElements = searchService.search(merged, searchRequest);
        // Sorting happens in place before slides are built, so slide indices follow the
        // comparator's order.
        Collections.sort(bucketElements, Comparators.slideBucketElementComparator);
        return self().resolveSliderConfig(merged, startId, bucketElements);
    }

    public SliderConfig resolveHotspotLinkSliderConfig(ProjectMerged merged, BucketElementId startId, String hotspotId) {
        ProjectHotspot hotspot = elementService.selectHotspot(merged, hotspotId);
        // A missing hotspot is reported as the start element not being found, so callers deal with
        // a single exception type.
        if(hotspot == null) {
            throw new BucketElementNotFoundException(merged, startId);
        }

        // Links whose element is not an image are dropped, and the remaining elements keep the
        // hotspot's link order.
        List<BucketElement> linkedElements = hotspot.getLinks().stream()
                .filter(link -> MimeTypes.isImage(link.getBucketElement()))
                .map(ProjectHotspotLink::getBucketElement)
                .collect(Collectors.toList());

        return self().resolveSliderConfig(merged, startId, linkedElements);
    }

    public SliderConfig resolveSliderConfig(ProjectMerged merged, BucketElementId startId, List<? extends BucketElement> bucketElements) {
        // An empty source list cannot contain the start element, so it fails early.
        if(bucketElements.isEmpty()) {
            throw new BucketElementNotFoundException(merged, startId);
        }

        List<ZoomifyConfig> slides = new ArrayList<>(bucketElements.size());
        // -1 acts as a sentinel meaning the start element has not been seen yet.
        int startIndex = -1;
        int index = 0;
        // index advances in step with i, so each slide is resolved with its own position. Example:
        // for elements [A, B, C] with startId B, the slides get indices 0, 1, 2 and startIndex is
        // 1.
        for(int i = 0, imax = bucketElements.size(); i < imax; i++) {
            BucketElement bucketElement = bucketElements.get(index);
            // Only the first match is taken, so a repeated id keeps its earliest position.
            if(startIndex == -1 && bucketElement.getId().equals(startId)) {
                startIndex = index;
            }

            ZoomifyConfig slide = zoomifyService.resolveSlideConfiguration(merged, bucketElement, index);
            slides.add(slide);
            index++;
        }

        // The start image can exist and still be absent from this list, for example when the
        // search or the hotspot links do not include it; that case also fails.
        if(startIndex == -1) {
            throw new BucketElementNotFoundException(merged, startId);
        }

        SliderConfig sliderConfig = new SliderConfig();
        sliderConfig.startIndex = startIndex;
        sliderConfig.startId = startId;
        sliderConfig.slides = slides;

        return sliderConfig;
    }

    public void initialChecks(String partitionKey, ProjectMerged merged, BucketElementId startId) {
        // Check if startId is an image that exist in DB
        BucketElement startingElement = elementService.selectBucketElementMicro(partitionKey, startId);
        // Passes only when the element both exists and has an image MIME type.
        if(startingElement != null && MimeTypes.isImage(startingElement)) {
            return;
        }

        throw new BucketElementNotFoundException(merged, startId);
    }

    public BucketElementSearchRequest parseRepoPayload(ProjectMerged merged, BucketElementId startId, String payload) {
        try {
            // The payload is URL-decoded as UTF-8 before JSON parsing; URLDecoder turns '+' into a
            // space.
            String decodedJson = URLDecoder.decode(payload, StandardCharsets.UTF_8.toString());
            return objectMapper.readValue(decodedJson, BucketElementSearchRequest.class);
        } catch (Exception e) {
            logger.info("Repository payload is not valid: {}", payload);
            logger.warn("-------------------------- {}", ThrowableUtils.resolveCauseMessageOrPrint(e));
            throw new BucketElementNotFoundException(merged, startId);
        }
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    private SliderService self() {
        return applicationContext.getBean(SliderService.class);
    }
}
