/*
 * Turns project data into JstreeElementNode objects for jsTree: project element nodes, a synthetic
 * project root, mime-group nodes, bucket nodes and bucket-element nodes. Ids are built by joining
 * mime-group keys with bucket and element hashes and then replacing characters from a fixed set
 * with three underscores, so nodes built from the same bucket get matching parent and child ids. A
 * fluent builder sets the same fields on hand-made nodes. Helpers append size and length spans to
 * node text or mark nodes disabled according to their location.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.jdbc.factory.UUIDFactory;
import co.melnoria.components.string.FormatUtils;
import co.melnoria.components.web.jstree.Node;
import co.melnoria.components.web.jstree.NodeState;
import co.melnoria.components.web.util.PropertyUtil;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.MimeGroup;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.tasks.domain.util.TaskElement;

public class JstreeElementNodeFactory {

  /**
   * Each setter changes one shared instance and build returns that same object, so builder calls
   * made after build still change the returned node.
   */
  public static class ElementNodeBuilder {

    private JstreeElementNode instance = null;

    public ElementNodeBuilder() {
      instance = new JstreeElementNode();
      // "#" is jsTree's parent value for a top-level node; parent(...) overwrites it.
      instance.setParent("#");
    }

    public ElementNodeBuilder id(String id) {
      instance.setId(id);
      return this;
    }

    public ElementNodeBuilder withGeneratedId() {
      return id(generateId());
    }

    public ElementNodeBuilder text(String text) {
      instance.setText(text);
      return this;
    }

    public ElementNodeBuilder icon(String icon) {
      instance.setIcon(icon);
      return this;
    }

    public ElementNodeBuilder parent(String parent) {
      instance.setParent(parent);
      return this;
    }

    public ElementNodeBuilder priority(int priority) {
      instance.setPriority(priority);
      return this;
    }

    public ElementNodeBuilder type(String type) {
      instance.setType(type);
      return this;
    }

    public ElementNodeBuilder state(NodeState state) {
      instance.setState(state);
      return this;
    }

    public ElementNodeBuilder withA_attr(String key, String value) {
      instance.addA_attr(key, value);
      return this;
    }

    public ElementNodeBuilder withData(String key, Object value) {
      instance.addData(key, value);
      return this;
    }

    public ElementNodeBuilder withLi_attr(String key, String value) {
      instance.addLi_attr(key, value);
      return this;
    }

    public ElementNodeBuilder withBucketElement(BucketElement bucketElement) {
      instance.setBucketElement(bucketElement);
      return this;
    }

    public ElementNodeBuilder withMimeGroup(MimeGroup mimeGroup) {
      instance.setMimeGroup(mimeGroup);
      return this;
    }

    public ElementNodeBuilder addClass(String className) {
      instance.addClass(className);
      return this;
    }

    public JstreeElementNode build() {
      return instance;
    }
  }

  public static ElementNodeBuilder builder() {
    return new ElementNodeBuilder();
  }

  public static void setGeneratedId(Node node) {
    node.setId(generateId());
  }

  /**
   * Delegates to UUIDFactory.tsid(); setGeneratedId and the builder both take their ids from here.
   */
  public static String generateId() {
    return UUIDFactory.tsid();
  }

  public static final JstreeElementNode build(ProjectElementNode pen, String projectName) {
    return build(pen, projectName, null);
  }

  public static final JstreeElementNode build(
      ProjectElementNode pen, String projectName, String disable) {
    JstreeElementNode jten = new JstreeElementNode();

    decorateCommons(jten, pen, projectName);

    // Unlike buildBasic, this marks the node as having children when the element's mime type is a
    // layer.
    jten.setChildren(MimeTypes.isLayer(pen.getBucketElement()));

    disableNode(pen, jten, disable);

    return jten;
  }

  /**
   * Has an effect only when disable is non-null and MimeTypes.of(...).nonRoot() holds for the
   * element. "located" disables elements with both latitude and longitude set, "unlocated"
   * disables those lacking a location or either coordinate, and any other value leaves the node
   * unchanged. Disabling means adding the jstree-node-disabled CSS class.
   */
  public static final void disableNode(
      ProjectElementNode pen, JstreeElementNode jten, String disable) {
    if (disable != null) {
      if (MimeTypes.of(pen.getBucketElement()).nonRoot()) {
        switch (disable) {
          case "located":
            if (pen.getLocation() != null
                && pen.getLocation().getLat() != null
                && pen.getLocation().getLng() != null) {
              jten.addClass("jstree-node-disabled");
            }
            break;
          case "unlocated":
            if (pen.getLocation() != null
                && pen.getLocation().getLat() != null
                && pen.getLocation().getLng() != null) {
              // located, stays enabled
            } else {
              jten.addClass("jstree-node-disabled");
            }
            break;
          default:
            break;
        }
      }
    }
  }

  public static final JstreeElementNode buildBasic(ProjectElementNode pen) {
    return buildBasic(pen, null);
  }

  public static final JstreeElementNode buildBasic(ProjectElementNode pen, String projectName) {
    return buildBasic(pen, projectName, null);
  }

  public static final JstreeElementNode buildBasic(
      ProjectElementNode pen, String projectName, String disable) {
    JstreeElementNode jten = new JstreeElementNode();

    decorateCommons(jten, pen, projectName);

    disableNode(pen, jten, disable);

    return jten;
  }

  public static final JstreeElementNode buildGroup(ProjectElementNode pen, String rootId) {
    MimeGroup mimeGroup = pen.getMimeGroup();
    JstreeElementNode jten = new JstreeElementNode();

    jten.setId(mimeGroup.getKey());
    // A null rootId falls back to the element's own parent uuid.
    jten.setParent(rootId == null ? pen.getParentUuid() : rootId);
    jten.setPriority(mimeGroup.getPriority());
    jten.setText(mimeGroup.getName());
    jten.setIcon(MimeTypes.Groups.iconOf(mimeGroup.getKey()));
    jten.setMimeGroup(mimeGroup);

    return jten;
  }

  /**
   * Shared by build and buildBasic. A ROOT bucket makes a top-level node titled with the project
   * name, or "root" when none is given, and writes that title back into pen's name. A BLACK bucket
   * gets empty text, and anything else shows pen's name.
   */
  protected static void decorateCommons(
      JstreeElementNode jten, ProjectElementNode pen, String projectName) {

    jten.setId(pen.getId().getUuid());
    jten.setParent(pen.getParentUuid());

    if (pen.getBucketElement().getBucket().getType().equals(Bucket.Type.ROOT)) {
      jten.setText(projectName == null ? "root" : projectName);
      jten.setParent("#");
      pen.setName(jten.getText());

    } else if (pen.getBucketElement().getBucket().getType().equals(Bucket.Type.BLACK)) {
      jten.setText("");

    } else {
      jten.setText(pen.getName());
    }

    jten.setIcon(decodeIcon(pen));

    jten.setPriority(0);
    jten.setBucketElement(pen.getBucketElement());
    jten.setMimeGroup(pen.getMimeGroup());

    // The source ProjectElementNode is kept in the data map under "element", where
    // getData("element") can read it back.
    jten.addData("element", pen);
  }

  /**
   * Appends an HTML span holding the size as formatted by FormatUtils.bytesToSize to the node
   * text.
   */
  public static JstreeElementNode addDiskSpaceToText(JstreeElementNode node, long size) {
    node.appendText(
        "<span class=\"font-sm text-element-size\" style=\"margin-left: 20px;\">"
            + FormatUtils.bytesToSize(size)
            + "</span>");

    return node;
  }

  /**
   * The length span comes first, then the size span, which uses the margin-left-10 class instead
   * of the 20px inline margin that addDiskSpaceToText uses.
   */
  public static JstreeElementNode addDiskSpaceAndLengthToText(
      JstreeElementNode node, long size, long length) {

    addLengthToText(node, length);

    node.appendText(
        "<span class=\"font-sm margin-left-10 text-element-size\">"
            + FormatUtils.bytesToSize(size)
            + "</span>");

    return node;
  }

  public static JstreeElementNode addLengthToText(JstreeElementNode node, long length) {
    node.appendText(
        "<span class=\"font-sm text-element-length\" style=\"margin-left: 20px;\">" + length
            + "</span>");

    return node;
  }

  /**
   * The root node carries a synthetic bucket element rather than a stored one. Its id is the
   * project id as a string, and it has no mime group.
   */
  public static JstreeElementNode buildRootNode(ProjectMerged merged) {
    JstreeElementNode rootNode = new JstreeElementNode();

    BucketElement be = fakeRootBucketElement(merged.getId());
    rootNode.setBucketElement(be);
    rootNode.setIcon(decodeIcon(be.getMimeType()));
    rootNode.setId(merged.getId().toString());
    rootNode.setMimeGroup(null);
    rootNode.setParent("#");
    rootNode.setPriority(0);
    rootNode.setText(merged.getName());

    return rootNode;
  }

  public static JstreeElementNode buildGroup(MimeGroup mimeGroup, String rootId) {
    JstreeElementNode jten = new JstreeElementNode();

    jten.setId(mimeGroup.getKey());
    jten.setParent(rootId);
    jten.setPriority(mimeGroup.getPriority());
    jten.setText(mimeGroup.getName());
    jten.setIcon(MimeTypes.Groups.iconOf(mimeGroup.getKey()));
    jten.setMimeGroup(mimeGroup);

    return jten;
  }

  /**
   * The id is the mime-group key plus the bucket hash after replacement, the same parent id that
   * buildBucketElement(be, mimeGroup) gives to elements of this bucket; the visible text is the
   * raw bucket hash.
   */
  public static JstreeElementNode buildBucket(BucketElement be, MimeGroup mimeGroup) {
    JstreeElementNode jten = new JstreeElementNode();

    jten.setId(decodeBucketId(mimeGroup, be.getBucket()));
    jten.setParent(mimeGroup.getKey());
    jten.setPriority(0);
    jten.setText(be.getId().getBucketHash());
    jten.setIcon(MimeTypes.Groups.iconOf(mimeGroup.getKey()));
    jten.setMimeGroup(mimeGroup);
    jten.setBucketElement(be);

    return jten;
  }

  /**
   * Without a mime group the id is just the replaced bucket hash, which matches
   * buildBucketElement(be)'s parent id; no parent or mime group is set here.
   */
  public static JstreeElementNode buildBucket(Bucket b) {
    JstreeElementNode jten = new JstreeElementNode();

    jten.setId(decodeBucketId(b));
    jten.setPriority(0);
    jten.setText(b.getId().getHash());
    jten.setIcon("fa fa-fw ".concat("fa-folder-o").concat(" text-element-size"));

    return jten;
  }

  public static JstreeElementNode buildBucketElement(BucketElement be, MimeGroup mimeGroup) {
    JstreeElementNode jten = new JstreeElementNode();

    jten.setId(decodeBucketElementId(mimeGroup, be));
    jten.setParent(decodeBucketId(mimeGroup, be.getBucket()));
    jten.setPriority(0);
    jten.setText(be.getName());
    jten.setIcon(MimeTypes.iconOf(be.getMimeType()));
    jten.setMimeGroup(mimeGroup);
    jten.setBucketElement(be);

    return jten;
  }

  public static JstreeElementNode buildBucketElement(BucketElement be) {
    JstreeElementNode jten = new JstreeElementNode();

    jten.setId(decodeBucketElementId(be));
    jten.setParent(decodeBucketId(be.getBucket()));
    jten.setPriority(0);
    jten.setText(be.getName());
    jten.setIcon(MimeTypes.iconOf(be.getMimeType()));
    jten.setBucketElement(be);

    return jten;
  }

  /**
   * Builds an in-memory bucket and element for the project root, both using the hash "#*root",
   * with ROOT type and mime type plantview/root-element; nothing here stores them.
   */
  public static BucketElement fakeRootBucketElement(String projectId) {
    Bucket bucket = new Bucket();
    bucket.getId().setProjectId(projectId);
    bucket.getId().setHash("#*root");
    bucket.setFolder("#*root");
    bucket.setType(Bucket.Type.ROOT);

    BucketElement bucketElement = new BucketElement();
    bucketElement.getId().setProjectId(projectId);
    bucketElement.getId().setBucketHash(bucket.getId().getHash());
    bucketElement.getId().setHash("#*root");
    bucketElement.setBucket(bucket);
    bucketElement.setMimeType("plantview/root-element");
    bucketElement.setName("*root");

    return bucketElement;
  }

  /**
   * Copies the project id and bucket hash from the task element into a throwaway Bucket, so the
   * same id rule as decodeBucketId(mimeGroup, bucket) applies.
   */
  public static String decodeBucketId(MimeGroup mimeGroup, TaskElement<?> fte) {
    Bucket bucket = new Bucket();
    bucket.getId().setProjectId(fte.getId().getProjectId());
    bucket.getId().setHash(fte.getId().getBucketHash());

    return decodeBucketId(mimeGroup, bucket);
  }

  public static String decodeBucketId(Bucket bucket) {
    return replaceSpecialChars(bucket.getId().getHash());
  }

  /**
   * Key and hash are joined with no separator before replacement; for example, key g1 and hash a.b
   * give g1a___b.
   */
  public static String decodeBucketId(MimeGroup mimeGroup, Bucket bucket) {
    return replaceSpecialChars(mimeGroup.getKey() + bucket.getId().getHash());
  }

  /**
   * Concatenates key, bucket hash and element hash before replacement; for example, key g1, bucket
   * hash b and element hash x y give g1bx___y.
   */
  public static String decodeBucketElementId(MimeGroup mimeGroup, TaskElement<?> fte) {
    return replaceSpecialChars(
            mimeGroup.getKey()
                + fte.getId().getBucketHash()
                + fte.getId().getBucketElementHash())
        .replaceAll(" ", "_");
  }

  public static String decodeBucketElementId(BucketElement be) {
    return replaceSpecialChars(be.getId().getBucketHash() + be.getId().getHash());
  }

  public static String decodeBucketElementId(MimeGroup mimeGroup, BucketElement be) {
    return replaceSpecialChars(
        mimeGroup.getKey() + be.getId().getBucketHash() + be.getId().getHash());
  }

  /**
   * Returns mg unchanged; be is not consulted.
   */
  public static MimeGroup decodeMimeGroup(BucketElement be, MimeGroup mg) {
    return mg;
  }

  /**
   * A raw-layer element whose children property parses as true gets the fixed marker-layer icon;
   * every other element uses the icon MimeTypes gives its mime type.
   */
  public static String decodeIcon(ProjectElementNode pen) {
    String mimeType = pen.getBucketElement().getMimeType();
    if (MimeTypes.isRawLayer(mimeType) && PropertyUtil.parseBoolean(pen.getChildren())) {
      return "fa fa-fw fa-square marker-layer";
    }
    return decodeIcon(mimeType);
  }

  public static String decodeIcon(String type) {
    return MimeTypes.iconOf(type);
  }

  /**
   * Each character in the set, the space included, becomes three underscores, so "#*root" turns
   * into "______root".
   */
  public static String replaceSpecialChars(String value) {
    return value.replaceAll("[\\#\\;\\&\\,\\.\\+\\*\\~\\'\\:\\\"\\!\\^\\$\\[\\]\\(\\)\\=\\>\\|\\/\\ ]", "___");
  }
}
