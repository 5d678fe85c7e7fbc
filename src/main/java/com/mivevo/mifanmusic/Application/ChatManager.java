package com.mivevo.mifanmusic.Application;

import android.content.Context;

import com.mivevo.mifanmusic.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;

/**
 * Holds the app's one messaging client. The client has a single listener, this class's own, which passes every
 * event on to each listener registered here, so each screen registers for as long as it wants the events.
 */
public class ChatManager {
    private final RtmClient mRtmClient;
    private final List<RtmClientListener> mListenerList = new CopyOnWriteArrayList<>();

    public ChatManager(Context context) {
        String appId = context.getString(R.string.agora_app_id);
        mRtmClient = RtmClient.createInstance(context, appId, new RtmClientListener() {
            @Override
            public void onConnectionStateChanged(int state, int reason) {
                for (RtmClientListener listener : mListenerList) {
                    listener.onConnectionStateChanged(state, reason);
                }
            }

            @Override
            public void onMessageReceived(RtmMessage rtmMessage, String peerId) {
                for (RtmClientListener listener : mListenerList) {
                    listener.onMessageReceived(rtmMessage, peerId);
                }
            }

            @Override
            public void onTokenExpired() {
                for (RtmClientListener listener : mListenerList) {
                    listener.onTokenExpired();
                }
            }

            @Override
            public void onPeersOnlineStatusChanged(Map<String, Integer> status) {
                for (RtmClientListener listener : mListenerList) {
                    listener.onPeersOnlineStatusChanged(status);
                }
            }
        });
    }

    public RtmClient getRtmClient() {
        return mRtmClient;
    }

    public void registerListener(RtmClientListener listener) {
        mListenerList.add(listener);
    }

    public void unregisterListener(RtmClientListener listener) {
        mListenerList.remove(listener);
    }
}
