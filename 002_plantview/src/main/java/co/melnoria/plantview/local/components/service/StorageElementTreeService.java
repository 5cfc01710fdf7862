/*
 * Builds flat jstree node lists for the upload and download pickers: one root node, one node per
 * bucket and one per bucket element, each child pointing at its parent by id. Both public entry
 * points load the project's storage element map from LocalProjectCache. They differ only in the
 * predicate they pass to elementTree. elementTree filters the search results, groups element nodes
 * by bucket, and then writes size and count totals onto the bucket and root nodes.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.web.jstree.NodeStateFactory;
import co.melnoria.components.web.util.IntegerAdder;
import co.melnoria.components.web.util.LongAdder;
import co.melnoria.components.web.util.PropertyUtil;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypeService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.session.Predicates;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.MimeGroup;
import co.melnoria.storage.domain.StorageElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class StorageElementTreeService {

  @Autowired
  private LocalProjectCache localProjectCache;

  @Autowired
  private MimeTypeService mimeTypeService;

  @Autowired
  private BucketElementSearchService elementSearchService;

  /**
   * Keeps a searched element only if it has a storage entry, whatever that entry's upload state.
   */
  public List<JstreeElementNode> elementToUploadTree(ProjectMerged merged, BucketElementSearchRequest searchRequest) {
    Map<BaseBucketElement.BucketElementId, StorageElement> storageElementMap =
        localProjectCache.getStorageElementMapFromStorage(merged.getPartitionKey(), merged.getId(), Predicates.alwaysTrue());
    return elementTree(merged, searchRequest, be -> storageElementMap.containsKey(be.getId()));
  }

  /**
   * Keeps a searched element only if it has a storage entry whose uploaded property
   * PropertyUtil.parseBoolean reads as true.
   */
  public List<JstreeElementNode> elementToDownloadTree(ProjectMerged merged, BucketElementSearchRequest searchRequest) {
    Map<BaseBucketElement.BucketElementId, StorageElement> storageElementMap =
        localProjectCache.getStorageElementMapFromStorage(merged.getPartitionKey(), merged.getId(), Predicates.alwaysTrue());
    return elementTree(merged, searchRequest,
        be -> {
          StorageElement fbe = storageElementMap.get(be.getId());
          return fbe != null && PropertyUtil.parseBoolean(fbe.getUploaded());
        }
    );
  }

  private List<JstreeElementNode> elementTree(ProjectMerged merged, BucketElementSearchRequest searchRequest,
                                              Predicate<? super BucketElement> filter) {
    Map<String, MimeGroup> mimeTypeGroupMap = mimeTypeService.getTypeGroupMap();
    // Maps a bucket node id to the one node kept for it, so each bucket is added to the output
    // list only once, even when many elements share it.
    Map<String, JstreeElementNode> bucketChecker = new HashMap<>();
    // Maps a bucket node id to its element nodes; a bucket gets an entry only when at least one
    // filtered element belongs to it.
    Map<String, List<JstreeElementNode>> bucketElementsMap = new HashMap<>();

    JstreeElementNode rootNode = JstreeElementNodeFactory.buildRootNode(merged);

    List<JstreeElementNode> nodes = new ArrayList<>();
    // The root is always first, so an empty search still returns a one-node list with size 0 and
    // length 0.
    nodes.add(rootNode);

    elementSearchService.search(merged, searchRequest).stream()
        .filter(filter)
        .forEach(be -> {
          // A bucket node is built for every element, but computeIfAbsent keeps only the first one
          // per id, and it lands in the list just before its first element.
          JstreeElementNode bucketNode = JstreeElementNodeFactory.buildBucket(be.getBucket());
          bucketNode.setParent(rootNode.getId());

          bucketChecker.computeIfAbsent(bucketNode.getId(), bid -> {
            nodes.add(bucketNode);
            return bucketNode;
          });

          JstreeElementNode elementNode = JstreeElementNodeFactory.buildBucketElement(be);
          elementNode.addData("mimeGroup", mimeTypeGroupMap.get(be.getMimeType()));
          elementNode.addData("bucketElementId", be.getId());
          // Every element built here has exists=false, so the all-exists check in
          // enhanceBucketNode does not disable these buckets.
          elementNode.addData("exists", false);
          elementNode.addData("size", be.getSize());
          // Elements start selected, so the whole filtered set is chosen by default.
          elementNode.setState(NodeStateFactory.builder().selected().build());

          JstreeElementNodeFactory.addDiskSpaceToText(elementNode, be.getSize());
          bucketElementsMap.computeIfAbsent(bucketNode.getId(), bid -> new ArrayList<>()).add(elementNode);
          nodes.add(elementNode);
        });

    enhanceBucketNode(bucketElementsMap, bucketChecker);

    // Root totals are summed from the per-bucket lists: buckets holding 100+200 bytes and 50 bytes
    // give size 350 and length 3.
    LongAdder totalSize = new LongAdder();
    IntegerAdder totalLength = new IntegerAdder();
    bucketElementsMap.keySet().stream().forEach(bid -> {
      List<JstreeElementNode> elementNodes = bucketElementsMap.get(bid);
      totalSize.add(elementNodes.stream().mapToLong(e -> (Long) e.getData("size")).sum());
      totalLength.add(elementNodes.size());
    });

    rootNode.addData("size", totalSize.get());
    rootNode.addData("length", totalLength.get());
    JstreeElementNodeFactory.addDiskSpaceAndLengthToText(rootNode, rootNode.getDataLong("size"), rootNode.getDataInt("length"));

    return nodes;
  }

  /**
   * Works on each bucket that has elements. It disables the bucket when all its elements have
   * exists=true and marks it no-preview. It then stores the bucket's byte total and element count
   * and rewrites its label with them. Every key in bucketElementsMap must also be in
   * bucketChecker, which elementTree ensures by filling both maps with the same ids.
   */
  protected void enhanceBucketNode(Map<String, List<JstreeElementNode>> bucketElementsMap,
                                   Map<String, JstreeElementNode> bucketChecker) {
    for (String bucketNodeKey : bucketElementsMap.keySet()) {
      List<JstreeElementNode> elements = bucketElementsMap.get(bucketNodeKey);
      JstreeElementNode bucketNode = bucketChecker.get(bucketNodeKey);

      boolean allDisabled = elements.stream().allMatch(e -> e.getDataBoolean("exists"));
      if (allDisabled) {
        existsJstreeNodeDisabled(bucketNode);
      }

      bucketNode.addClass("no-preview"); // disable all bucket preview

      bucketNode.addData("size", elements.stream().mapToLong(e -> (Long) e.getData("size")).sum());
      bucketNode.addData("length", elements.size());

      JstreeElementNodeFactory.addDiskSpaceAndLengthToText(bucketNode, bucketNode.getDataLong("size"), bucketNode.getDataInt("length"));
    }
  }

  /**
   * Does the same one level up for mime-group nodes, except that length sums each child's own
   * "length". Children must therefore already carry size and length; for example, children with
   * lengths 2 and 3 give 5.
   */
  protected void enhanceGroupNode(Map<String, List<JstreeElementNode>> mimeGroupBucketsMap,
                                   Map<String, JstreeElementNode> mimeGroupChecker) {
    for (String mimeGroupKey : mimeGroupBucketsMap.keySet()) {
      List<JstreeElementNode> mimeGroups = mimeGroupBucketsMap.get(mimeGroupKey);
      JstreeElementNode groupNode = mimeGroupChecker.get(mimeGroupKey);

      boolean allDisabled = mimeGroups.stream().allMatch(e -> e.getDataBoolean("exists"));
      if (allDisabled) {
        existsJstreeNodeDisabled(groupNode);
      }

      groupNode.addClass("no-preview"); // disable all file group preview

      groupNode.addData("size", mimeGroups.stream().mapToLong(e -> (Long) e.getData("size")).sum());
      groupNode.addData("length", mimeGroups.stream().mapToInt(e -> (Integer) e.getData("length")).sum());

      JstreeElementNodeFactory.addDiskSpaceAndLengthToText(groupNode, groupNode.getDataLong("size"), groupNode.getDataInt("length"));
    }
  }

  /**
   * Setting exists=true lets an enclosing group count this node in its own all-exists check.
   */
  protected void existsJstreeNodeDisabled(JstreeElementNode node) {
    node.addData("exists", true);
    jstreeNodeDisabled(node);
  }

  /**
   * Replaces the state with an unselected one and adds the jstree-node-disabled CSS class.
   */
  protected void jstreeNodeDisabled(JstreeElementNode node) {
    node.setState(NodeStateFactory.builder().selected(false).build());
    node.addClass("jstree-node-disabled");
  }
}
