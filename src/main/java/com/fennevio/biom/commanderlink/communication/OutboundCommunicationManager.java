/*
 * Sends queued payload/controller pairs one per pass: SendOperations polls the head, tries to send
 * it and re-queues it at the tail when that fails, then re-posts itself on the main looper every
 * 500 ms while the queue is non-empty. The mStop flag gates only the sending step and is set by
 * Start, Stop, ShutDown and the StartSendingProcess and StopSendingProcess events. The constructor
 * subscribes those events with the CentralDataEngine and ShutDown removes the subscriptions.
 */
package com.fennevio.biom.commanderlink.communication;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.fennevio.biom.commanderlink.controller.ControllerInterface;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;
import com.fennevio.biom.commanderlink.service.EventSubscriber;
import com.fennevio.biom.commanderlink.service.EventType;

import java.util.Queue;

public class OutboundCommunicationManager {

    private CentralDataEngine mEngine =null;
    Queue<Pair<OperationPayLoad,ControllerInterface>> m_pendingPayLoad;

    private  int m_CurrentPendingMethod =0;
    /**
     * Volatile so a write by Stop or an event callback on another thread is seen by the next pass;
     * starting true means nothing is sent before Start or a StartSendingProcess event.
     */
    private volatile  boolean mStop =true;
    /**
     * Bound to the main looper, so every retry runs on the main thread whichever thread called
     * SendOperations first.
     */
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());
    public OutboundCommunicationManager()
    {
        mEngine =CentralDataEngine.getEngine();
        RegisterEvents();
    }

    public void ShutDown()
    {
        mStop =true;
        UnRegisterEvents();

    }

    public   void Start()
    {
        mStop= false;
        SendOperations();
    }

    public  void Stop()
    {
        mStop =true;
    }

    /**
     * Synchronized so a retry and a direct call cannot poll the queue together; with queue A, B, C
     * and A failing, one pass leaves B, C, A.
     */
    public synchronized void SendOperations()
    {
        if(!mStop) {
            if (m_pendingPayLoad != null && m_pendingPayLoad.size() > 0) {
                // take the head payload; put it back at the tail if it could not be sent
                Pair<OperationPayLoad, ControllerInterface> methodCaller =
                        m_pendingPayLoad.poll();

                if (false == AwayPayload(methodCaller.first, methodCaller.second))
                    m_pendingPayLoad.add(methodCaller);
            }
        }
        // reschedule while payloads remain
        if (m_pendingPayLoad != null && m_pendingPayLoad.size() > 0) {
             // This runs even while stopped, so any pending payload keeps a retry scheduled every
             // 500 ms; the retry calls SendOperations itself, so it does not clear mStop.
             mRetryHandler.postDelayed(this::SendOperations, 500);
        }
    }

    /**
     * Every StartSendingProcess event clears mStop.
     */
    EventSubscriber m_ProcessOutboundDataEvent=new EventSubscriber() {
        @Override
        public void subscribe(Message m) {
            mStop =false;
            SendOperations();
        }
    };

    EventSubscriber m_stopSendingEvent =new EventSubscriber() {
        @Override
        public void subscribe(Message m) {
            mStop =true;
        }
    };

    public void RegisterEvents()
    {
        if(mEngine==null) return ;
        mEngine.registerSubcriber(EventType.StartSendingProcess,m_ProcessOutboundDataEvent);
        mEngine.registerSubcriber(EventType.StopSendingProcess, m_stopSendingEvent);

    }

    public void UnRegisterEvents()
    {
        if(mEngine==null) return ;
        mEngine.unregisterSubcriber(EventType.StartSendingProcess,m_ProcessOutboundDataEvent);
        mEngine.unregisterSubcriber(EventType.StopSendingProcess, m_stopSendingEvent);
    }


    private boolean AwayPayload(OperationPayLoad PayLoad,ControllerInterface controller)
    {
      boolean ret =false;
      return  ret;

    }


}
