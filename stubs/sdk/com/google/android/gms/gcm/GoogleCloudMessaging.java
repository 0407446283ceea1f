// Stand-in for Google Cloud Messaging (not served by any registry, and its servers can't be had):
// register() gives this install a registration id of its own; getMessageType() reads the intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    /** The action of the broadcast that carries a message. */
    public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instance;
    private String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0)
            throw new IOException("INVALID_SENDER");
        // Made locally from the first sender id and a random UUID, then kept for this instance;
        // the real call gets the id from GCM's servers.
        if (registrationId == null)
            registrationId = senderIds[0] + ":" + UUID.randomUUID();
        return registrationId;
    }

    /**
     * The type of a received message: its "message_type" extra, or a plain message without one.
     * Null for an intent that is no GCM message.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !RECEIVE_ACTION.equals(intent.getAction()))
            return null;
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
