/*
 * Contract for linked XML nodes: each supplies a type name and an id.
 */
package com.fennevio.biom.commanderlink.bean;

public interface LinkXMLCommon {

	String getObjectType();
	String getId();
}
