/*
 * Serializable bean that carries the version, the release date and the url of an announced
 * release.
 */
package co.melnoria.components.releases;

import java.io.Serializable;
import java.util.Date;

/**
 * A workspace release newer than the running one, as the central server announces it.
 */
public class ReleaseAvailable implements Serializable {

	private static final long serialVersionUID = 1L;

	private String version;
	private Date releaseDate;
	private String url;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		// Lists all three fields and prints "null" for any that is not set, e.g. "ReleaseAvailable
		// [version=null, releaseDate=null, url=null]" for a new instance.
		return "ReleaseAvailable [version=" + version + ", releaseDate=" + releaseDate + ", url=" + url + "]";
	}

}
