/*
 * Static helpers that build the pieces of a log: a checked app id, timestamps, session info and
 * the client payload for each BDIPayload. Callers merge session, screen, user and location into a
 * ClientPayload with appendToClientPayload. Later, each serialized BDIPayload is wrapped into an
 * envelope made by makeEnvelop through appendPayload.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;
import android.text.TextUtils;

import com.htc.studio.bdi.log.ClientPayload;
import com.htc.studio.bdi.log.Location;
import com.htc.studio.bdi.log.Screen;
import com.htc.studio.bdi.log.Session;
import com.htc.studio.bdi.log.Timestamp;
import com.htc.studio.bdi.log.User;
import com.htc.studio.pomelo.log.HandsetLogPKT;
import com.htc.studio.pomelo.log.LogPayload;

import java.util.ArrayList;

import okio.ByteString;

/**
 * Fills the parts of payloads and of the upload envelope.
 */
class BDILogFillingHelper {
    /** Envelope format version. */
    private static final int ENVELOPE_VERSION = 1;
    /** The envelope's check_sum is computed by PacketUtil.getLogPacketCheckSumForLookup1. */
    private static final int CHECKSUM_LOOKUP = 1;

    /**
     * The app id (bl_appId) is required and at most MAX_USER_DEFINE_STR_LENGTH chars; a longer one
     * is cut when throwException returns.
     */
    static String checkAppId(String appId) {
        // A null id counts as empty, as does "".
        if (TextUtils.isEmpty(appId)) {
            // There is nothing to cut here, so the id comes back unchanged if throwException
            // returns.
            Log.throwException("The string bl_appId is not defined in resource xml. Please define it.");
        } else if (appId.length() > ULoggerConstants.MAX_USER_DEFINE_STR_LENGTH) {
            Log.throwException("The string bl_appId defined in resource is too long. " +
                    "Please make it shorter than " + ULoggerConstants.MAX_USER_DEFINE_STR_LENGTH + " bytes.");
            // Keeps only the first MAX_USER_DEFINE_STR_LENGTH chars.
            appId = appId.substring(0, ULoggerConstants.MAX_USER_DEFINE_STR_LENGTH);
        }
        return appId;
    }

    static Timestamp.Builder fillTimestamp() {
        // Uses the wall clock at the moment of this call, not when the log is later stored.
        return fillTimestamp(System.currentTimeMillis());
    }

    static Timestamp.Builder fillTimestamp(long timeInMillis) {
        // Milliseconds since the epoch, as System.currentTimeMillis gives them.
        return new Timestamp.Builder().ts(timeInMillis);
    }

    /**
     * @return null when there is no running session (no id).
     */
    static Session.Builder fillSessionInfo(String sessionId, String category) {
        if (sessionId == null) {
            return null;
        }
        Session.Builder session = new Session.Builder().id(sessionId);
        // Category is optional; without it the session carries only its id.
        if (category != null) {
            session.category(category);
        }
        return session;
    }

    /**
     * Copies the client payload (which may be null) and sets the given parts; a null part keeps
     * the one already there.
     */
    static ClientPayload.Builder appendToClientPayload(ClientPayload client, Session.Builder session,
            Screen.Builder screen, User.Builder user, Location.Builder location) {
        // Starting from client keeps all its fields, so a part the caller passes as null stays as
        // it was in client.
        ClientPayload.Builder builder = new ClientPayload.Builder(client);
        if (session != null) {
            // Each part is built now, so later changes to the caller's builders don't reach this
            // payload.
            builder.session(session.build());
        }
        if (screen != null) {
            builder.screen(screen.build());
        }
        if (user != null) {
            builder.user(user.build());
        }
        if (location != null) {
            builder.location(location.build());
        }
        return builder;
    }

    /**
     * A new envelope with this device's info and no payloads yet.
     */
    static HandsetLogPKT.Builder makeEnvelop(Context context) {
        // payload starts as a fresh mutable list, so appendPayload can add to it directly.
        return new HandsetLogPKT.Builder()
                .version(ENVELOPE_VERSION)
                .lookup(CHECKSUM_LOOKUP)
                .device_info(DeviceInfoHelper.getDeviceInfo(context))
                .payload(new ArrayList<LogPayload>());
    }

    /**
     * Adds one serialized BDIPayload, with its app id and record time, to the envelope.
     */
    static void appendPayload(HandsetLogPKT.Builder envelope, String appId, long recordTime, byte[] bdiPayload) {
        // ts is the time the hit was recorded, not the upload time, so hits sent late keep their
        // own times.
        LogPayload.Builder payload = new LogPayload.Builder()
                .ts(recordTime)
                .attachment(ByteString.of(bdiPayload));
        // For a null id, app_id stays unset.
        if (appId != null) {
            payload.app_id(appId);
        }
        // Adds to the list makeEnvelop created, so the envelope must come from makeEnvelop.
        envelope.payload.add(payload.build());
    }
}
