/*
 * Names the events sent through CentralDataEngine. Subscribers see each constant's ordinal as
 * Message.what, so reordering the constants changes the codes delivered.
 */
package com.fennevio.biom.commanderlink.service;

/**
 * The events sent through CentralDataEngine.
 */
public enum EventType {
    FetchCommandFromServer,
    Connection_Status,
    Certificate_Notification,
    LoadHomeStatusScreen,
    StartQRCodeScan,
    ProcessQRCode,
    Network_Reset,
    Network_Restart,
    OperationBeforeResetIP,
    Data_Reset,
    StartSendingProcess,
    StopSendingProcess,
    CommandListChanged
}
