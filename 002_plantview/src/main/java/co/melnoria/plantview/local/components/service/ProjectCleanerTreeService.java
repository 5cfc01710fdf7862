package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypeService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.MimeGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectCleanerTreeService {

    @Autowired
    private ProjectElementService elementService;

    @Autowired
    private ProjectCleanerService cleanerService;

    @Autowired
    private MimeTypeService mimeTypeService;

    @Autowired
    private LocalMessages messages;

    /**
     * cleaning tree section dependent
     */

    static final String MARGIN_RIGHT = "<span style='margin-right: 5px'></span>";

    /**
     * Method to retrieve and order all elements to display in cleaner tree<br>
     * Ordering is based on elements:<br>
     * 1) GROUPNODE NOT ANALYZED (to update/add) with priority 2<br>
     * - (BucketNode - elements)<br>
     * 2) GROUPNODE NOT_IN_TREE with priority 1, only if complete<br>
     * - (BucketNode - elements)<br>
     *
     * @param complete also add elements not in tree
     * @return ordered list of tree node for cleaning
     */
    public List<JstreeElementNode> elementToCleanTree(ProjectMerged projectMerged, boolean complete) {

        // mimeType checker
        Map<String, MimeGroup> mimeTypeGroupMap = mimeTypeService.getTypeGroupMap();

        // == NODE PROJECT ==
        JstreeElementNode rootNode = JstreeElementNodeFactory.buildRootNode(projectMerged);
        // Flat node list linked by parent ids; the root goes first, then each group followed by
        // its buckets and elements.
        List<JstreeElementNode> nodes = new ArrayList<>();
        nodes.add(rootNode);

        // Sum of both groups; an element present in both is counted twice.
        int totalLength = 0;

        // == GROUP NOT ANALYZED to update/add ==
        totalLength += buildNotAnalyzed(projectMerged, mimeTypeGroupMap, rootNode, nodes);

        if (complete) {
            // == GROUP NOT_IN_TREE ==
            totalLength += buildNotInTree(projectMerged, mimeTypeGroupMap, rootNode, nodes);
        }

        // ADD LENGTH DATA
        rootNode.addData("length", totalLength);

        // add length to text
        JstreeElementNodeFactory.addLengthToText(rootNode, totalLength);

        return nodes;
    }

    private int buildNotAnalyzed(ProjectMerged projectMerged, Map<String, MimeGroup> mimeTypeGroupMap, JstreeElementNode rootNode, List<JstreeElementNode> nodes) {
        int total = 0;

        List<BucketElement> elementsNotAnalyzed = cleanerService.analyzerBucketElementToAnalyze(projectMerged.getPartitionKey(), projectMerged.getId());

        // A group node is added only when it has elements; an empty or null list gives no node and
        // 0.
        if (elementsNotAnalyzed != null && !elementsNotAnalyzed.isEmpty()) {
            JstreeElementNode notInProject = JstreeElementNodeFactory.builder().parent(rootNode.getId()).withGeneratedId()
                    .text(messages.getMessage("lbl.project.cleaner.node.not_in_project")).addClass("text-bolder").icon("hidden").priority(2)
                    .withData("cleanGroup", Boolean.TRUE).build();
            notInProject.prependText(MARGIN_RIGHT);
            nodes.add(notInProject);
            // Elements still to analyze are marked headless-preview.
            total = elementTree(mimeTypeGroupMap, notInProject, elementsNotAnalyzed, nodes, true);
        }

        return total;
    }

    private int buildNotInTree(ProjectMerged projectMerged, Map<String, MimeGroup> mimeTypeGroupMap, JstreeElementNode rootNode, List<JstreeElementNode> nodes) {
        int total = 0;

        List<BucketElement> elementsNotUsed = elementService.listBucketElementNotUsed(projectMerged);

        if (elementsNotUsed != null && !elementsNotUsed.isEmpty()) {
            JstreeElementNode notInTree = JstreeElementNodeFactory.builder().parent(rootNode.getId()).withGeneratedId()
                    .text(messages.getMessage("lbl.project.cleaner.node.not_in_tree")).addClass("text-bolder").icon("hidden").priority(1)
                    .withData("cleanGroup", Boolean.TRUE).build();
            notInTree.prependText(MARGIN_RIGHT);
            nodes.add(notInTree);
            total = elementTree(mimeTypeGroupMap, notInTree, elementsNotUsed, nodes);
        }
        return total;
    }

    /**
     * main tree nodes generation for all elements belonging to a specific group, organised in bucket<br>
     * Additional data has parameter "length" the number of elements on the node and associated sub-nodes <br>
     *
     * @param fatherNode       the group node
     * @param elementsToClean  list of elements to express on tree
     * @param nodes            nodes to fill
     * @return total element length
     */
    private int elementTree(Map<String, MimeGroup> mimeTypeGroupMap, JstreeElementNode fatherNode, List<BucketElement> elementsToClean,
                            List<JstreeElementNode> nodes) {
        return this.elementTree(mimeTypeGroupMap, fatherNode, elementsToClean, nodes, false);
    }

    /**
     * main tree nodes generation for all element belonging to a group, organised in bucket<br>
     * Additional data has parameter "length" the number of elements on the node and associated sub-nodes <br>
     * - if flag "headlessPreview" is set element nodes are marked as without preview <br>
     *
     * @param groupNodeToClean the group node
     * @param elementsToClean  list of elements to express on tree
     * @param nodes            nodes to fill
     * @param headlessPreview  mark element nodes as without preview
     * @return total element length
     */
    private int elementTree(Map<String, MimeGroup> mimeTypeGroupMap, JstreeElementNode groupNodeToClean, List<BucketElement> elementsToClean,
                            List<JstreeElementNode> nodes, boolean headlessPreview) {
        // Both maps are local to one call, so a bucket found in both groups gets a separate node
        // under each group.
        Map<Bucket.BucketId, JstreeElementNode> bucketChecker = new HashMap<>();
        Map<Bucket.BucketId, List<JstreeElementNode>> bucketElementsMap = new HashMap<>();

        // set father no preview section
        groupNodeToClean.addClass("no-preview");
        elementsToClean.forEach(be -> {
            // doesn't exist add bucketNode
            JstreeElementNode bucketNode = bucketChecker.computeIfAbsent(be.getBucket().getId(), bid -> {
                JstreeElementNode newBucketNode = JstreeElementNodeFactory.buildBucket(be.getBucket());
                // The bucket's node id is replaced with a generated one, so the same bucket under
                // two groups does not reuse one id.
                newBucketNode.setId(JstreeElementNodeFactory.generateId());
                newBucketNode.setParent(groupNodeToClean.getId());
                // set no preview section
                newBucketNode.addClass("no-preview");
                nodes.add(newBucketNode);
                return newBucketNode;
            });

            JstreeElementNode elementNode = JstreeElementNodeFactory.buildBucketElement(be);
            elementNode.setParent(bucketNode.getId());
            // Null when the mime type is not in the map.
            elementNode.addData("mimeGroup", mimeTypeGroupMap.get(be.getMimeType()));
            elementNode.addData("bucketElementId", be.getId());

            // elements without preview
            if (headlessPreview) {
                elementNode.addClass("headless-preview");
            }
            // mapping elements relative to bucket
            bucketElementsMap.computeIfAbsent(be.getBucket().getId(), bid -> new ArrayList<>()).add(elementNode);

            nodes.add(elementNode);

        });

        int totalLength = 0;
        // walk map to set size for each node
        for (Bucket.BucketId bucketNodeKey : bucketElementsMap.keySet()) {
            JstreeElementNode bucketNode = bucketChecker.get(bucketNodeKey);
            // e.g. a bucket with 3 elements gets length 3, and those 3 are added to the group
            // total.
            int length = bucketElementsMap.get(bucketNodeKey).size();
            bucketNode.addData("length", length);
            // add length to text
            JstreeElementNodeFactory.addLengthToText(bucketNode, length);
            totalLength += length;
        }
        // add length to text
        JstreeElementNodeFactory.addLengthToText(groupNodeToClean, totalLength);
        return totalLength;
    }

}
