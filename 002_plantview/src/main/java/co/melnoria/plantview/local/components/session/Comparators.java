/*
 * Supplies comparators for sorting tree nodes, buckets, bucket elements, tags, hotspots, companies
 * and task elements, as static factory methods and as constant fields of the interface. Many
 * compare one key and fall back to further keys only on a tie. Text keys go through the shared
 * natural string comparator. Where names or texts match exactly, several comparators fall back to
 * an id hash, so different items with the same label still get a fixed order.
 */
package co.melnoria.plantview.local.components.session;

import co.melnoria.components.string.StringComparators;
import co.melnoria.components.time.TimeUtils;
import co.melnoria.plantview.local.components.cleaner.domain.CleanerTaskElement;
import co.melnoria.plantview.local.components.service.JstreeElementNode;
import co.melnoria.plantview.local.components.storage.domain.StorageTaskElement;
import co.melnoria.plantview.local.web.interceptor.BucketElementFunctions;
import co.melnoria.projects.domain.BaseProjectHotspot;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.MimeGroupBucket;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectHotspotCoords;
import co.melnoria.projects.domain.ProjectHotspotLink;
import co.melnoria.projects.domain.ProjectHotspotTag;
import co.melnoria.projects.domain.ProjectTag;
import co.melnoria.tasks.domain.util.TaskElement;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

public interface Comparators {

	/**
	 * Ascending form of the comparator below.
	 */
	static Comparator<JstreeElementNode> folderGroupComparator() {
		return folderGroupComparator(false);
	}

	/**
	 * Orders nodes by mime group priority, lower first, then by node text in natural order, and
	 * desc negates both results. For example, priorities 1 and 3 give -2, so the first node sorts
	 * earlier; with desc the result is 2.
	 */
	static Comparator<JstreeElementNode> folderGroupComparator(boolean desc) {
		return (jtenA, jtenB) -> {
			if (jtenA.getMimeGroup().getPriority() != jtenB.getMimeGroup().getPriority()) {
				return (desc ? -1 : 1) * (jtenA.getMimeGroup().getPriority() - jtenB.getMimeGroup().getPriority());
			} else {
				return (desc ? -1 : 1) * StringComparators.getNaturalComparator().compare(jtenA.getText(), jtenB.getText());
			}
		};
	}

	/**
	 * Keys in order: priority, group key, folder. Priorities are boxed, so Objects.equals decides
	 * whether they differ, and the result is then the difference of their int values.
	 */
	static Comparator<MimeGroupBucket> mimeGroupBucketComparator() {
		return (a, b) -> {
			if (!Objects.equals(a.getPriority(), b.getPriority())) {
				return a.getPriority().intValue() - b.getPriority().intValue();
			} else {
				if (!Objects.equals(a.getGroupKey(), b.getGroupKey())) {
					return StringComparators.getNaturalComparator().compare(a.getGroupKey(), b.getGroupKey());
				} else {

					return StringComparators.getNaturalComparator().compare(a.getFolder(), b.getFolder());

				}
			}
		};
	}

	/**
	 * Buckets are sorted only by the hash of their id, in natural string order.
	 */
	static Comparator<Bucket> bucketComparator() {
		return (ba, bb) -> StringComparators.getNaturalComparator().compare(ba.getId().getHash(), bb.getId().getHash());
	}

	static Comparator<ProjectTag> tagComparator() {
		return (a, b) -> {
			return StringComparators.getNaturalComparator().compare(a.getName(), b.getName());
		};
	}

	/**
	 * Orders by mime group priority, then by name. Two nodes with the same name are ordered by
	 * bucket element hash instead, so they do not compare as equal.
	 */
	Comparator<ProjectElementNode> nodeComparator = (nodea, nodeb) -> {
		if (nodea.getMimeGroup().getPriority() != nodeb.getMimeGroup().getPriority()) {
			return nodea.getMimeGroup().getPriority() - nodeb.getMimeGroup().getPriority();
		} else if (nodea.getName().equals(nodeb.getName())) {
			return StringComparators.getNaturalComparator().compare(nodea.getBucketElementHash(), nodeb.getBucketElementHash());
		} else {
			return StringComparators.getNaturalComparator().compare(nodea.getName(), nodeb.getName());
		}
	};

