/*
 * Binds a multipart request into two fields: the uploaded package file and a plain text path, each
 * set through its setter during binding.
 */
package co.melnoria.projects.api.domain;

import org.springframework.web.multipart.MultipartFile;

/**
 * Multipart form: a project package (metaData) and the data path the other server's project lives in.
 */
public class CrossServerConnectionForm {

	private MultipartFile metaData;
	private String dataPath;

	public MultipartFile getMetaData() { return metaData; }
	public void setMetaData(MultipartFile metaData) { this.metaData = metaData; }
	public String getDataPath() { return dataPath; }
	public void setDataPath(String dataPath) { this.dataPath = dataPath; }
}
