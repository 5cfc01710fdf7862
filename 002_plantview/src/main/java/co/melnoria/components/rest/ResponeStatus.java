package co.melnoria.components.rest;

public final class ResponeStatus {

	private ResponeStatus() {
	}

	/** OK = code 0 with status 200 (a missing status counts as 200). */
	public static boolean isOK(ResponseBase response) {
		return response != null
				&& response.getCode() != null && response.getCode() == ResponseBase.CODE_OK
				&& (response.getStatus() == null || response.getStatus() == 200);
	}

}
