/*
 * Holds one password entry that is either text or an image choice. The constructor sets isChar to
 * true, so a new entry counts as text until setChar(false) is called; img_id starts at 0 and
 * password at null.
 */
package com.fennevio.biom.commanderlink.bean;

public class PasswordBean {
	private String password;
	private boolean isChar;	
	private int img_id;

	public PasswordBean() {
		isChar = true;

	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isChar() {
		return isChar;
	}

	public void setChar(boolean isChar) {
		this.isChar = isChar;
	}

	public int getImg_id() {
		return img_id;
	}

	public void setImg_id(int img_id) {
		this.img_id = img_id;
	}

}
