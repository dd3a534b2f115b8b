/*
 * Lists file categories, each paired with a type name string that getFileTypeName returns.
 */
package com.velnemex.sdk.session;

public enum FileType
{
	/**
	 * The only constant with a null name, so getFileTypeName can return null.
	 */
	NoneSpecified(null),
	Unassigned("Unassigned"),
	Image("Image"),
	Video("Video"),
	Audio("Audio"),
	Document("Document"),
	Executable("Executable"),
	Archive("Archive"),
	VideoPlaylist("VideoPlaylist"),
	AudioPlaylist("AudioPlaylist");
	
	private String fileTypeName;
	
    FileType(String typeName) 
    {
        this.fileTypeName = typeName;
    }
	
    public String getFileTypeName() {
        return fileTypeName;
    }
}
