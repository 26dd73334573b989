/*
 * Public-field holder for one fingerprint enrollment entry, with every value kept as a string.
 */
package com.fennevio.biom.commanderlink.bean;

public class FingerEnroll {
	public String position;
	public String kind;
	public String format;
	public String formatID;
	public String data;
}