	/**
	 * Orders by name first; equal names fall back to the id hash.
	 */
	Comparator<? super BucketElement> baseBucketElementComparator = (a, b) -> {
		if (a.getName().equals(b.getName())) {
			return StringComparators.getNaturalComparator().compare(a.getId().getHash(), b.getId().getHash());
		} else {
			return StringComparators.getNaturalComparator().compare(a.getName(), b.getName());
		}
	};

	/**
	 * Groups elements by the hash of their bucket before ordering by name and then id hash, so
	 * elements of one bucket stay together.
	 */
	Comparator<? super BucketElement> slideBucketElementComparator = (a, b) -> {
		if (!a.getId().getBucketHash().equals(b.getId().getBucketHash())) {
			return StringComparators.getNaturalComparator().compare(a.getId().getBucketHash(), b.getId().getBucketHash());
		} else if (a.getName().equals(b.getName())) {
			return StringComparators.getNaturalComparator().compare(a.getId().getHash(), b.getId().getHash());
		} else {
			return StringComparators.getNaturalComparator().compare(a.getName(), b.getName());
		}
	};

	Comparator<BaseProjectHotspot> baseHotspotComparator = (a, b) -> StringComparators.getNaturalComparator()
			.compare(a.getTitle(), b.getTitle());

	/**
	 * Links whose bucket element has a date come before those without. Dated links sort newest day
	 * first, because the dates are cut to LocalDate before comparing. Two links on the same day,
	 * or with no dates at all, fall back to the bucket element hash. For example, if a is one day
	 * earlier than b, compareTo returns a negative value, the sign is flipped, and b sorts first.
	 */
	Comparator<ProjectHotspotLink> hotspotLinkComparator = (a, b) -> {

		Date aDate = BucketElementFunctions.fn().getDate(a.getBucketElement());
		Date bDate = BucketElementFunctions.fn().getDate(b.getBucketElement());

		boolean aHasDate = Objects.nonNull(aDate);
		boolean bHasDate = Objects.nonNull(bDate);

		if (aHasDate && !bHasDate) {
			return -1;
		}
		if (!aHasDate && bHasDate) {
			return 1;
		}

		if (aHasDate && bHasDate) {
			LocalDate aDateOnly = TimeUtils.toLocalDate(aDate);
			LocalDate bDateOnly = TimeUtils.toLocalDate(bDate);

			int comparison = aDateOnly.compareTo(bDateOnly);

			if (comparison != 0) {
				return -1 * comparison; // Descending order by date
			}
		}

		// If both dates are equal or neither has a date, compare based on bucket element hash
		return StringComparators.getNaturalComparator().compare(a.getId().getBucketElementHash(),
				b.getId().getBucketElementHash());

	};

	/**
	 * Hotspot tags sort by the name of their project tag.
	 */
	Comparator<ProjectHotspotTag> hotspotTagComparator = (a, b) -> {
		return StringComparators.getNaturalComparator().compare(a.getProjectTag().getName(), b.getProjectTag().getName());
	};

	/**
	 * Sorts by x, then y, then z. Double.compare on the double values only decides whether an axis
	 * differs; the returned value comes from the coordinates' own compareTo, and z is compared
	 * without that check.
	 */
	Comparator<ProjectHotspotCoords> hotspotCoordsComparator = (a, b) -> {
		if (Double.compare(a.getCoords().getX().doubleValue(), b.getCoords().getX().doubleValue()) != 0) {
			return a.getCoords().getX().compareTo(b.getCoords().getX());
		} else if (Double.compare(a.getCoords().getY().doubleValue(), b.getCoords().getY().doubleValue()) != 0) {
			return a.getCoords().getY().compareTo(b.getCoords().getY());
		} else {
			return a.getCoords().getZ().compareTo(b.getCoords().getZ());
		}
	};

	Comparator<ProjectCompany> projectCompanyComparator = (a, b) -> {
		return StringComparators.getNaturalComparator().compare(a.getName(), b.getName());
	};

	/**
	 * Jstree Element Node Folder Group Comparator
	 */
	static Comparator<JstreeElementNode> jstreeElementNodeFolderGroupComparator() {
		return jstreeElementNodeFolderGroupComparator(false);
	}

