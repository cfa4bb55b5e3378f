// The vendor's servers can't be had here; this is their small working replacement on the JVM:
// the CMS (3002), CMS2 (https, 3003), and the cloud host-IP query and the table-service host together on one port
// (1983), all answering from StandInState. start() also points the app's clients at them.
package com.welteno.standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

public class VendorServers {
    public static final String DATA_FILE = "stubs/data/standin.json";

    public final StandInState state;
    /** How many queue times the pagers' sockets were answered. */
    public final java.util.concurrent.atomic.AtomicInteger socketAnswers = new java.util.concurrent.atomic.AtomicInteger();
    private final Gson gson = new Gson();
    /** What the request being answered changed, for its line in the output. */
    private final ThreadLocal<String> change = new ThreadLocal<>();
    private final NanoHTTPD cms;
    private final NanoWSD host;
    /** CMS2, over TLS with the certificate in stubs/data/standin.p12; only "/". */
    private final NanoHTTPD cms2;

    public VendorServers(StandInState state, int cmsPort, int cms2Port, int hostPort) {
        this.state = state;
        state.hostPort = hostPort;
        cms = new NanoHTTPD(state.data.host.address, cmsPort) {
            @Override
            public Response serve(IHTTPSession session) {
                return answer(session, true);
            }
        };
        cms2 = new NanoHTTPD(state.data.host.address, cms2Port) {
            @Override
            public Response serve(IHTTPSession session) {
                return session.getUri().equals("/") ? text(Response.Status.OK, "CMS2 " + state.data.host.name)
                        : notFound("No such endpoint");
            }
        };
        host = new NanoWSD(state.data.host.address, hostPort) {
            @Override
            protected WebSocket openWebSocket(IHTTPSession handshake) {
                return VendorServers.this.openWebSocket(handshake);
            }

            @Override
            protected Response serveHttp(IHTTPSession session) {
                return answer(session, false);
            }
        };
    }

