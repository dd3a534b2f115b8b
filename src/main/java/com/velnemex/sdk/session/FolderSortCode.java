package com.velnemex.sdk.session;

/**
 * Specifies the field to sort folder items by.
 */
public enum FolderSortCode {
	/**
	 * The file name
	 */
	Name("name"),
	
	/**
	 * The file creation date
	 */
	CreatedDate("createdDate"),
	
	/**
	 * The file size
	 */
	SizeBytes("sizeBytes"),
	
	/**
	 * The file type
	 */
	FileType("fileType");

	/**
	 * This is the value sent as the sortCode API parameter; the constant names are not sent.
	 */
	private String sortCode;

	/**
	 * Constructor.
	 * @param sc The sort code sent to the API.
	 */
	FolderSortCode(String sc){
		sortCode = sc;
	}

	public String getSortCode() {
		return sortCode;
	}
}