	/**
	 * Jstree Element Node Folder Group Comparator
	 * 
	 * @param desc Sort descending
	 */
	static Comparator<JstreeElementNode> jstreeElementNodeFolderGroupComparator(boolean desc) {
		// Same as folderGroupComparator, but with the mime group key as a middle key between
		// priority and text. The desc flag negates the result at every level.
		return (jtenA, jtenB) -> {
			if (jtenA.getMimeGroup().getPriority() != jtenB.getMimeGroup().getPriority()) {
				return (desc ? -1 : 1) * (jtenA.getMimeGroup().getPriority() - jtenB.getMimeGroup().getPriority());
			} else {
				if (jtenA.getMimeGroup().getKey() != jtenB.getMimeGroup().getKey()) {
					return (desc ? -1 : 1) * StringComparators.getNaturalComparator().compare(jtenA.getMimeGroup().getKey(),
							jtenB.getMimeGroup().getKey());
				} else {
					return (desc ? -1 : 1) * StringComparators.getNaturalComparator().compare(jtenA.getText(), jtenB.getText());
				}
			}
		};
	}

	/**
	 * Orders by text, and nodes with equal text are ordered by the hash of their bucket element
	 * id.
	 */
	static Comparator<JstreeElementNode> jstreeElementNodeComparator() {
		return (jtenA, jtenB) -> {
			if (jtenA.getText().equals(jtenB.getText())) {
				return StringComparators.getNaturalComparator().compare(jtenA.getBucketElement().getId().getHash(),
						jtenB.getBucketElement().getId().getHash());
			} else {
				return StringComparators.getNaturalComparator().compare(jtenA.getText(), jtenB.getText());
			}
		};
	}

	/**
	 * Reads the task element stored under the taskElement data key of each node. When both end
	 * dates are present, the later end date comes first. If either is missing, the pair is ordered
	 * by the reversed jstreeElementNodeComparator, that is, by text descending.
	 */
	static Comparator<JstreeElementNode> jstreeElementNodeTaskElementEndDateDescComparator() {
		return (a, b) -> {
			TaskElement<?> fta = (TaskElement<?>) a.getData("taskElement");
			TaskElement<?> ftb = (TaskElement<?>) b.getData("taskElement");

			if (fta.getEndDate() != null && ftb.getEndDate() != null) {
				return -1 * fta.getEndDate().compareTo(ftb.getEndDate());
			} else {
				return -1 * Comparators.jstreeElementNodeComparator().compare(a, b);
			}
		};
	}

	/**
	 * StorageTaskElementGroupPriorityComparator
	 */
	static Comparator<StorageTaskElement> storageTaskElementGroupPriorityComparator() {
		// Keys in order: group priority ascending, bucket folder, element name, then element hash
		// for elements that share a name.
		return (a, b) -> {

			if (a.getGroupPriority() != b.getGroupPriority()) {
				return a.getGroupPriority() - b.getGroupPriority();
			}

			if (!a.getBucketFolder().equals(b.getBucketFolder())) {
				return StringComparators.getNaturalComparator().compare(a.getBucketFolder(), b.getBucketFolder());
			}

			if (a.getBucketElementName().equals(b.getBucketElementName())) {
				return StringComparators.getNaturalComparator().compare(a.getBucketElement().getId().getHash(),
						b.getBucketElement().getId().getHash());
			} else {
				return StringComparators.getNaturalComparator().compare(a.getBucketElementName(), b.getBucketElementName());
			}
		};
	}

	/**
	 * CleanerTaskElementGroupPriorityComparator
	 */
	static Comparator<CleanerTaskElement> cleanerTaskElementGroupPriorityComparator() {
		// Uses the same key order as the storage comparator: group priority, bucket folder,
		// element name, element hash.
		return (a, b) -> {

			if (a.getGroupPriority() != b.getGroupPriority()) {
				return a.getGroupPriority() - b.getGroupPriority();
			}

			if (!a.getBucketFolder().equals(b.getBucketFolder())) {
				return StringComparators.getNaturalComparator().compare(a.getBucketFolder(), b.getBucketFolder());
			}

			if (a.getBucketElementName().equals(b.getBucketElementName())) {
				return StringComparators.getNaturalComparator().compare(a.getBucketElement().getId().getHash(),
						b.getBucketElement().getId().getHash());
			} else {
				return StringComparators.getNaturalComparator().compare(a.getBucketElementName(), b.getBucketElementName());
			}
		};
	}

}
