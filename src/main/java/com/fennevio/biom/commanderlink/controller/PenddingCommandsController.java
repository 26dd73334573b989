package com.fennevio.biom.commanderlink.controller;

/**
 * Adds no members to ResultHandler, so it behaves exactly like its parent.
 */
public class PenddingCommandsController extends ResultHandler {
}
