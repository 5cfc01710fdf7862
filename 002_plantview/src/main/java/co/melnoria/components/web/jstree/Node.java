/*
 * A data holder in jsTree's node format. The getter names keep the underscores of jsTree's li_attr
 * and a_attr keys. The attribute and data maps are created on the first add, so a map nobody adds
 * to stays null. equals and hashCode depend on id alone, so a set keeps one node per id.
 */
package co.melnoria.components.web.jstree;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node in jsTree's JSON format: id, parent ("#" for a root), text, icon, type, state, HTML
 * attributes of the li and a elements, children flag (true = loaded on demand) and free data.
 */
public class Node {

	private String id;
	private String parent;
	private String text;
	private String icon;
	private String type;
	private NodeState state;
	/**
	 * Boolean rather than boolean, so the flag can stay unset as null.
	 */
	private Boolean children;
	private Map<String, String> li_attr;
	private Map<String, String> a_attr;
	private Map<String, Object> data;

	public void appendText(String value) {
		// A null text is replaced by the value. Otherwise the value goes after the text, e.g. text
		// "A" with appendText("B") gives "AB".
		text = text == null ? value : text.concat(value);
	}

	public void prependText(String value) {
		// A null text is replaced by the value. Otherwise the value goes in front, e.g. text "B"
		// with prependText("A") gives "AB".
		text = text == null ? value : value.concat(text);
	}

	/** Adds a CSS class to the node's anchor. */
	public void addClass(String className) {
		if (a_attr == null) {
			a_attr = new LinkedHashMap<>();
		}
		// A second class is joined to the first with a space, e.g. addClass("a") then
		// addClass("b") gives "a b". A repeated class name is added again.
		a_attr.merge("class", className, (current, added) -> current.concat(" ").concat(added));
	}

	public void addA_attr(String key, String value) {
		if (a_attr == null) {
			a_attr = new LinkedHashMap<>();
		}
		a_attr.put(key, value);
	}

	public void addLi_attr(String key, String value) {
		if (li_attr == null) {
			li_attr = new LinkedHashMap<>();
		}
		li_attr.put(key, value);
	}

	public void addData(String key, Object value) {
		if (data == null) {
			data = new LinkedHashMap<>();
		}
		data.put(key, value);
	}

	/** False when the entry is absent. */
	public boolean getDataBoolean(String key) {
		Object value = data == null ? null : data.get(key);
		// Accepts a Boolean, or any value whose text equals "true" ignoring case. For example,
		// "TRUE" gives true and "yes" gives false.
		return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
	}

	/** 0 when the entry is absent. */
	public int getDataInt(String key) {
		Object value = data == null ? null : data.get(key);
		// Any Number is narrowed to int, e.g. 3L gives 3. A value that is not a Number fails with
		// ClassCastException.
		return value == null ? 0 : ((Number) value).intValue();
	}

	/** 0 when the entry is absent. */
	public long getDataLong(String key) {
		Object value = data == null ? null : data.get(key);
		return value == null ? 0L : ((Number) value).longValue();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public NodeState getState() {
		return state;
	}

	public void setState(NodeState state) {
		this.state = state;
	}

	public Boolean getChildren() {
		return children;
	}

	public void setChildren(Boolean children) {
		this.children = children;
	}

	public Map<String, String> getLi_attr() {
		// Returns the node's own map, so a caller's changes show up in the node; the result is
		// null if nothing was added.
		return li_attr;
	}

	public Map<String, String> getA_attr() {
		return a_attr;
	}

	public Map<String, Object> getData() {
		return data;
	}

	@Override
	public int hashCode() {
		// Agrees with equals: two nodes with the same id, or both with a null id, are equal
		// whatever their text or parent.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		Node other = (Node) obj;
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public String toString() {
		return "Node [id=" + id + ", parent=" + parent + ", text=" + text + ", type=" + type + "]";
	}

}
