/*
 * Mutable holder of criteria for searching bucket elements: tag and exclusion lists each paired
 * with a boolean operator flag, bucket and mime group lists, a name, date and altitude ranges, a
 * state, a counter choice, an analysis id and a storage display flag. Helper methods repackage
 * these into the filter objects used by the query side. Tags and exclusions become
 * FilterAndOpUtils options, and the two ranges plus a caller-given offset become one
 * ProjectElementService.ItemCustomFilter. Any field may be left null, and the range helpers then
 * yield null bounds instead of failing.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.projects.repository.ProjectsRepository;
import co.melnoria.projects.util.FilterAndOpUtils;

import java.time.LocalDate;
import java.util.List;

public class BucketElementSearchRequest {

    private List<String> tags;
    /**
     * Read only by filterOptionTag, which passes it together with the tag list.
     */
    private boolean tagsAndOp;

    private ProjectsRepository.ExclusionTarget exclusionTarget;
    private String exclusionView;
    private List<String> exclusions;
    /**
     * Read only by filterOptionExclusion, which passes it with the exclusion list.
     */
    private boolean exclusionsAndOp;

    private List<String> buckets;
    private List<String> mimeGroups;

    private String name;
    private DateRangeFilter dates;
    private DecimalRangeFilter altitudes;
    private State state;
    private Counter counter;

    private String analysisId;

    /**
     * Defaults to false, so a new request reports notStorageShowAll as true until the flag is set.
     */
    private boolean storageShowAll;

    /**
     * The request holds a single State, so at most one of these conditions is chosen per search.
     * Each isX helper is an equality test against one constant.
     */
    enum State {

        USED, NOT_USED, WITH_NO_DATE, WITH_NO_ALTITUDE, WITH_NO_DATA;

        public boolean isUsed() {
            return this.equals(USED);
        }

        public boolean notUsed() {
            return this.equals(NOT_USED);
        }

        public boolean isWithNoDate() {
            return this.equals(WITH_NO_DATE);
        }

        public boolean isWithNoAltitude() {
            return this.equals(WITH_NO_ALTITUDE);
        }

        public boolean isWithNoData() {
            return this.equals(WITH_NO_DATA);
        }

    }

    enum Counter {
        PROJECT, TREE
    }

    /**
     * Both bounds are dates without time, and either may be null when the range is open on that
     * side.
     */
    public static class DateRangeFilter {

        private LocalDate from;
        private LocalDate to;

        public LocalDate getFrom() {
            return from;
        }

        public void setFrom(LocalDate from) {
            this.from = from;
        }

        public LocalDate getTo() {
            return to;
        }

        public void setTo(LocalDate to) {
            this.to = to;
        }

    }

    /**
     * Boxed Doubles, so an unset bound stays null rather than reading as 0.0.
     */
    public static class DecimalRangeFilter {

        private Double from;
        private Double to;

        public Double getFrom() {
            return from;
        }

        public void setFrom(Double from) {
            this.from = from;
        }

        public Double getTo() {
            return to;
        }

        public void setTo(Double to) {
            this.to = to;
        }

    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public boolean isTagsAndOp() {
        return tagsAndOp;
    }

    public void setTagsAndOp(boolean tagsAndOp) {
        this.tagsAndOp = tagsAndOp;
    }

    public ProjectsRepository.ExclusionTarget getExclusionTarget() {
        return exclusionTarget;
    }

    public void setExclusionTarget(ProjectsRepository.ExclusionTarget exclusionTarget) {
        this.exclusionTarget = exclusionTarget;
    }

    public String getExclusionView() {
        return exclusionView;
    }

    public void setExclusionView(String exclusionView) {
        this.exclusionView = exclusionView;
    }

    public List<String> getExclusions() {
        return exclusions;
    }

    public void setExclusions(List<String> exclusions) {
        this.exclusions = exclusions;
    }

    public boolean isExclusionsAndOp() {
        return exclusionsAndOp;
    }

    public void setExclusionsAndOp(boolean exclusionsAndOp) {
        this.exclusionsAndOp = exclusionsAndOp;
    }

    public List<String> getBuckets() {
        return buckets;
    }

    public void setBuckets(List<String> buckets) {
        this.buckets = buckets;
    }

    public List<String> getMimeGroups() {
        return mimeGroups;
    }

    public void setMimeGroups(List<String> mimeGroups) {
        this.mimeGroups = mimeGroups;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DateRangeFilter getDates() {
        return dates;
    }

    public void setDates(DateRangeFilter dates) {
        this.dates = dates;
    }

    public DecimalRangeFilter getAltitudes() {
        return altitudes;
    }

    public void setAltitudes(DecimalRangeFilter altitudes) {
        this.altitudes = altitudes;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Counter getCounter() {
        return counter;
    }

    public void setCounter(Counter counter) {
        this.counter = counter;
    }

    public String getAnalysisId() {
        return analysisId;
    }

    public void setAnalysisId(String analysisId) {
        this.analysisId = analysisId;
    }

    public boolean isStorageShowAll() {
        return storageShowAll;
    }

    /**
     * The inverse of isStorageShowAll, for callers that test the negative case.
     */
    public boolean notStorageShowAll() {
        return !isStorageShowAll();
    }

    public void setStorageShowAll(boolean storageShowAll) {
        this.storageShowAll = storageShowAll;
    }

    /**
     * A new option object is built on each call from the current field values.
     */
    public FilterAndOpUtils.FilterOptionTag filterOptionTag() {
        return new FilterAndOpUtils.FilterOptionTag(this.tags, this.tagsAndOp);
    }

    public FilterAndOpUtils.FilterOptionExclusion filterOptionExclusion() {
        return new FilterAndOpUtils.FilterOptionExclusion(this.exclusions, this.exclusionsAndOp);
    }

    /**
     * The offset is not stored on the request and must come from the caller. For example, dates
     * null and altitudes from 100.0 with no upper bound give (null, null, 100.0, null, offset).
     */
    public ProjectElementService.ItemCustomFilter itemCustomFilter(Double offset) {
        return new ProjectElementService.ItemCustomFilter(dateFrom(), dateTo(), altitudeFrom(), altitudeTo(), offset);
    }

    /**
     * These four getters guard against a missing range object and return null in that case, so
     * itemCustomFilter never dereferences null.
     */
    private LocalDate dateFrom() {
        return this.dates != null ? this.dates.getFrom() : null;
    }

    private LocalDate dateTo() {
        return this.dates != null ? this.dates.getTo() : null;
    }

    private Double altitudeFrom() {
        return this.altitudes != null ? this.altitudes.getFrom() : null;
    }

    private Double altitudeTo() {
        return this.altitudes != null ? this.altitudes.getTo() : null;
    }

}
