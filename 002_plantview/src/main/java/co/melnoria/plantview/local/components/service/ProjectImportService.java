/*
 * Passes project import reads and writes straight to the repository, each scoped by a partition
 * key, with no checks or changes here. Select, list and count run in read-only transactions, while
 * delete and insert run in writable ones.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.domain.ProjectImport;
import co.melnoria.plantview.local.components.repository.ProjectImportRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectImportService {

  @Autowired
  private ProjectImportRepository importRepository;

  @Transactional(readOnly = true)
  public ProjectImport selectProjectImport(String partitionKey, String projectId) {
    return importRepository.selectProjectImport(partitionKey, projectId);
  }

  @Transactional(readOnly = true)
  public List<ProjectImport> listProjectImport(String partitionKey) {
    return importRepository.listProjectImport(partitionKey);
  }

  @Transactional(readOnly = true)
  public long countProjectImport(String partitionKey) {
    return importRepository.countProjectImport(partitionKey);
  }

  @Transactional
  public void deleteProjectImport(String partitionKey, String projectId) {
    importRepository.deleteProjectImport(partitionKey, projectId);
  }

  @Transactional
  public void insertProjectImport(
      String partitionKey, ProjectImport projectImport) {
    importRepository.insertProjectImport(partitionKey, projectImport);
  }
}
