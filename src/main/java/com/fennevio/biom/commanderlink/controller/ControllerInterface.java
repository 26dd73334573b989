/*
 * Contract for command controllers: ExecuteCommand runs a command and returns its status, while
 * NotifyResult and NotifyAck report on it afterwards.
 */
package com.fennevio.biom.commanderlink.controller;

import com.fennevio.biom.commanderlink.bean.CommandBean;
import com.fennevio.biom.commanderlink.bean.CommandBean.COMMAND_STATUS;

public interface ControllerInterface {

	public COMMAND_STATUS ExecuteCommand( CommandBean command);
	public void NotifyResult( CommandBean command);
	public void NotifyAck(CommandBean command);
	
}
