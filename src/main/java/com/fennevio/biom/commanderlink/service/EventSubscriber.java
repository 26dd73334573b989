package com.fennevio.biom.commanderlink.service;

import android.os.Message;

/**
 * Receives the engine's events. Message.what holds the EventType ordinal; obj, arg1 and arg2
 * carry what the sender put there.
 */
public interface EventSubscriber {
    public void subscribe(Message message);
}
