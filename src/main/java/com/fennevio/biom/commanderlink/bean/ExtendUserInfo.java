/*
 * Plain data holder for one extended user attribute: ids linking it to a reference and a
 * definition, then a type, key, label and value, an ordinal position, and a destination type and
 * key. Every int starts at 0 and every String at the empty string, so getters return "" for unset
 * text and return null only after a setter is given null.
 */
package com.fennevio.biom.commanderlink.bean;

public class ExtendUserInfo {
	private int extendId = 0;
	private int extRefId = 0;
	private int extDefId = 0;
	private String extType = "";
	private String extKey = "";
	private String extLabel = "";
	private String extValue = "";
	/**
	 * Has no explicit initializer, so it starts at Java's default of 0, like the other ints.
	 */
	private int extOrderth;
	private String extDestinationType = "";
	private String extDestinationKey = "";

	public int getExtendId() {
		return extendId;
	}

	public void setExtendId(int extendId) {
		this.extendId = extendId;
	}

	public int getExtRefId() {
		return extRefId;
	}

	public void setExtRefId(int extRefId) {
		this.extRefId = extRefId;
	}

	public int getExtDefId() {
		return extDefId;
	}

	public void setExtDefId(int extDefId) {
		this.extDefId = extDefId;
	}

	public String getExtType() {
		return extType;
	}

	public void setExtType(String extType) {
		this.extType = extType;
	}

	public String getExtKey() {
		return extKey;
	}

	public void setExtKey(String extKey) {
		this.extKey = extKey;
	}

	public String getExtLabel() {
		return extLabel;
	}

	public void setExtLabel(String extLabel) {
		this.extLabel = extLabel;
	}

	public String getExtValue() {
		return extValue;
	}

	public void setExtValue(String extValue) {
		this.extValue = extValue;
	}

	public int getExtOrderth() {
		return extOrderth;
	}

	public void setExtOrderth(int extOrderth) {
		this.extOrderth = extOrderth;
	}

	public String getExtDestinationType() {
		return extDestinationType;
	}

	public void setExtDestinationType(String extDestinationType) {
		this.extDestinationType = extDestinationType;
	}

	public String getExtDestinationKey() {
		return extDestinationKey;
	}

	public void setExtDestinationKey(String extDestinationKey) {
		this.extDestinationKey = extDestinationKey;
	}
}
