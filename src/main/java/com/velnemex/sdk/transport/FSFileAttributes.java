/*
 * File entry: the shared name, path and item fields plus a byte size, parsed as a long from a
 * SizeBytes child element or passed in directly.
 */
package com.velnemex.sdk.transport;

import nu.xom.Element;

public class FSFileAttributes extends FSItemAttributes
{
    // member data
    private long sizeBytes;

    public FSFileAttributes(Element node)
    {
        super(node);
        sizeBytes = Long.parseLong(node.getFirstChildElement("SizeBytes").getValue());
    }

	public FSFileAttributes(String name, String path, Long sizeBytes)
	{
		super(name, path);
		this.sizeBytes = sizeBytes.longValue();
	}
	
    public long getSizeBytes()
    {
        return sizeBytes;
    }
}