    /** Starts from the data file on the usual ports and points the app at them. */
    public static VendorServers start() throws IOException {
        try {
            VendorServers servers = new VendorServers(StandInState.load(System.getProperty("standin.data", DATA_FILE)),
                    Integer.getInteger("standin.cms.port", 3002), Integer.getInteger("standin.cms2.port", 3003),
                    Integer.getInteger("standin.host.port", 1983));
            servers.startListening();
            return servers;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public void startListening() throws IOException {
        try (java.io.InputStream in = new java.io.FileInputStream(new java.io.File(new java.io.File(DATA_FILE).getParentFile(), "standin.p12"))) {
            java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
            keys.load(in, "standin".toCharArray());
            javax.net.ssl.KeyManagerFactory factory = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "standin".toCharArray());
            cms2.makeSecure(NanoHTTPD.makeSSLSocketFactory(keys, factory), null);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        try {
            cms.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            cms2.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            host.start(0, true);
        } catch (IOException e) {
            stop();
            throw e;
        }
        String address = state.data.host.address;
        System.setProperty("pager.cms.url", "http://" + address + ":" + cms.getListeningPort() + "/");
        System.setProperty("pager.cms2.url", "https://" + address + ":" + cms2.getListeningPort() + "/");
        System.setProperty("pager.cloud.url", "http://" + address + ":" + host.getListeningPort());
    }

    public void stop() {
        cms.stop();
        cms2.stop();
        host.stop();
    }

    /** The events' socket: it answers each queue time that the pager sends with what changed since. */
    protected NanoWSD.WebSocket openWebSocket(NanoHTTPD.IHTTPSession handshake) {
        final Map<String, List<String>> q = handshake.getParameters();
        return new NanoWSD.WebSocket(handshake) {
            @Override
            protected void onOpen() {
            }

            @Override
            protected void onMessage(NanoWSD.WebSocketFrame frame) {
                try {
                    send(gson.toJson(state.tableUnitEvents(q.get("MAC").get(0), Integer.parseInt(q.get("MAX").get(0)),
                            Long.parseLong(frame.getTextPayload().trim()))));
                    socketAnswers.incrementAndGet();
                } catch (Exception e) {
                    // the pager sends again on its next tick
                }
            }

            @Override
            protected void onPong(NanoWSD.WebSocketFrame pong) {
            }

            @Override
            protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            }

            @Override
            protected void onException(IOException exception) {
            }
        };
    }

    private NanoHTTPD.Response answer(NanoHTTPD.IHTTPSession session, boolean isCms) {
        Map<String, String> query = new HashMap<>();
        for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
            query.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        String body = null;
        if (session.getMethod() == NanoHTTPD.Method.POST) {
            Map<String, String> files = new HashMap<>();
            try {
                session.parseBody(files);
            } catch (Exception e) {
                return text(NanoHTTPD.Response.Status.BAD_REQUEST, e.toString());
            }
            body = files.get("postData");
        }
        String path = session.getUri().replaceAll("/+$", "");
        change.remove();
        NanoHTTPD.Response response;
        try {
            response = isCms ? cms(path, query, body) : host(path, query);
        } catch (RuntimeException e) {
            response = text(NanoHTTPD.Response.Status.BAD_REQUEST, e.toString());
        }
        System.out.println("stand-in: " + session.getMethod() + " " + (isCms ? "CMS " : "host ") + session.getUri() + " "
                + response.getStatus().getRequestStatus() + (change.get() == null ? "" : ", " + change.get()));
        return response;
    }

    /** Notes what the request changed; the text is returned for the answer. */
    private String changed(String what) {
        change.set(what);
        return what;
    }

    // ---------------------------------------------------------------- CMS

    private NanoHTTPD.Response cms(String path, Map<String, String> q, String body) {
        StandInState.Pager pager = state.pager(q.get("MAC"));
        switch (path) {
            case "":
                return text(NanoHTTPD.Response.Status.OK, "CMS " + state.data.host.name);
            case "/dd/PAGER_INFO/read":
                return pager == null ? notFound("Pager is not registered") : json(state.pagerInfo(pager));
            case "/dd/PAGER_CONFIG/read":
                return pager == null ? notFound("Pager is not registered") : json(state.pagerConfig(pager));
            case "/dd/LOGIN/read":
                return state.login(q.get("DA_KEY"), q.get("PASSWORD")) ? text(NanoHTTPD.Response.Status.OK, "OK")
                        : error(NanoHTTPD.Response.Status.UNAUTHORIZED, "Wrong key or password");
            case "/dd/REGISTER_PAGER/update": {
                Map<?, ?> r = gson.fromJson(body, Map.class);
                int code = state.register((String) r.get("DA_KEY"), (String) r.get("MAC"),
                        ((Number) r.get("TEMPLATE_ID")).intValue());
                return code == 200 ? text(NanoHTTPD.Response.Status.OK, changed("registered " + r.get("MAC") + " with template " + r.get("TEMPLATE_ID")))
                        : code == 400 ? error(NanoHTTPD.Response.Status.BAD_REQUEST, "Already registered")
                        : notFound("Unknown key");
            }
            case "/dd/LIST_CALLER/read":
                return json(state.callers(Integer.parseInt(q.get("GROUP"))));
            case "/ds/PAGER_LOGOUT/read": {
                StandInState.Server server = state.logout(Integer.parseInt(q.get("DS_ID")));
                return server == null ? notFound("Unknown server")
                        : text(NanoHTTPD.Response.Status.OK, changed("signed out of " + server.NAME));
            }
            case "/ds/UPDATE_PAGER_TOKEN/update": {
                Map<?, ?> r = gson.fromJson(body, Map.class);
                StandInState.Server server = state.cmsToken(((Number) r.get("DS_ID")).intValue(), (String) r.get("TOKEN"));
                return server == null ? notFound("Unknown server")
                        : text(NanoHTTPD.Response.Status.OK, changed("push token of " + server.NAME + " stored"));
            }
            case "/ds/UPDATE_VOICE/update": {
                Map<?, ?> r = gson.fromJson(body, Map.class);
                return state.attendVoice(((Number) r.get("FILE_ID")).intValue(), (String) r.get("ATTENDED_BY"))
                        ? text(NanoHTTPD.Response.Status.OK, changed("voice file " + r.get("FILE_ID") + " attended by " + r.get("ATTENDED_BY")))
                        : notFound("Unknown file");
            }
            case "/STANDIN/PUSH":
                return push(q);
            case "/pushkit": {
                String token = (String) gson.fromJson(body, Map.class).get("TOKEN");
                return state.pushTo(token, body) ? text(NanoHTTPD.Response.Status.OK, changed("pushed a call to token " + token))
                        : notFound("No pager holds that token");
            }
        }
        if (path.matches("/da/[^/]+/list_pager_template")) {
            List<StandInState.Template> templates = state.templates(path.split("/")[2], q.get("GROUP"));
            return templates == null ? notFound("Unknown key") : json(templates);
        }
        return notFound("No such endpoint");
    }

    // ---------------------------------------------------------------- cloud and host

    private NanoHTTPD.Response host(String path, Map<String, String> q) {
        String mac = q.get("MAC");
        switch (path) {
            case "/ah/QUERY/read":
                return json(map("IP", state.data.host.address));
            case "/HOST_INFO":
                return json(map("DI", String.valueOf(state.data.host.installation), "DO", state.data.host.name, "DA", ""));
            case "/PG/SVP_HOST_INFO":
                return json(state.hostPagerInfo(mac));
            case "/PG/SERVERS":
                return json(state.servers());
            case "/SVP_MONITOR_EVENT":
                return json(map("LONG_WAIT", 0, "SERVERS", state.servers()));
            case "/PG/SIGN_IN":
                return signedIn(mac, state.signIn(mac, Integer.parseInt(q.get("SERVER")), "1".equals(q.get("FORCE")),
                        q.get("PROFILE")));
            case "/PG/MULTI_SIGN_IN":
                return signedIn(mac, state.signIn(mac, Integer.parseInt(q.get("SERVER")), true, q.get("PROFILES")));
            case "/PG/SIGN_OUT":
                state.signOut(mac);
                changed(mac + " signed out");
                return status(null);
            case "/PG/SET_TOKEN":
                if (!state.setToken(mac, q.get("TOKEN"))) return status("Unknown pager or empty token");
                changed("push token of " + mac + " set");
                return status(null);
            case "/SVP_TABLE_UNIT_EVENT":
                return json(state.tableUnitEvents(mac, Integer.parseInt(q.get("MAX")), Long.parseLong(q.get("TIME"))));
            case "/SVP_TABLE_UNIT_EVENT_CANCEL":
            case "/SVP_TABLE_UNIT_EVENT_REJECTING":
                if (!state.cancel(Long.parseLong(q.get("UID")))) return status("Invalid UID");
                changed("event " + q.get("UID") + " attended by " + mac + " and cancelled");
                return status(null);
            case "/STANDIN/RAISE":
            {
                Map<String, Object> event = raise(q);
                changed("raised " + event.get("TYPE") + " event " + event.get("UID") + " at table " + event.get("TABLE"));
                return json(event);
            }
            case "/VOD/STATE/UPDATE":
                return state.callState(mac, q.get("CALLER") + ">" + q.get("CALLEE") + ":" + q.get("STATE"))
                        ? text(NanoHTTPD.Response.Status.OK, changed("call state " + q.get("CALLER") + ">" + q.get("CALLEE") + ":" + q.get("STATE")))
                        : notFound("Unknown pager");
        }
        if (path.startsWith("/files/")) {
            java.io.File file = new java.io.File(new java.io.File(DATA_FILE).getParentFile(), path.substring("/files/".length()));
            try {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                        path.endsWith(".png") ? "image/png" : "audio/wav", new java.io.FileInputStream(file), file.length());
            } catch (IOException e) {
                return notFound("No such file");
            }
        }
        return notFound("No such endpoint");
    }

