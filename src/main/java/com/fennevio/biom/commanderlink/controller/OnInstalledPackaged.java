package com.fennevio.biom.commanderlink.controller;

/**
 * Callback for package installs that receives the installed package name and the install result
 * code.
 */
public interface OnInstalledPackaged {
	/**
	 * Will be called back once package is installed
	 * @param pkgName the name of pkg we installed
	 * @param returnCode indicate the install result
	 */
	public void packageInstalled(String pkgName, int returnCode);
}
