// The vendor's CMS, cloud and table-service host can't be had here: this is the state of their
// small replacement, seeded from stubs/data/standin.json, with the rules that the pager relies on.
package com.welteno.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInState {

    public static class Host {
        public String address;
        public int installation;
        public String name;
    }

    public static class Template {
        public int ID;
        public String NAME;
        public int GROUP;
        public int HAPTIC, BLIGHT, PAGER_TIMEOUT, WSD;
        public JsonObject configs = new JsonObject();
    }

    public static class SipAccount {
        public String CALLER_ID, PASSWORD, PROVIDER, STUN_SERVER, STUN_PORT;
        public int PRIVACY, SPEAKER_ON;
    }

    public static class Area {
        public int id;
        public String key, password;
        public List<Template> templates = new ArrayList<>();
        public List<SipAccount> sip_accounts = new ArrayList<>();
    }

    public static class Server {
        public int ID;
        public String NAME;

        public boolean isProfile() {
            return NAME.trim().toLowerCase().startsWith("zz");
        }
    }

    public static class Pager {
        public String MAC, PAGER_ID, AREA, CALLER_ID, TOKEN = "";
        public int TEMPLATE, SEQ;
        public Integer SERVER;
        public String PROFILES = "";
        public int ID;
    }

    public static class Caller {
        public String KIND, CALLER_ID, NAME, TOKEN = "";
        public int GROUP, SEQ;
    }

    public static class Voice {
        public int ID, ATTENDED;
        public String URL, FROM, TYPE, TEXT, ATTENDED_BY = "";
        public long UPLOAD_TIME, ATTENDED_TIME;
    }

    public static class Data {
        public Host host;
        public List<Area> areas = new ArrayList<>();
        public List<Server> servers = new ArrayList<>();
        public List<Pager> pagers = new ArrayList<>();
        public List<Caller> callers = new ArrayList<>();
        public List<Voice> voices = new ArrayList<>();
    }

    public final Data data;
    public int hostPort;
    /** What the pagers reported, in order: call states, pushes, logouts, CMS tokens, voices. */
    public final List<String> callStates = new ArrayList<>();
    public final List<String> pushes = new ArrayList<>();
    public final List<Integer> cmsLogouts = new ArrayList<>();
    public final Map<Integer, String> cmsTokens = new LinkedHashMap<>();

    public StandInState(Data data) {
        this.data = data;
        for (Pager pager : data.pagers) pager.ID = data.pagers.indexOf(pager) + 1;
    }

    public static StandInState load(String path) throws Exception {
        try (Reader reader = new FileReader(path)) {
            return new StandInState(new Gson().fromJson(reader, Data.class));
        }
    }

    // ---------------------------------------------------------------- CMS

    /** A login key is an area key, or an area key with "-group" after it. */
    public synchronized Area areaOfKey(String key) {
        if (key == null) return null;
        for (Area area : data.areas) {
            if (key.equals(area.key) || key.startsWith(area.key + "-")) return area;
        }
        return null;
    }

    public synchronized boolean login(String key, String password) {
        Area area = areaOfKey(key);
        return area != null && area.password.equals(password);
    }

    /** The templates of an area, of one group when a group is given; null for an unknown key. */
    public synchronized List<Template> templates(String key, String group) {
        for (Area area : data.areas) {
            if (!area.key.equals(key)) continue;
            List<Template> list = new ArrayList<>();
            for (Template t : area.templates) {
                if (group == null || group.isEmpty() || group.equals(String.valueOf(t.GROUP))) list.add(t);
            }
            return list;
        }
        return null;
    }

    /** 200 registered, 400 already registered, 404 unknown key or template. */
    public synchronized int register(String key, String mac, int templateId) {
        Area area = areaOfKey(key);
        if (area == null || mac == null || mac.isEmpty()) return 404;
        if (pager(mac) != null) return 400;
        if (templateId != 0 && template(area, templateId) == null) return 404;
        Pager pager = new Pager();
        pager.MAC = mac;
        pager.AREA = area.key;
        pager.TEMPLATE = templateId;
        pager.ID = data.pagers.size() + 1;
        pager.SEQ = pager.ID;
        pager.PAGER_ID = "PG " + (10 + pager.ID);
        for (SipAccount account : area.sip_accounts) {
            if (sipOwner(account.CALLER_ID) == null) {
                pager.CALLER_ID = account.CALLER_ID;
                break;
            }
        }
        data.pagers.add(pager);
        return 200;
    }

    public synchronized Pager pager(String mac) {
        for (Pager pager : data.pagers) if (pager.MAC.equals(mac)) return pager;
        return null;
    }

    private Pager sipOwner(String callerId) {
        for (Pager pager : data.pagers) if (callerId.equals(pager.CALLER_ID)) return pager;
        return null;
    }

    private Template template(Area area, int id) {
        for (Template t : area.templates) if (t.ID == id) return t;
        return null;
    }

    public synchronized Area area(Pager pager) {
        return areaOfKey(pager.AREA);
    }

    public synchronized Template template(Pager pager) {
        Area area = area(pager);
        return area == null ? null : template(area, pager.TEMPLATE);
    }

    public synchronized int group(Pager pager) {
        Template t = template(pager);
        return t == null ? 0 : t.GROUP;
    }

    public synchronized SipAccount sip(Pager pager) {
        Area area = area(pager);
        if (area == null || pager.CALLER_ID == null) return null;
        for (SipAccount account : area.sip_accounts) if (account.CALLER_ID.equals(pager.CALLER_ID)) return account;
        return null;
    }

    /** The answer to dd/PAGER_INFO/read. */
    public synchronized Map<String, Object> pagerInfo(Pager pager) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("ID", pager.ID);
        info.put("MAC", pager.MAC);
        info.put("NAME", pager.PAGER_ID);
        info.put("TYPE", "PAGER");
        info.put("AREA", pager.AREA);
        info.put("SEQ", pager.SEQ);
        SipAccount sip = sip(pager);
        if (sip != null) {
            info.put("CALLER_ID", sip.CALLER_ID);
            info.put("PASSWORD", sip.PASSWORD);
            info.put("PROVIDER", sip.PROVIDER);
            info.put("STUN_SERVER", sip.STUN_SERVER);
            info.put("STUN_PORT", sip.STUN_PORT);
            info.put("PRIVACY", sip.PRIVACY);
            info.put("SPEAKER_ON", sip.SPEAKER_ON);
        }
        return info;
    }

    /**
     * The answer to dd/PAGER_CONFIG/read: the template's configs, with the port that this host
     * listens on. The template says whether the host's address is static or found by the cloud query.
     */
    public synchronized JsonObject pagerConfig(Pager pager) {
        Template t = template(pager);
        JsonObject configs = t == null ? new JsonObject() : t.configs.deepCopy();
        configs.addProperty("ID", pager.ID);
        configs.addProperty("DA_ID", area(pager).id);
        configs.addProperty("DG_ID", group(pager));
        configs.addProperty("DI_ID", data.host.installation);
        configs.addProperty("NAME", pager.PAGER_ID);
        configs.addProperty("TYPE", "PAGER");
        configs.addProperty("MAC", pager.MAC);
        configs.addProperty("static_host_port", hostPort);
        return configs;
    }

    /** The answer to dd/LIST_CALLER/read: pagers with a caller id, units and repeaters of a group. */
    public synchronized Map<String, List<Map<String, Object>>> callers(int group) {
        Map<String, List<Map<String, Object>>> lists = new LinkedHashMap<>();
        lists.put("PAGERS", new ArrayList<>());
        lists.put("REPEATERS", new ArrayList<>());
        lists.put("UNITS", new ArrayList<>());
        for (Pager pager : data.pagers) {
            if (pager.CALLER_ID != null && group(pager) == group) {
                String token = pager.SERVER != null && cmsTokens.containsKey(pager.SERVER) ? cmsTokens.get(pager.SERVER) : pager.TOKEN;
                lists.get("PAGERS").add(caller(pager.CALLER_ID, pager.PAGER_ID, token, pager.SEQ, pager.MAC));
            }
        }
        for (Caller c : data.callers) {
            if (c.GROUP == group) {
                lists.get(c.KIND.equals("UNIT") ? "UNITS" : "REPEATERS").add(caller(c.CALLER_ID, c.NAME, c.TOKEN, c.SEQ, ""));
            }
        }
        return lists;
    }

    private static Map<String, Object> caller(String id, String name, String token, int seq, String mac) {
        Map<String, Object> caller = new LinkedHashMap<>();
        caller.put("CALLER_ID", id);
        caller.put("NAME", name);
        caller.put("TOKEN", token == null ? "" : token);
        caller.put("SEQ", seq);
        caller.put("MAC", mac);
        return caller;
    }

    public synchronized Voice voice(int id) {
        for (Voice voice : data.voices) if (voice.ID == id) return voice;
        return null;
    }

    /** ds/UPDATE_VOICE: a pager has listened to a voice file to its end. */
    public synchronized boolean attendVoice(int id, String by) {
        Voice voice = voice(id);
        if (voice == null) return false;
        voice.ATTENDED = 1;
        voice.ATTENDED_BY = by;
        voice.ATTENDED_TIME = System.currentTimeMillis() / 1000L;
        return true;
    }

    // ---------------------------------------------------------------- host

    public synchronized Server server(int id) {
        for (Server server : data.servers) if (server.ID == id) return server;
        return null;
    }

    /** The pager signed in to a server, or null. */
    public synchronized Pager holder(int serverId) {
        for (Pager pager : data.pagers) if (pager.SERVER != null && pager.SERVER == serverId) return pager;
        return null;
    }

    /** The answer to /PG/SVP_HOST_INFO. */
    public synchronized Map<String, Object> hostPagerInfo(String mac) {
        Pager pager = pager(mac);
        Template t = pager == null ? null : template(pager);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("AREA", pager == null ? "" : pager.AREA);
        info.put("TIME", new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()));
        info.put("EPOCH", System.currentTimeMillis() / 1000L);
        info.put("PAGER_ID", pager == null ? "" : pager.PAGER_ID);
        Server server = pager == null || pager.SERVER == null ? null : server(pager.SERVER);
        info.put("SERVER", server == null ? "" : server.NAME);
        info.put("HAPTIC", t == null ? 0 : t.HAPTIC);
        info.put("BLIGHT", t == null ? 0 : t.BLIGHT);
        info.put("PAGER_TIMEOUT", t == null ? 0 : t.PAGER_TIMEOUT);
        info.put("WSD", t == null ? 0 : t.WSD);
        return info;
    }

    /** Servers and profiles, each with PG, the pager signed in to it. */
    public synchronized List<Map<String, Object>> servers() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Server server : data.servers) {
            Pager holder = holder(server.ID);
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("ID", server.ID);
            s.put("NAME", server.NAME);
            s.put("PG", holder == null ? "" : holder.PAGER_ID);
            s.put("ZONES", new long[0]);
            s.put("SYNC", 0);
            list.add(s);
        }
        return list;
    }

    /** Null when signed in, else why not. */
    public synchronized String signIn(String mac, int serverId, boolean force, String profiles) {
        Pager pager = pager(mac);
        if (pager == null) return "Unknown pager";
        Server server = server(serverId);
        if (server == null || server.isProfile()) return "Unknown server";
        Pager holder = holder(serverId);
        if (holder != null && holder != pager) {
            if (!force) return server.NAME + " is signed in on " + holder.PAGER_ID;
            holder.SERVER = null;
        }
        pager.SERVER = serverId;
        pager.PROFILES = profiles;
        return null;
    }

    public synchronized void signOut(String mac) {
        Pager pager = pager(mac);
        if (pager != null) {
            pager.SERVER = null;
            pager.PROFILES = "";
        }
    }

    /** ds/PAGER_LOGOUT: the server signed out of at the CMS, or null when there is none. */
    public synchronized Server logout(int serverId) {
        Server server = server(serverId);
        if (server != null) cmsLogouts.add(serverId);
        return server;
    }

    /**
     * ds/UPDATE_PAGER_TOKEN: the server's token, which the callers' list shows for the pager
     * signed in to it (the app sends it beside the sign-in); null when the server is unknown.
     */
    public synchronized Server cmsToken(int serverId, String token) {
        Server server = server(serverId);
        if (server != null) cmsTokens.put(serverId, token);
        return server;
    }

    /** /pushkit: a call pushed to a pager's or caller's token; false when nobody holds it. */
    public synchronized boolean pushTo(String token, String body) {
        boolean held = false;
        for (Pager pager : data.pagers) held |= !pager.TOKEN.isEmpty() && pager.TOKEN.equals(token);
        for (Caller caller : data.callers) held |= !caller.TOKEN.isEmpty() && caller.TOKEN.equals(token);
        if (held) pushes.add(body);
        return held;
    }

    /** /VOD/STATE/UPDATE: a pager's call state; false for an unknown pager. */
    public synchronized boolean callState(String mac, String state) {
        if (pager(mac) == null) return false;
        callStates.add(state);
        return true;
    }

    public synchronized boolean setToken(String mac, String token) {
        Pager pager = pager(mac);
        if (pager == null || token == null || token.isEmpty()) return false;
        pager.TOKEN = token;
        return true;
    }

    // ---------------------------------------------------------------- table events

    /** One change that the pagers of a server are told: a new event, or a CANCEL or DISMISS. */
    public static class Change {
        public long time;
        public int server;
        public Map<String, Object> event;
    }

    /** Every change in order, and the events that are still open, by UID. */
    public final List<Change> changes = new ArrayList<>();
    public final Map<Long, Change> live = new LinkedHashMap<>();
    private long clock;

    /** Strictly increasing milliseconds, so each event has its own UID and each change its time. */
    private long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    /**
     * A table's call: server 0 reaches every server. CANCEL and DISMISS close the open events of
     * the same seq (or table) and zone, as the pagers match them.
     */
    public synchronized Map<String, Object> raise(int server, Map<String, Object> fields) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("UID", tick());
        event.put("TABLE", "");
        event.put("ZONE", "");
        event.put("TYPE", "SERVICE");
        event.put("SEQ", 0);
        event.put("MESSAGE", "");
        event.put("ISSUER", "");
        event.put("COLOR", -1);
        event.putAll(fields);
        String type = (String) event.get("TYPE");
        if (type.equals("CANCEL") || type.equals("DISMISS")) {
            for (Change open : new ArrayList<>(live.values())) {
                if (matches(open.event, event)) live.remove((Long) open.event.get("UID"));
            }
        }
        Change change = record(server, event);
        if (!type.equals("CANCEL")) live.put((Long) event.get("UID"), change);
        return event;
    }

    private static boolean matches(Map<String, Object> open, Map<String, Object> closing) {
        int seq = ((Number) closing.get("SEQ")).intValue();
        boolean same = seq > 0 && seq == ((Number) open.get("SEQ")).intValue() || open.get("TABLE").equals(closing.get("TABLE"));
        return same && open.get("ZONE").equals(closing.get("ZONE"));
    }

    private Change record(int server, Map<String, Object> event) {
        Change change = new Change();
        change.time = tick();
        change.server = server;
        change.event = event;
        changes.add(change);
        return change;
    }

    /** Attending (or rejecting) an open event closes it and tells its pagers by a CANCEL. */
    public synchronized boolean cancel(long uid) {
        Change open = live.remove(uid);
        if (open == null) return false;
        Map<String, Object> cancel = new LinkedHashMap<>(open.event);
        cancel.put("UID", tick());
        cancel.put("TYPE", "CANCEL");
        record(open.server, cancel);
        return true;
    }

    /**
     * The answer to /SVP_TABLE_UNIT_EVENT: for TIME 0 the open events, else the changes after
     * TIME, of the server the pager is signed in to, at most MAX of them.
     */
    public synchronized Map<String, Object> tableUnitEvents(String mac, int max, long time) {
        Pager pager = pager(mac);
        List<Map<String, Object>> events = new ArrayList<>();
        long queueTime = clock;
        long last = time;
        if (pager != null && pager.SERVER != null) {
            for (Change change : time <= 0 ? new ArrayList<>(live.values()) : changes) {
                if ((change.server == 0 || change.server == pager.SERVER) && (time <= 0 || change.time > time)) {
                    if (events.size() >= max) {
                        if (time > 0) queueTime = last;
                        break;
                    }
                    events.add(change.event);
                    last = change.time;
                }
            }
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("QUEUE_EVENTS", events);
        response.put("QUEUE_TIME", String.valueOf(queueTime));
        return response;
    }
}
