/*
 * Transactional Spring facade passing project company and share operations, keyed by partition
 * key, straight to LocalProjectRepository. The no-argument delete methods pass a null partition
 * key and are what the maintenance job calls.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.jdbc.statement.BulkStatement;
import co.melnoria.plantview.local.components.repository.LocalProjectRepository;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectShared;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class LocalProjectService {
	
	@Autowired
	private LocalProjectRepository repository;
		
	public void insertProjectCompany(String partitionKey, ProjectCompany company) {
		repository.insertProjectCompany(partitionKey, company);
	}
	
	public void deleteProjectCompany(String partitionKey, String companyId) {
		repository.deleteProjectCompany(partitionKey, companyId);
	}
	
	/**
	 * An empty list returns without touching the repository; otherwise BulkStatement.execute calls
	 * the repository once per chunk it hands over.
	 */
	public void bulkInsertProjectShared(String partitionKey, List<ProjectShared> shares) {
		if (shares.isEmpty()) {
			return;
		}
		BulkStatement.execute(shares, chunk -> repository.bulkInsertProjectShared(partitionKey, chunk));
	}
	
	public void truncateProjectSharedByOwnerId(String partitionKey, String ownerId) {
		repository.truncateProjectSharedByOnwerId(partitionKey, ownerId);
	}
	
	public List<ProjectShared> listProjectSharedByOwnerId(String partitionKey, String ownerId) {
		return repository.listProjectSharedByOwnerId(partitionKey, ownerId);
	}
	
	public int deleteProjectSharedNotUsed() {
		// Passes a null partition key to the repository.
		return deleteProjectSharedNotUsed(null);
	}
	
	public int deleteProjectSharedNotUsed(String partitionKey) {
		return repository.deleteProjectSharedNotUsed(partitionKey);
	}
	
	public int deleteProjectCompanyNotUsed() {
		return deleteProjectCompanyNotUsed(null);
	}
	
	public int deleteProjectCompanyNotUsed(String partitionKey) {
		return repository.deleteProjectCompanyNotUsed(partitionKey);
	}
	
	public int deleteProjectAccountNotUsed() {
		return deleteProjectAccountNotUsed(null);
		
	}
	
	public int deleteProjectAccountNotUsed(String partitionKey) {
		return repository.deleteProjectAccountNotUsed(partitionKey);
	}
		
}
