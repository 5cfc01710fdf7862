package co.melnoria.components.rest;

import org.springframework.core.io.ByteArrayResource;

/**
 * ByteArrayResource reports no file name by default. The multipart writer only sends a
 * filename for a part when getFilename returns one, and this override supplies it.
 */
public class ByteArrayAsFileResource extends ByteArrayResource {

	protected String fileName;

	public ByteArrayAsFileResource(byte[] byteArray, String fileName) {
		super(byteArray);
		this.fileName = fileName;
	}

	@Override
	public String getFilename() {
		return fileName;
	}

}
