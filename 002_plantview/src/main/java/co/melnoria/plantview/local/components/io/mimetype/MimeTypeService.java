/*
 * Spring service that builds two read-only maps once, in its constructor. The first maps each
 * group key to a MimeGroup, in Groups declaration order. The second maps each mime type to the
 * MimeGroup of its group. UNKNOWN, which has no mime type, is filtered out.
 */
package co.melnoria.plantview.local.components.io.mimetype;

import co.melnoria.projects.domain.MimeGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Lookup maps over {@link MimeTypes}: groups by key and, for each known mime type, its group.
 */
@Service
public class MimeTypeService {

	private final Map<String, MimeGroup> groupMap;
	private final Map<String, MimeGroup> typeGroupMap;

	public MimeTypeService() {
		Map<String, MimeGroup> groups = new LinkedHashMap<>();
		Arrays.stream(MimeTypes.Groups.values()).forEach(g -> groups.put(g.key(), g.group()));
		Map<String, MimeGroup> types = new LinkedHashMap<>();
		Arrays.stream(MimeTypes.values()).filter(MimeTypes::hasType)
				.forEach(t -> types.put(t.mimeType(), groups.get(t.typeGroupKey())));
		this.groupMap = Collections.unmodifiableMap(groups);
		this.typeGroupMap = Collections.unmodifiableMap(types);
	}

	/** Group key to group. */
	public Map<String, MimeGroup> getGroupMap() {
		return groupMap;
	}

	/** Mime type to the group of its type. */
	public Map<String, MimeGroup> getTypeGroupMap() {
		return typeGroupMap;
	}
}