    /**
     * The CMS's push to the pager, through the push service: FILE (a voice file's id) sends that
     * file; TITLE and BODY go with it, or alone.
     */
    private NanoHTTPD.Response push(Map<String, String> q) {
        Map<String, String> data = new java.util.LinkedHashMap<>();
        if (q.containsKey("FILE")) {
            StandInState.Voice voice = state.voice(Integer.parseInt(q.get("FILE")));
            if (voice == null) return notFound("Unknown file");
            com.google.gson.JsonObject file = gson.toJsonTree(voice).getAsJsonObject();
            file.addProperty("URL", System.getProperty("pager.cloud.url") + "/files/" + voice.URL);
            data.put("file", file.toString());
        }
        if (q.containsKey("TITLE")) data.put("title", q.get("TITLE"));
        if (q.containsKey("BODY")) data.put("body", q.get("BODY"));
        AndroidHost.push(data);
        changed("pushed " + data.keySet());
        return json(data);
    }

    /**
     * A table's call button: TABLE, ZONE ("old#new" moves), SEQ, TYPE, MESSAGE, ISSUER, COLOR,
     * VOD, SERVER (an id; none reaches all), AUDIO and IMG (a URL, or 1 for the stand-in's files).
     */
    public Map<String, Object> raise(Map<String, String> q) {
        Map<String, Object> fields = new java.util.LinkedHashMap<>();
        for (String key : new String[] {"TABLE", "ZONE", "TYPE", "MESSAGE", "ISSUER", "VOD"}) {
            if (q.containsKey(key)) fields.put(key, q.get(key));
        }
        for (String key : new String[] {"SEQ", "COLOR"}) {
            if (q.containsKey(key)) fields.put(key, Long.decode(q.get(key)).intValue());
        }
        String files = System.getProperty("pager.cloud.url") + "/files/";
        if (q.containsKey("AUDIO")) fields.put("AUDIO", q.get("AUDIO").equals("1") ? files + "tone.wav" : q.get("AUDIO"));
        if (q.containsKey("IMG")) fields.put("IMG", q.get("IMG").equals("1") ? files + "picture.png" : q.get("IMG"));
        return state.raise(q.containsKey("SERVER") ? Integer.parseInt(q.get("SERVER")) : 0, fields);
    }

    // ---------------------------------------------------------------- answers

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private NanoHTTPD.Response signedIn(String mac, String error) {
        if (error == null) changed(mac + " signed in to " + state.server(state.pager(mac).SERVER).NAME);
        return status(error);
    }

    /** The host's reply: STATUS OK, or STATUS ERROR with a message. */
    private NanoHTTPD.Response status(String error) {
        return json(error == null ? map("STATUS", "OK") : map("STATUS", "ERROR", "MESSAGE", error));
    }

    NanoHTTPD.Response json(Object body) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", gson.toJson(body));
    }

    private static NanoHTTPD.Response text(NanoHTTPD.Response.Status status, String text) {
        return NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, text);
    }

    private NanoHTTPD.Response error(NanoHTTPD.Response.Status status, String message) {
        return NanoHTTPD.newFixedLengthResponse(status, "application/json",
                gson.toJson(map("error", map("status", status.getRequestStatus(), "message", message))));
    }

    private NanoHTTPD.Response notFound(String message) {
        return error(NanoHTTPD.Response.Status.NOT_FOUND, message);
    }
}
