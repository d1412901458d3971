/*
 * A stand-in for the event-logging library's log server and policy server (servers that can't be
 * had), for running the app and its tests here under Robolectric. One small JVM HTTP server on a
 * loopback port:
 *  - POST (any path but the policy path): the body LogLib sends, gunzip'd, parsed as a
 *    HandsetLogPKT, each payload's attachment parsed as a BDIPayload; the payloads are kept and
 *    printed, the answer is 200, or 400 for a body that can't be parsed.
 *  - GET /api/appstatusdetail?category=APP&app=ID&version=V: from the policy it was started with,
 *    {"status": UP_TO_DATE | UPDATE_FOUND | NOT_FOUND, "version": ..., "settings": {"log_enabled": ...}}.
 * start(...) sets LogLib's URL system properties to it; stop() puts back the values they had.
 * Run alone: java ... StandInLogServer [port [policyVersion [logEnabled [appId...]]]]
 */
package com.htc.studio.software.BDILogger.stub;

import com.htc.studio.bdi.log.BDIPayload;
import com.htc.studio.pomelo.log.HandsetLogPKT;
import com.htc.studio.pomelo.log.LogPayload;
import com.htc.studio.software.BDILogger.Loglib.LogLib;
import com.squareup.wire.Wire;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class StandInLogServer {
    public static final String POLICY_PATH = "/api/appstatusdetail";

    private final HttpServer mServer;
    private final String mPolicyVersion;
    private final boolean mLogEnabled;
    private final List<String> mAppIds;
    private final List<BDIPayload> mPayloads = new CopyOnWriteArrayList<>();
    private final List<String> mPolicyQueries = new CopyOnWriteArrayList<>();
    private String mPreviousLogUrl;
    private String mPreviousPolicyUrl;

    private StandInLogServer(int port, String policyVersion, boolean logEnabled, List<String> appIds) throws IOException {
        mPolicyVersion = policyVersion;
        mLogEnabled = logEnabled;
        mAppIds = appIds;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handleLog);
        mServer.createContext(POLICY_PATH, this::handlePolicy);
        mServer.start();
    }

    /**
     * Starts the server on the port (0: a free one) with the policy it answers, and points LogLib
     * at it.
     */
    public static StandInLogServer start(int port, String policyVersion, boolean logEnabled, String... appIds) throws IOException {
        StandInLogServer server = new StandInLogServer(port, policyVersion, logEnabled, Arrays.asList(appIds));
        server.mPreviousLogUrl = System.getProperty(LogLib.LOG_SERVER_PROPERTY);
        server.mPreviousPolicyUrl = System.getProperty(LogLib.POLICY_SERVER_PROPERTY);
        System.setProperty(LogLib.LOG_SERVER_PROPERTY, server.getLogUrl());
        System.setProperty(LogLib.POLICY_SERVER_PROPERTY, server.getPolicyUrl());
        return server;
    }

    public void stop() {
        mServer.stop(0);
        restore(LogLib.LOG_SERVER_PROPERTY, mPreviousLogUrl);
        restore(LogLib.POLICY_SERVER_PROPERTY, mPreviousPolicyUrl);
    }

    private static void restore(String property, String value) {
        if (value == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, value);
        }
    }

    public String getLogUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String getPolicyUrl() {
        return getLogUrl() + POLICY_PATH;
    }

    /** Every BDIPayload received so far, in arrival order. */
    public List<BDIPayload> getPayloads() {
        return mPayloads;
    }

    /** The payloads received so far whose event has this category. */
    public List<BDIPayload> getEvents(String category) {
        List<BDIPayload> events = new ArrayList<>();
        for (BDIPayload payload : mPayloads) {
            if (payload.event != null && category.equals(payload.event.category)) {
                events.add(payload);
            }
        }
        return events;
    }

    /** The query strings of the policy requests received so far. */
    public List<String> getPolicyQueries() {
        return mPolicyQueries;
    }

    private void handleLog(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            Wire wire = new Wire();
            HandsetLogPKT packet = wire.parseFrom(body, HandsetLogPKT.class);
            if (packet.device_info == null) {
                throw new IOException("no device_info");
            }
            List<BDIPayload> payloads = new ArrayList<>();
            for (LogPayload logPayload : packet.payload) {
                payloads.add(wire.parseFrom(logPayload.attachment.toByteArray(), BDIPayload.class));
            }
            for (BDIPayload payload : payloads) {
                System.out.println("[stand-in log server] " + logPayloadSummary(payload));
            }
            mPayloads.addAll(payloads);
            answer(exchange, 200, "OK");
        } catch (IOException | RuntimeException e) {
            System.out.println("[stand-in log server] bad upload: " + e);
            answer(exchange, 400, "Bad Request");
        }
    }

    private static String logPayloadSummary(BDIPayload p) {
        String what = p.event != null
                ? "event " + p.event.category + "/" + p.event.action + "/" + p.event.label + " value=" + p.event.value
                : p.error != null ? "error " + p.error.level + " " + p.error.exception : "payload";
        return what + " tracker=" + p.tracker + " sn=" + p.sn + " timing=" + p.timing + " attr=" + p.attr;
    }

    private void handlePolicy(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        mPolicyQueries.add(String.valueOf(query));
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String status;
        if (!mAppIds.contains(params.get("app"))) {
            status = "NOT_FOUND";
        } else if (mPolicyVersion.equals(params.get("version"))) {
            status = "UP_TO_DATE";
        } else {
            status = "UPDATE_FOUND";
        }
        System.out.println("[stand-in policy server] " + query + " -> " + status);
        answer(exchange, 200, "{\"status\": \"" + status + "\", \"version\": \"" + mPolicyVersion
                + "\", \"settings\": {\"log_enabled\": \"" + mLogEnabled + "\"}}");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String version = args.length > 1 ? args[1] : "1";
        boolean logEnabled = args.length > 2 ? Boolean.parseBoolean(args[2]) : true;
        String[] appIds = args.length > 3 ? Arrays.copyOfRange(args, 3, args.length)
                : new String[] {"com.htc.se.visual.panomg"};
        StandInLogServer server = start(port, version, logEnabled, appIds);
        System.out.println("-D" + LogLib.LOG_SERVER_PROPERTY + "=" + server.getLogUrl());
        System.out.println("-D" + LogLib.POLICY_SERVER_PROPERTY + "=" + server.getPolicyUrl());
    }
}
