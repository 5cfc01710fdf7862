/*
 * Serializable description of this workstation. It is filled through the SystemInfoAware setters,
 * and getters expose the values for sending.
 */
package co.melnoria.components.client.session.domain;

import co.melnoria.components.system.service.SystemInfoService.SystemInfoAware;

import java.io.Serializable;

/**
 * Describes this workstation to the central server: its workspace id (sent as header
 * {@code workspace-id}) and the operating system, host name and processor.
 */
public class ClientIdentifier implements SystemInfoAware, Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized forms readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String os;
	private String hostName;
	private String processor;

	public String getId() {
		return id;
	}

	@Override
	public void setWorkspaceId(String workspaceId) {
		// The workspace id is kept in id, so getId returns it.
		this.id = workspaceId;
	}

	public String getOs() {
		return os;
	}

	@Override
	public void setOs(String os) {
		this.os = os;
	}

	public String getHostName() {
		return hostName;
	}

	@Override
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getProcessor() {
		return processor;
	}

	@Override
	public void setProcessor(String processor) {
		this.processor = processor;
	}

	@Override
	public String toString() {
		// Leaves out processor.
		return "ClientIdentifier [id=" + id + ", os=" + os + ", hostName=" + hostName + "]";
	}

}
