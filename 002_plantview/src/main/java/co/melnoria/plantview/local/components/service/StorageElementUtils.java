/*
 * Static helpers for storage tasks. One checks, through the IO plugin service, whether an
 * element's tiles and thumbnail paths exist locally; the others sum sizes over task element
 * snapshots.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.storage.domain.StorageTaskElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.domain.util.TaskElementSnapshot;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.util.StringUtils;

public class StorageElementUtils {

  public static boolean existsShadows(IOService ioService, ProjectMerged merged, BucketElement element) {
    return !missingShadows(ioService, merged, element);
  }

  /**
   * Returns true when the element names tiles or a thumbnail and the plugin service reports that
   * path missing. An element naming neither counts as not missing. Tiles are checked first, and a
   * missing tiles path returns before the thumbnail is checked.
   */
  public static boolean missingShadows(IOService ioService, ProjectMerged merged, BucketElement element) {
    if (StringUtils.hasText(element.getTiles()) &&
        ioService.pluginService().tilesPathNotExists(merged.localPath(), merged.local(), element))
      return true;

    if (StringUtils.hasText(element.getThumbnail()) &&
        ioService.pluginService().thumbnailPathNotExists(merged.localPath(), merged.local(), element))
      return true;

    return false;
  }

  /**
   * A null list gives 0, and null sizes are skipped rather than failing: sizes 10, null and 5 sum
   * to 15.
   */
  public static long computeSnapshotTaskElementSize(List<TaskElementSnapshot<StorageTaskElement>> snapshot) {
    return Optional.ofNullable(snapshot).map(snap -> snap.stream()).orElseGet(Stream::empty)
        .map(TaskElementSnapshot::getElement)
        .map(TaskElement::getSize)
        .map(Optional::ofNullable)
        .filter(Optional::isPresent)
        .mapToLong(Optional::get)
        .sum();
  }

  /**
   * Handles nulls the same way, but sums each element's bucket element size instead of its task
   * size.
   */
  public static long computeSnapshotBucketElementSize(List<TaskElementSnapshot<StorageTaskElement>> snapshot) {
    return Optional.ofNullable(snapshot).map(snap -> snap.stream()).orElseGet(Stream::empty)
        .map(TaskElementSnapshot::getElement)
        .map(StorageTaskElement::getBucketElementSize)
        .map(Optional::ofNullable)
        .filter(Optional::isPresent)
        .mapToLong(Optional::get)
        .sum();
  }

  private StorageElementUtils() {
  }
}
