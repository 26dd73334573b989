/*
 * Tree node for record-shaped data. Fields are kept by id in one map, and child records are
 * grouped by id in another, so a repeated id keeps every occurrence in insertion order. Both maps
 * stay null until the first add or setter call, and the getters return null for a missing map or
 * key.
 */
package com.fennevio.biom.commanderlink.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LinkXMLRecord extends LinkXMLBase implements LinkXMLCommon{

	String id;
	
	public String getObjectType() {		
		return "LinkXMLRecord";
	}
	
	public String getId() {		
		return id;
	}
	
	public void setId(String id) {		
		this.id = id;
	}
	
	HashMap<String, List<LinkXMLRecord>> recordList;
	
	public HashMap<String, List<LinkXMLRecord>> getRecordList() {
		return recordList;
	}

	public void setRecordList(HashMap<String, List<LinkXMLRecord>> recordList) {
		this.recordList = recordList;
	}

	public HashMap<String, LinkXMLField> getFieldList() {
		return fieldList;
	}

	public void setFieldList(HashMap<String, LinkXMLField> fieldList) {
		this.fieldList = fieldList;
	}

	HashMap<String, LinkXMLField> fieldList;
	
	public LinkXMLRecord(String id){
		this.id = id;
	}
	
	/**
	 * A null field is ignored; a field whose id is already present replaces the earlier one.
	 */
	public void addField(LinkXMLField param_field)
	{
		if (fieldList == null)
			fieldList = new HashMap();
		if (fieldList == null || param_field == null)
			return;
		
		fieldList.put(param_field.getId(),  param_field);
	}
	
	/**
	 * Appends the child to the list for its id, creating the list on first use. For example,
	 * adding two children with id "row" gives one key mapped to a two-element list.
	 */
	public void addRecord(LinkXMLRecord param_record)
	{
		if (recordList == null)
			recordList = new HashMap();
		if (recordList == null)
			return;
		
		List<LinkXMLRecord> recordArray = recordList.get(param_record.getId());
		
		if (recordArray == null)
		{
			recordArray = new ArrayList();	
			recordArray.add(param_record);			
			recordList.put(param_record.getId(),  recordArray);
		}
		else
		{
			recordArray.add(param_record);			
		}		
	}
	
	public List<LinkXMLRecord> getRecord(String param_id)
	{		
		return recordList==null? null: recordList.get(param_id);
	}
	

	public LinkXMLField getField(String param_id)
	{
		return fieldList==null? null: fieldList.get(param_id);		
	}
}
