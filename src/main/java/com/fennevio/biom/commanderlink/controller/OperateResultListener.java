package com.fennevio.biom.commanderlink.controller;

/**
 * Operation done call back interface.
 */
public interface OperateResultListener {
	/**
	 * be called after an operation is done
	 * 
	 * @param error
	 *            error code
	 */
	public void operateResultCallback(int error);
}
