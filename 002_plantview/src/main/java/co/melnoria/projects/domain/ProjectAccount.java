/*
 * Holds a user account with its username, and the company given either as a bare id or as a full
 * ProjectCompany.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;

public class ProjectAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String id;
	protected String username;
	protected String companyId;
	protected ProjectCompany company;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	/**
	 * An explicit companyId wins. When it is null, the id comes from the company object. When both
	 * are null, the result is null. For example, companyId null and a company with id "c1" return
	 * "c1".
	 */
	public String getCompanyId() { return companyId != null || company == null ? companyId : company.getId(); }
	public void setCompanyId(String companyId) { this.companyId = companyId; }
	public ProjectCompany getCompany() { return company; }
	public void setCompany(ProjectCompany company) { this.company = company; }
}
