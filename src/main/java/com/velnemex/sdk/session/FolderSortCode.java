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
	 * @param sortCode The sort code sent to the API.
	 */
	FolderSortCode(String sortCode){
		this.sortCode = sortCode;
	}

	public String getSortCode() {
		return sortCode;
	}
}
