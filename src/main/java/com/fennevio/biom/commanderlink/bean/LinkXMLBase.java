/*
 * Default LinkXMLCommon implementation that reports its own type name and an empty id.
 */
package com.fennevio.biom.commanderlink.bean;

public class LinkXMLBase implements LinkXMLCommon {
	public String getObjectType() {		
		return "LinkXMLBase";
	}
	
	public String getId() {		
		return "";
	}
}
