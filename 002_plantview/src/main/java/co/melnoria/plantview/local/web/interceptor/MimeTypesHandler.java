/*
 * Exposes MimeTypes lookups to views. The predicate pairs and the name and group lookups delegate
 * to MimeTypes, either by mime type string or by element. Ten JSON maps describing types and
 * groups are serialized once in the constructor and returned as cached strings. Type maps are
 * keyed by mime type and cover only constants that have a type; group maps are keyed by group key
 * and cover every group. Because the JSON is built eagerly, a serialization failure, a duplicate
 * key or a null value stops construction.
 */
package co.melnoria.plantview.local.web.interceptor;

import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.MimeGroup;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class MimeTypesHandler {
    /**
     * Read only by the private builders that the constructor calls.
     */
    private ObjectMapper mapper;
    /**
     * Each is assigned once in the constructor; the getters below return them without
     * reserializing.
     */
    final String typeLayerMapJSON, typeDescJSON, typeGroupDescJSON, typeGroupPriorityJSON,
            typeIconJSON, typeIconStyleJSON, typeStyleJSON, groupJSON, groupDescJSON,
            groupIconStyleJSON;

    public boolean isLayer(String mimeType) {
        return MimeTypes.isLayer(mimeType);
    }

    public boolean notLayer(String mimeType) {
        return !isLayer(mimeType);
    }

    public boolean isMap(String mimeType) {
        return MimeTypes.isMap(mimeType);
    }

    public boolean notMap(String mimeType) {
        return !isMap(mimeType);
    }

    public boolean isFolder(String mimeType) {
        return MimeTypes.isFolder(mimeType);
    }

    public boolean notFolder(String mimeType) {
        return !isFolder(mimeType);
    }

    public boolean isPlaceholder(String mimeType) {
        return MimeTypes.isPlaceholder(mimeType);
    }

    public boolean notPlaceholder(String mimeType) {
        return !isPlaceholder(mimeType);
    }

    public boolean isPano(BucketElement element) {
        return MimeTypes.isPano(element);
    }

    public boolean notPano(final BucketElement element) {
        return !isPano(element);
    }

    public boolean isImage(BucketElement element) {
        return MimeTypes.isImage(element);
    }

    public boolean notImage(final BucketElement element) {
        return !isImage(element);
    }

    public boolean isPdf(String mimeType) {
        return MimeTypes.isPdf(mimeType);
    }

    public boolean isPdf(BucketElement element) {
        return MimeTypes.isPdf(element);
    }

    public boolean notPdf(final BucketElement element) {
        return !isPdf(element);
    }

    public boolean isScan(BucketElement element) {
        return MimeTypes.isScan(element);
    }

    public boolean notScan(final BucketElement element) {
        return !isScan(element);
    }

    public boolean isTruview(BucketElement element) {
        return MimeTypes.TRUVIEW.is(element);
    }

    public boolean notTruview(final BucketElement element) {
        return !isTruview(element);
    }

    public boolean isScalypso(BucketElement element) {
        return MimeTypes.SCALYPSO.is(element);
    }

    public boolean notScalypso(final BucketElement element) {
        return !isScalypso(element);
    }

    public boolean isRecap(BucketElement element) {
        return MimeTypes.RECAP.is(element);
    }

    public boolean notRecap(final BucketElement element) {
        return !isRecap(element);
    }

    public boolean isOnlineType(final BucketElement element) {
        return MimeTypes.isOnlineType(element);
    }

    public boolean isOnlineServingData(final BucketElement element) {
        // Resolves the constant through typeOf and asks it directly, instead of calling a static
        // MimeTypes predicate.
        return typeOf(element).isOnlineServingData();
    }

    public MimeTypes typeOf(BucketElement bucketElement) {
        return MimeTypes.of(bucketElement);
    }

    public MimeTypes typeOf(String mimeType) {
        return MimeTypes.of(mimeType);
    }

    public String typeName(String mimeType) {
        return MimeTypes.typeNameOf(mimeType);
    }

    /**
     * Returns the group constant itself; groupName and groupIcon below go through static helpers
     * keyed by the same string.
     */
    public MimeTypes.Groups groupOf(String key) {
        return MimeTypes.Groups.of(key);
    }

    public String typeGroupName(String mimeType) {
        return MimeTypes.typeGroupNameOf(mimeType);
    }

    public String groupName(String key) {
        return MimeTypes.Groups.groupNameOf(key);
    }

    public String groupIcon(String key) {
        return MimeTypes.Groups.iconOf(key);
    }

    /**
     * Declares JsonProcessingException but only returns the string cached by the constructor, so
     * it cannot throw; the same holds for the getters that follow.
     */
    public String typeLayerMap2Json() throws JsonProcessingException {
        return typeLayerMapJSON;
    }

    public String typeDesc2Json() throws JsonProcessingException {
        return typeDescJSON;
    }

    public String typeGroupDesc2Json() throws JsonProcessingException {
        return typeGroupDescJSON;
    }

    public String typeGroupPriority2Json() throws JsonProcessingException {
        return typeGroupPriorityJSON;
    }

    public String typeIconMap() throws JsonProcessingException {
        return typeIconJSON;
    }

    public String typeIconStyleMap() throws JsonProcessingException {
        return typeIconStyleJSON;
    }

    public String typeStyleMap() throws JsonProcessingException {
        return typeStyleJSON;
    }

    public String groupMap() throws JsonProcessingException {
        return groupJSON;
    }

    public String groupDesc2Json() throws JsonProcessingException {
        return groupDescJSON;
    }

    public String groupIconStyleMap() throws JsonProcessingException {
        return groupIconStyleJSON;
    }

    public MimeTypesHandler(ObjectMapper mapper) {
        // Set first, because every builder called below serializes with it.
        this.mapper = mapper;
        try {
            typeLayerMapJSON = typeLayerMapJSON();
            typeDescJSON = typeDescJSON();
            typeGroupDescJSON = typeGroupDescJSON();
            typeGroupPriorityJSON = typeGroupPriorityJSON();
            typeIconJSON = typeIconJSON();
            typeIconStyleJSON = typeIconStyleJSON();
            typeStyleJSON = typeStyleJSON();
            groupJSON = groupJSON();
            groupDescJSON = groupDescJSON();
            groupIconStyleJSON = groupIconStyleJSON();
        } catch (JsonProcessingException e) {
            // Rethrown unchecked, so a handler whose JSON cannot be built is never created.
            throw new RuntimeException(e);
        }
    }

    private String typeLayerMapJSON() throws JsonProcessingException {
        // Keeps only non-root layer types that have a type, so every value in the map is true and
        // the map works as a set of layer mime types.
        Map<String, Boolean> typeLayerMap = Arrays.stream(MimeTypes.values())
                .filter(t -> t.hasType() && t.nonRoot() && t.isLayer()).
                        collect(Collectors.toMap(MimeTypes::mimeType, MimeTypes::isLayer));
        return mapper.writeValueAsString(typeLayerMap);
    }

    private String typeDescJSON() throws JsonProcessingException {
        // Collectors.toMap throws IllegalStateException if two constants share a mime type and
        // NullPointerException on a null value; neither is caught by the constructor.
        Map<String, String> typeMap = Arrays.stream(MimeTypes.values())
                .filter(MimeTypes::hasType)
                .collect(Collectors.toMap(MimeTypes::mimeType, MimeTypes::typeName));
        return mapper.writeValueAsString(typeMap);
    }

    private String typeGroupDescJSON() throws JsonProcessingException {
        Map<String, String> typeGroupMap = Arrays.stream(MimeTypes.values())
                .filter(MimeTypes::hasType)
                .collect(Collectors.toMap(MimeTypes::mimeType, MimeTypes::typeGroupName));
        return mapper.writeValueAsString(typeGroupMap);
    }

    private String typeGroupPriorityJSON() throws JsonProcessingException {
        // Priorities are serialized as JSON numbers keyed by mime type.
        Map<String, Integer> typeGroupMap = Arrays.stream(MimeTypes.values())
                .filter(MimeTypes::hasType)
                .collect(Collectors.toMap(MimeTypes::mimeType, MimeTypes::typeGroupPriority));
        return mapper.writeValueAsString(typeGroupMap);
    }

    private String typeIconJSON() throws JsonProcessingException {
        // Uses the icon stored on the type object. typeIconJSON below uses the constant's icon(),
        // the value that iconClass in BucketElementFunctions returns.
        Map<String, String> typeIconMap = Arrays.stream(MimeTypes.values())
                .filter(MimeTypes::hasType)
                .collect(Collectors.toMap(MimeTypes::mimeType, t -> t.type().getIcon()));
        return mapper.writeValueAsString(typeIconMap);
    }

    private String typeIconStyleJSON() throws JsonProcessingException {
        Map<String, String> typeIconMap = Arrays.stream(MimeTypes.values())
                .filter(MimeTypes::hasType)
                .collect(Collectors.toMap(MimeTypes::mimeType, t -> t.icon()));
        return mapper.writeValueAsString(typeIconMap);
    }

    private String typeStyleJSON() throws JsonProcessingException {
        // A missing style becomes "", because toMap rejects null values; views therefore always
        // find a string for every type.
        Map<String, String> typeStyleMap = Arrays.stream(MimeTypes.values())
                .filter(MimeTypes::hasType)
                .collect(Collectors.toMap(MimeTypes::mimeType, t -> Optional.ofNullable(t.type().getStyle())
                        .orElse("")));
        return mapper.writeValueAsString(typeStyleMap);
    }

    private String groupJSON() throws JsonProcessingException {
        // Serializes the whole MimeGroup for each key, so this JSON follows MimeGroup's Jackson
        // mapping.
        Map<String, MimeGroup> groupMap = Arrays.stream(MimeTypes.Groups.values())
                .collect(Collectors.toMap(MimeTypes.Groups::key, MimeTypes.Groups::group));
        return mapper.writeValueAsString(groupMap);
    }

    private String groupDescJSON() throws JsonProcessingException {
        Map<String, String> groupMap = Arrays.stream(MimeTypes.Groups.values())
                .collect(Collectors.toMap(MimeTypes.Groups::key, MimeTypes.Groups::groupName));
        return mapper.writeValueAsString(groupMap);
    }

    private String groupIconStyleJSON() throws JsonProcessingException {
        Map<String, String> groupIconStyleMap = Arrays.stream(MimeTypes.Groups.values())
                .collect(Collectors.toMap(MimeTypes.Groups::key, MimeTypes.Groups::icon));
        return mapper.writeValueAsString(groupIconStyleMap);
    }
}
