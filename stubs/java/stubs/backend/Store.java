/*
 * Part of the stand-in for the app's own backend (service.example): the in-memory data, seeded
 * from stubs/backend-data.json, and the work behind every REST call and WebSocket message of the
 * app's API. Response keys are the Java field names of the app's model classes.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Store {

    static final String BASE = "https://service.example";
    static final String API = BASE + "/api";

    // ---- the seed file's shape (field names as in backend-data.json)

    static class Seed {
        Map<String, String> labels;
        List<String> homeImages;
        Map<String, String> images;
        List<Country> countries;
        List<Menu> menus;
        List<Filter> chatFilters;
        List<Hotel> hotels;
        List<Staff> staff;
        List<Guest> guests;
        List<Chat> chats;
        List<StaffChat> staffChats;
        List<Order> orders;
        List<Qr> qrCodes;
        List<Tv> tvs;
    }

    static class Country { int id; String name; List<String> images; }

    static class Menu { int id; String name, module, url, icon; boolean show; }

    static class Filter { int id; String name, label; List<Integer> guest_types; boolean subscribe; }

    static class Link { String type, text, url; }

    static class Hotel {
        int id, country_id;
        String name, city, state, image, currency_code, bgcolor;
        boolean active, is_host, live_chat, staff_chat, translation, voicecall, internalchat, require_wifi;
        List<Integer> menus;
        List<String> rooms, templates;
        List<Link> review_links;
    }

    static class Staff { int id, sdk_id; String username, password, name, nickname; List<Integer> hotels; }

    static class Guest { int id, hotel_id, device_no, guest_type, sdk_id; String profile, room_no, gl_unique; boolean online; }

    static class Msg {
        long id, at;
        int staff, tts, connection_id, ago_minutes;
        String from, type, text, url, image, lang, link_type;
        boolean read;
    }

    static class Chat { int id, guest_id; boolean cleared; List<Msg> messages; }

    static class StaffChat {
        int id, hotel_id, admin;
        String type, name;
        List<Integer> members;
        List<Msg> messages;
        Map<Integer, Long> lastRead;
    }

    static class Item {
        int item_order_id, item_quantity, item_order_status;
        String item_name, item_description, item_price, item_poster, item_order_remark;
        List<Map<String, String>> item_details;
    }

    static class Order { int id, chat_id, status; String invoice_id, title, remark; List<Item> items; }

    static class Qr { int hotel_id; String code, type, room_no, rid; boolean in_use; }

    static class Tv { int hotel_id; String room_no, ip_address, mac_address; }

    static class Session { String token, accessToken; int userId, hotelId; }

    static class Call { int id, caller, lorvevioId, hotelId, status; boolean pickedUp; String session; }

    /** One WebSocket connection and what its last user_register said. */
    static class Client {
        final Object conn;
        final int id;
        final String session;
        boolean registered, chatSocket;
        int hotelId, chatId, chatStaffId, inWindow;
        long tz;

        Client(Object conn, int id, String session) {
            this.conn = conn;
            this.id = id;
            this.session = session;
        }
    }

    /** A request row for one timeline socket's user and time zone (null: not for that user). */
    interface RowFor {
        Map<String, Object> row(Staff viewer, long tz);
    }

    interface Sender {
        void send(Client c, String text);

        void close(Client c);
    }

    static final class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A parsed HTTP request: path segments after /api, query, JSON or form body, the app's headers. */
    static final class Req {
        String method, session, uuid;
        List<String> path = new ArrayList<>();
        Map<String, String> query = new HashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        JsonObject json = new JsonObject();

        String str(String key) {
            JsonElement e = json.get(key);
            if (e != null && !e.isJsonNull()) {
                // The JSON body wins over the form; a nested JSON value comes back as its JSON
                // text.
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return form.get(key);
        }

        int num(String key) {
            return toInt(str(key));
        }

        long tz() {
            try {
                // A missing or non-integer timezone counts as 0, so times show in GMT.
                return Long.parseLong(str("timezone"));
            } catch (Exception e) {
                return 0;
            }
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final File seedFile;
    private Sender sender;

    private Seed seed;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Map<Integer, Boolean>> filters = new HashMap<>();
    private final Map<Integer, Call> calls = new HashMap<>();
    private final List<Client> clients = new ArrayList<>();
    private final Map<String, byte[]> pngs = new HashMap<>();
    private long nextMsgId;
    private int nextId;
    private int nextConnection = 1;

    Store(File seedFile) {
        this.seedFile = seedFile;
        load();
    }

    void setSender(Sender sender) {
        this.sender = sender;
    }

    /** (Re)reads the seed; sessions, filter choices and calls are dropped and sockets closed. */
    synchronized void load() {
        try (Reader in = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            seed = gson.fromJson(in, Seed.class);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + seedFile, e);
        }
        long now = System.currentTimeMillis();
        nextMsgId = 10001;
        nextId = 1;
        List<Msg> all = new ArrayList<>();
        for (Chat c : seed.chats) {
            all.addAll(c.messages);
            nextId = Math.max(nextId, c.id + 1);
        }
        for (StaffChat sc : seed.staffChats) {
            all.addAll(sc.messages);
            nextId = Math.max(nextId, sc.id + 1);
            sc.lastRead = new HashMap<>();
        }
        // Oldest first (largest ago_minutes), so ids rise with time. lastRead and unread compare
        // ids: ago 90 gets 10001, ahead of ago 5.
        all.sort((a, b) -> Integer.compare(b.ago_minutes, a.ago_minutes));
        for (Msg g : all) {
            g.id = nextMsgId++;
            g.at = now - g.ago_minutes * 60000L;
        }
        for (StaffChat sc : seed.staffChats) {
            // what a member wrote counts as read by that member
            for (Msg g : sc.messages) {
                sc.lastRead.put(g.staff, g.id);
            }
        }
        for (Order o : seed.orders) {
            nextId = Math.max(nextId, o.id + 1);
        }
        sessions.clear();
        filters.clear();
        calls.clear();
        for (Client c : new ArrayList<>(clients)) {
            // On the first load the sender is not set yet, so nothing is closed.
            if (sender != null) sender.close(c);
        }
        clients.clear();
    }

    // ---- helpers

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            // Takes alternating String keys and values; an odd count throws.
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    static int toInt(String s) {
        if (s == null) return 0;
        try {
            // Parsed as a double and truncated: "3.0" gives 3, "2.9" gives 2; null or a non-number
            // gives 0.
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String url(String path) {
        if (path == null || path.isEmpty()) return "";
        // A leading slash is prefixed with API; anything else is returned as is.
        return path.startsWith("/") ? API + path : path;
    }

    static String img(String name) {
        return BASE + "/images/" + name + ".png";
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private String label(String key) {
        String v = seed.labels.get(key);
        // A label missing from the seed shows its key, with spaces for underscores.
        return v == null ? key.replace('_', ' ') : v;
    }

    private static String time(long at, long tz, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        // tz is an offset in milliseconds added to the instant, which is then printed as GMT;
        // 3600000 shows one hour later.
        return f.format(new Date(at + tz));
    }

    private Reply ok(Object body) {
        return new Reply(200, body);
    }

    /** For calls whose answer has no redirect to send the user to sign-in: HTTP 401 (the app's -1). */
    private Reply refused() {
        return new Reply(401, m("flag", false, "message", "Session expired. Please sign in again."));
    }

    private Map<String, Object> toLogin() {
        return m("module", "login", "url", "", "message", "Your session has expired. Please sign in again.");
    }

    private Map<String, Object> toLite() {
        return m("module", "lite", "url", url("/lite?v=2"), "message", "");
    }

    private static Map<String, Object> noRedirect() {
        return m("module", "", "url", "", "message", "");
    }

    Hotel hotel(int id) {
        for (Hotel h : seed.hotels) if (h.id == id) return h;
        return null;
    }

    Staff staff(int id) {
        for (Staff s : seed.staff) if (s.id == id) return s;
        return null;
    }

    Guest guest(int id) {
        for (Guest g : seed.guests) if (g.id == id) return g;
        return null;
    }

    Chat chat(int id) {
        for (Chat c : seed.chats) if (c.id == id) return c;
        return null;
    }

    StaffChat staffChat(int id) {
        for (StaffChat c : seed.staffChats) if (c.id == id) return c;
        return null;
    }

    private Chat chatOf(Guest g) {
        for (Chat c : seed.chats) if (c.guest_id == g.id) return c;
        Chat c = new Chat();
        c.id = nextId++;
        c.guest_id = g.id;
        c.messages = new ArrayList<>();
        seed.chats.add(c);
        return c;
    }

    private StaffChat oneToOne(int a, int b, int hotelId) {
        for (StaffChat c : seed.staffChats) {
            if ("1".equals(c.type) && c.hotel_id == hotelId && c.members.contains(a) && c.members.contains(b)) return c;
        }
        StaffChat c = new StaffChat();
        c.id = nextId++;
        c.hotel_id = hotelId;
        c.type = "1";
        c.members = new ArrayList<>(Arrays.asList(a, b));
        c.messages = new ArrayList<>();
        c.lastRead = new HashMap<>();
        seed.staffChats.add(c);
        return c;
    }

    private List<Staff> hotelStaff(int hotelId, int except) {
        List<Staff> list = new ArrayList<>();
        for (Staff s : seed.staff) if (s.id != except && s.hotels.contains(hotelId)) list.add(s);
        return list;
    }

    private String guestName(Guest g) {
        return "room".equals(g.profile) ? "Room " + g.room_no : g.room_no;
    }

    private String staffName(int id) {
        Staff s = staff(id);
        return s == null ? "" : s.name;
    }

    private String senderName(Staff s) {
        return s.nickname == null || s.nickname.isEmpty() ? s.name : s.name + " (" + s.nickname + ")";
    }

    private boolean online(Staff s, int hotelId) {
        for (Session x : sessions.values()) if (x.userId == s.id && x.hotelId == hotelId) return true;
        return false;
    }

    private Msg newMsg(String from, int staffId, String type, String text) {
        Msg g = new Msg();
        g.id = nextMsgId++;
        g.at = System.currentTimeMillis();
        g.from = from;
        g.staff = staffId;
        g.type = type;
        g.text = text;
        g.lang = "en";
        return g;
    }

    private static Msg last(List<Msg> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    // ---- chat items, request rows and contacts as the app's models read them

    private Map<String, Object> item(Msg g, Chat c, Staff viewer, long tz) {
        Guest guest = guest(c.guest_id);
        Hotel h = hotel(guest.hotel_id);
        boolean fromGuest = "guest".equals(g.from);
        boolean photo = "25".equals(g.type);
        Map<String, Object> link = null;
        List<Object> social = new ArrayList<>();
        if (g.link_type != null) {
            for (Link l : h.review_links) {
                if (l.type.equals(g.link_type)) link = m("text", l.text, "type", l.type, "url", url(l.url), "show", true);
            }
            social.add(m("type", g.link_type));
        }
        boolean translatable = fromGuest && !photo && h.translation;
        return m("id", g.id, "chat_id", c.id, "chat_staff_id", 0, "chat_type", g.type,
                "chat_details", photo ? img(g.image) : g.text, "chat_details_translation", "",
                "created_at", time(g.at, tz, "dd/MM/yyyy HH:mm"), "day", time(g.at, tz, "dd/MM/yyyy"),
                "send_by", fromGuest ? guestName(guest) : senderName(staff(g.staff)),
                "url", url(g.url), "translation_url", translatable ? url("/lite/translate/" + g.id) : "",
                "same_language", g.lang == null || "en".equals(g.lang),
                "social_media", social, "message_link", link,
                "outbound", fromGuest ? 1 : 0, "connection_id", g.connection_id,
                "read_status", g.read ? 1 : (fromGuest || guest.online ? 0 : 2),
                "own_chat", !fromGuest && viewer != null && g.staff == viewer.id, "tts", g.tts);
    }

    private Map<String, Object> item(Msg g, StaffChat sc, Staff viewer, long tz) {
        boolean mine = viewer != null && g.staff == viewer.id;
        boolean readByOthers = false;
        for (int member : sc.members) {
            Long r = sc.lastRead.get(member);
            // Read by others when any member besides the sender has a lastRead id at or above this
            // one.
            if (member != g.staff && r != null && r >= g.id) readByOthers = true;
        }
        Hotel h = hotel(sc.hotel_id);
        return m("id", g.id, "chat_id", 0, "chat_staff_id", sc.id, "chat_type", g.type,
                "chat_staff_details", g.text, "chat_staff_details_translation", "",
                "created_at", time(g.at, tz, "dd/MM/yyyy HH:mm"), "day", time(g.at, tz, "dd/MM/yyyy"),
                "send_by", staffName(g.staff), "url", url(g.url),
                "translation_url", !mine && "0".equals(g.type) && h.translation ? url("/lite/translate/" + g.id) : "",
                "same_language", g.lang == null || "en".equals(g.lang), "social_media", new ArrayList<>(),
                "outbound", mine ? 0 : 1, "connection_id", g.connection_id, "read_status", readByOthers ? 1 : 0,
                "own_chat", mine, "tts", g.tts);
    }

    private int unread(Chat c) {
        int n = 0;
        for (Msg g : c.messages) if ("guest".equals(g.from) && !g.read) n++;
        return n;
    }

    private int unread(StaffChat sc, int viewer) {
        Long r = sc.lastRead.get(viewer);
        int n = 0;
        // Counts others' messages after the viewer's lastRead id; with no lastRead, all of them
        // count.
        for (Msg g : sc.messages) if (g.staff != viewer && (r == null || g.id > r)) n++;
        return n;
    }

    /** Row of the incoming-request list, the contact list and the timeline socket (IrItem). */
    private Map<String, Object> row(Chat c, long tz, int status) {
        Guest g = guest(c.guest_id);
        Msg l = last(c.messages);
        int count = unread(c);
        return m("id", c.id, "chat_id", c.id, "guest_id", g.id, "guest_type", g.guest_type,
                "chat_type", l == null ? 0 : toInt(l.type), "device_no", g.device_no,
                "status", status < 0 ? (c.cleared ? 2 : count > 0 ? 0 : 1) : status, "chat_timeout", 0,
                "chat_staff_id", 0, "staff_id", 0, "count", count,
                "last_chat_detail", l == null || l.text == null ? "" : l.text, "profile", g.profile, "room_no", g.room_no,
                "time", l == null ? "" : time(l.at, tz, "HH:mm"),
                "last_chat_datetime", l == null ? "" : time(l.at, tz, "dd/MM/yyyy HH:mm"),
                "last_chat_datetime_mobile", l == null ? "" : time(l.at, tz, "dd/MM/yyyy HH:mm"),
                "hotel_name", hotel(g.hotel_id).name, "chat_staff_type", "", "show", !c.cleared);
    }

    private Map<String, Object> row(StaffChat sc, Staff viewer, long tz, int status) {
        Msg l = last(sc.messages);
        int count = unread(sc, viewer.id);
        int other = 0;
        // In a one-to-one chat, other is the member who is not the viewer; in a group it stays 0.
        if ("1".equals(sc.type)) for (int id : sc.members) if (id != viewer.id) other = id;
        return m("id", sc.id, "chat_id", 0, "guest_id", 0, "guest_type", 7,
                "chat_type", l == null ? 0 : toInt(l.type), "device_no", 0,
                "status", status < 0 ? (count > 0 ? 0 : 1) : status, "chat_timeout", 0,
                "chat_staff_id", sc.id, "staff_id", other, "count", count,
                "last_chat_detail", l == null ? "" : l.text, "profile", other != 0 ? "staff" : "group",
                "room_no", other != 0 ? staffName(other) : sc.name,
                "time", l == null ? "" : time(l.at, tz, "HH:mm"),
                "last_chat_datetime", l == null ? "" : time(l.at, tz, "dd/MM/yyyy HH:mm"),
                "last_chat_datetime_mobile", l == null ? "" : time(l.at, tz, "dd/MM/yyyy HH:mm"),
                "hotel_name", hotel(sc.hotel_id).name, "chat_staff_type", sc.type, "show", true);
    }

    private boolean filterOn(Staff s, Filter f) {
        Map<Integer, Boolean> mine = filters.get(s.id);
        Boolean v = mine == null ? null : mine.get(f.id);
        // No stored choice means the filter is on.
        return v == null || v;
    }

    /** A chat passes when the subscribed filter covering its guest type is switched on. */
    private boolean allowed(Staff s, int guestType) {
        for (Filter f : seed.chatFilters) {
            // The first subscribed filter listing the type decides; a type that no subscribed
            // filter lists always passes.
            if (f.subscribe && f.guest_types.contains(guestType)) return filterOn(s, f);
        }
        return true;
    }

    private List<Map<String, Object>> incoming(Staff viewer, Hotel h, long tz) {
        List<Object[]> rows = new ArrayList<>();
        for (Chat c : seed.chats) {
            Guest g = guest(c.guest_id);
            if (g.hotel_id != h.id || c.cleared || c.messages.isEmpty() || !allowed(viewer, g.guest_type)) continue;
            rows.add(new Object[]{last(c.messages).at, row(c, tz, -1)});
        }
        if (h.staff_chat && allowed(viewer, 7)) {
            for (StaffChat sc : seed.staffChats) {
                if (sc.hotel_id != h.id || !sc.members.contains(viewer.id) || sc.messages.isEmpty()) continue;
                rows.add(new Object[]{last(sc.messages).at, row(sc, viewer, tz, -1)});
            }
        }
        return newestFirst(rows);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> newestFirst(List<Object[]> rows) {
        rows.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object[] r : rows) list.add((Map<String, Object>) r[1]);
        return list;
    }

    /** Online guests of the hotel, its other staff (status 1 when signed in there) and the user's groups. */
    private List<Map<String, Object>> contacts(Staff viewer, Hotel h, long tz) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Guest g : new ArrayList<>(seed.guests)) {
            if (g.hotel_id == h.id && g.online) list.add(row(chatOf(g), tz, 1));
        }
        if (!h.staff_chat) return list;
        for (Staff s : hotelStaff(h.id, viewer.id)) {
            // Builds a one-to-one chat with every other staff member of the hotel, creating
            // missing ones and using up ids.
            list.add(row(oneToOne(viewer.id, s.id, h.id), viewer, tz, online(s, h.id) ? 1 : 0));
        }
        for (StaffChat sc : seed.staffChats) {
            if ("2".equals(sc.type) && sc.hotel_id == h.id && sc.members.contains(viewer.id)) {
                list.add(row(sc, viewer, tz, 1));
            }
        }
        return list;
    }

    private List<Map<String, Object>> participants(List<Integer> ids, Set<Integer> selected) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int id : ids) list.add(m("id", id, "name", staffName(id), "is_participant", selected.contains(id)));
        return list;
    }

    // ---- REST

    synchronized Reply api(Req r) {
        List<String> p = r.path;
        Session s = r.session == null ? null : sessions.get(r.session);
        boolean get = "GET".equals(r.method);
        int n = p.size();
        // Only /api/lite/... is served; null becomes a 404.
        if (n == 0 || !"lite".equals(p.get(0))) return null;
        String rest = String.join("/", p.subList(1, n));
        if (n == 1 && get) return lite(r, s);
        if (rest.equals("login")) return login(r);
        if (rest.equals("logout") && get) return logout(s);
        if (rest.equals("countryList") && get) return countryList(s);
        if (n == 3 && p.get(1).equals("hotelList") && get) return hotelList(s, toInt(p.get(2)));
        if (n == 3 && p.get(1).equals("timeline")) return timeline(r, s, toInt(p.get(2)));
        if (rest.equals("altetia_lite_livechat/chatHistory")) return chatHistory(r, s);
        if (rest.equals("v2/altetia_lite_livechat/chatStaffHistory")) return chatStaffHistory(r, s);
        if (n == 4 && rest.startsWith("altetia_lite_livechat/sendMessage/")) return sendGuest(r, s, toInt(p.get(3)));
        if (n == 5 && rest.startsWith("v2/altetia_lite_livechat/sendStaffMessage/")) return sendStaff(r, s, toInt(p.get(4)));
        if (n == 3 && p.get(1).equals("translate")) return translate(r, s, toInt(p.get(2)));
        if (rest.equals("roomregister")) return get ? roomPermission(s) : roomRegister(r, s);
        if (rest.equals("scanQR")) return scanQr(r, s);
        if (n == 3 && p.get(1).equals("hotelMasterQr")) return masterQr(r, s, p.get(2));
        if (rest.equals("v2/dlna")) return dlna(r, s);
        if (rest.equals("v2/searchContact")) return searchContact(r, s);
        if (rest.equals("v2/onlineContact")) return onlineContact(r, s);
        if (rest.equals("v2/altetia_lite_livechat/chatFilter")) return chatFilter(r, s);
        if (rest.equals("v2/group/staffs") && get) return groupStaffs(s, 0);
        if (rest.equals("v2/group/create")) return groupCreate(r, s);
        if (n == 5 && p.get(1).equals("v2") && p.get(2).equals("group")) {
            int id = toInt(p.get(3));
            switch (p.get(4)) {
                case "staffs": return groupStaffs(s, id);
                case "info": return groupInfo(s, id);
                case "name": return groupName(r, s, id);
                case "participants": return groupParticipants(r, s, id);
                default: return null;
            }
        }
        if (n == 3 && p.get(1).equals("order")) return order(r, s, toInt(p.get(2)));
        if (n == 4 && p.get(1).equals("order") && p.get(3).equals("confirm")) return confirmOrder(r, s, toInt(p.get(2)));
        if (n == 4 && rest.startsWith("v2/altetia_voicecall/")) return callReport(r, s, p.get(3));
        return null;
    }

    /** A1: where the app goes next, decided by the session's state. */
    private Reply lite(Req r, Session s) {
        // switch=1 forgets the chosen hotel, so the user is sent to choose again.
        if (s != null && "1".equals(r.query.get("switch"))) s.hotelId = 0;
        Map<String, Object> redirect;
        if (s == null) {
            redirect = m("module", "login", "url", "", "message", "");
        } else if (s.hotelId != 0) {
            redirect = m("module", "timeline", "url", url("/lite/timeline/" + s.hotelId), "message", "");
        } else {
            Set<Integer> countries = new LinkedHashSet<>();
            for (int id : staff(s.userId).hotels) countries.add(hotel(id).country_id);
            redirect = countries.size() == 1
                    ? m("module", "hotellist", "url", url("/lite/hotelList/" + countries.iterator().next()), "message", "")
                    : m("module", "countrylist", "url", url("/lite/countryList"), "message", "");
        }
        List<Object> images = new ArrayList<>();
        for (String name : seed.homeImages) images.add(m("file_name", img(name), "file_md5", Png.md5(png(name))));
        return ok(m("flag", true, "session", s == null ? "" : s.token, "user_id", s == null ? 0 : s.userId,
                "enable_live_chat", s != null, "homeImages", m("list", images), "labels", m("list", seed.labels),
                "redirect", redirect));
    }

    /** A2: checks the password and opens a session; a user with one hotel lands in it. */
    private Reply login(Req r) {
        String uuid = r.uuid == null ? "" : r.uuid;
        String token = signIn(r.str("username"), r.str("password"));
        if (token == null) {
            return ok(m("uuid", uuid, "flag", false, "session", "",
                    "message", label("invalid_username_or_password_please_try_again")));
        }
        return ok(m("uuid", uuid, "flag", true, "session", token, "message", ""));
    }

    /** A new session's token, or null when the username or password is wrong. */
    synchronized String signIn(String username, String password) {
        String user = username == null ? "" : username.trim();
        Staff found = null;
        // Case-insensitive match with no break: with duplicate usernames, the last one wins.
        for (Staff st : seed.staff) if (st.username.equalsIgnoreCase(user)) found = st;
        if (found == null || !found.password.equals(password)) return null;
        Session s = new Session();
        s.token = hex(16);
        s.accessToken = hex(20);
        s.userId = found.id;
        // Only a single, active hotel is entered at sign-in; otherwise hotelId stays 0.
        if (found.hotels.size() == 1 && hotel(found.hotels.get(0)).active) s.hotelId = found.hotels.get(0);
        sessions.put(s.token, s);
        return s.token;
    }

    /** A3: ends the session and closes its sockets. */
    private Reply logout(Session s) {
        if (s == null) return ok(m("flag", false, "session", ""));
        sessions.remove(s.token);
        for (Client c : new ArrayList<>(clients)) {
            if (c.session.equals(s.token)) {
                clients.remove(c);
                sender.close(c);
            }
        }
        return ok(m("flag", true, "session", ""));
    }

    private Reply countryList(Session s) {
        if (s == null) return ok(m("flag", false, "session", "", "redirect", toLogin()));
        List<Object> list = new ArrayList<>();
        List<String> images = new ArrayList<>();
        for (Country c : seed.countries) {
            list.add(m("id", c.id, "name", c.name, "url", url("/lite/hotelList/" + c.id)));
            for (String i : c.images) images.add(img(i));
        }
        return ok(m("flag", true, "session", s.token, "redirect", noRedirect(),
                "countries", m("list", list), "countryImages", m("list", images)));
    }

    /** A5: the user's hotels in a country (the inactive one too: entering it is refused). */
    private Reply hotelList(Session s, int countryId) {
        if (s == null) return ok(m("flag", false, "message", "", "session", "", "redirect", toLogin()));
        Country country = null;
        for (Country c : seed.countries) if (c.id == countryId) country = c;
        if (country == null) {
            return ok(m("flag", false, "message", "", "session", s.token,
                    "redirect", m("module", "countrylist", "url", url("/lite/countryList"), "message", "")));
        }
        Staff st = staff(s.userId);
        Set<Integer> countries = new LinkedHashSet<>();
        List<Object> list = new ArrayList<>();
        List<String> images = new ArrayList<>();
        for (String i : country.images) images.add(img(i));
        for (int id : st.hotels) {
            Hotel h = hotel(id);
            countries.add(h.country_id);
            if (h.country_id != countryId) continue;
            list.add(m("id", h.id, "name", h.name, "url", url("/lite/timeline/" + h.id), "city", h.city, "state", h.state));
            images.add(img(h.image));
        }
        String back = countries.size() > 1 ? url("/lite/countryList") : "";
        if (list.isEmpty()) {
            return ok(m("flag", false, "session", s.token, "back_url", back,
                    "message", label("there_is_no_hotel_in_your_listing_please_create_and_add_hotel_to_proceed")));
        }
        return ok(m("flag", true, "message", "", "session", s.token, "back_url", back, "redirect", noRedirect(),
                "hotels", m("list", list), "countryImages", m("list", images)));
    }

    /** A6: enters the hotel and answers the home payload built from the stored chats. */
    private Reply timeline(Req r, Session s, int hotelId) {
        if (s == null) return ok(m("flag", false, "session", "", "redirect", toLogin()));
        Hotel h = hotel(hotelId);
        Staff st = staff(s.userId);
        if (h == null || !st.hotels.contains(h.id) || !h.active) {
            String back = h == null ? url("/lite/countryList") : url("/lite/hotelList/" + h.country_id);
            return ok(m("flag", false, "session", s.token, "redirect", m("module", "", "url", back,
                    "message", label("your_selected_hotel_is_inactive_or_access_denied"))));
        }
        s.hotelId = h.id;
        long tz = r.tz();
        List<Object> menus = new ArrayList<>();
        for (int id : h.menus) {
            for (Menu mu : seed.menus) {
                if (mu.id == id) menus.add(m("id", mu.id, "name", mu.name, "show", mu.show, "icon", img(mu.icon),
                        "url", url(mu.url), "module", mu.module));
            }
        }
        List<Object> chatFilters = new ArrayList<>();
        for (Filter f : seed.chatFilters) {
            chatFilters.add(m("id", f.id, "name", f.name, "label", f.label, "filter", filterOn(st, f),
                    "subscribe", f.subscribe, "hasChanged", false));
        }
        List<Map<String, Object>> requests = incoming(st, h, tz);
        return ok(m("flag", true, "session", s.token, "nickname", st.nickname, "answerTimeInterval", 30,
                "redirect", m("module", "timeline", "url", url("/lite/timeline/" + h.id), "message", ""),
                "hotel", m("id", h.id, "name", h.name, "currency_code", h.currency_code, "is_host", h.is_host, "bgcolor", h.bgcolor),
                "menus", menus, "chatFilters", chatFilters,
                "voicecall", m("show", h.voicecall, "staff_lorvevio_id", String.valueOf(st.sdk_id), "guest_lorvevio_id", ""),
                "internalchat", m("show", h.internalchat),
                "liveChatMenu", m("show", true, "enable_live_chat", h.live_chat, "enable_staff_chat", h.staff_chat),
                "labels", m("messages", m("error", label("error"), "no_internet_found", label("no_internet_connection"))),
                "incomingRequest", m("flag", !requests.isEmpty(), "list", requests),
                "onlineContact", m("show", true, "url", url("/lite/v2/onlineContact"), "list", contacts(st, h, tz)),
                "searchContact", m("show", true, "url", url("/lite/v2/searchContact")),
                "lorveVioData", m("id", st.sdk_id, "token", s.accessToken, "name", st.name)));
    }

    /** The session's hotel when the body names it; null otherwise. */
    private Hotel inHotel(Req r, Session s) {
        if (s == null || s.hotelId == 0) return null;
        String named = r.str("hotel_id");
        // An absent or empty hotel_id is accepted; a different one is refused.
        if (named != null && !named.isEmpty() && toInt(named) != s.hotelId) return null;
        return hotel(s.hotelId);
    }

    private Map<String, Object> chatRefusal(Session s) {
        return m("flag", false, "status", "failed", "session", s == null ? "" : s.token,
                "redirect", s == null ? toLogin() : toLite());
    }

    /** A7: a guest chat; opening it marks the guest's messages read. */
    private Reply chatHistory(Req r, Session s) {
        Hotel h = inHotel(r, s);
        Chat c = chat(r.num("chat_id"));
        if (h == null || c == null || guest(c.guest_id).hotel_id != h.id) return ok(chatRefusal(s));
        Staff st = staff(s.userId);
        Guest g = guest(c.guest_id);
        long tz = r.tz();
        if (markRead(c)) pushRow(c, "user_incoming_request_status");
        List<Object> history = new ArrayList<>();
        for (Msg x : c.messages) history.add(item(x, c, st, tz));
        List<Object> links = new ArrayList<>();
        for (Link l : h.review_links) links.add(m("text", l.text, "type", l.type, "url", url(l.url), "show", true));
        List<Object> templates = new ArrayList<>();
        for (String t : h.templates) templates.add(m("ct_message", t));
        Map<String, Object> voice = m("show", h.voicecall && g.sdk_id > 0, "staff_lorvevio_id", String.valueOf(st.sdk_id),
                "guest_lorvevio_id", g.sdk_id > 0 ? String.valueOf(g.sdk_id) : null);
        Map<String, Object> send = m("permission", h.live_chat,
                "message", h.live_chat ? "" : label("subscribe_to_guest_engagement_to_enable_live_chat"));
        int total = 0;
        for (Chat x : seed.chats) if (guest(x.guest_id).hotel_id == h.id) total += unread(x);
        return ok(m("flag", true, "status", "success", "session", s.token, "is_admin", false,
                "translation_subscription", h.translation, "redirect", noRedirect(), "hotel", m("hotel_name", h.name),
                "infoGroup", m("name", "", "url", "", "show", false), "voicecall", voice, "send_message", send,
                "guest_info", m("gl_unique", g.gl_unique), "count_unread_message", total,
                "chat", m("chatData", m("profile", g.profile, "chat_id", c.id, "sender_by", st.name, "room_no", g.room_no,
                                "device_no", g.device_no, "send_message_url", url("/lite/altetia_lite_livechat/sendMessage/" + c.id),
                                "enable_live_chat", h.live_chat),
                        "chatHistory", history, "message_link", m("is_subscribe", !links.isEmpty(), "list", links),
                        "voicecall", voice, "send_message", send, "chatTemplate", templates,
                        "translation_subscription", h.translation)));
    }

    /** A8: a staff or group chat, by its id or (first contact) by the other staff member's id. */
    private Reply chatStaffHistory(Req r, Session s) {
        Hotel h = inHotel(r, s);
        if (h == null) return ok(chatRefusal(s));
        Staff st = staff(s.userId);
        StaffChat sc = r.num("chat_staff_id") != 0 ? staffChat(r.num("chat_staff_id")) : null;
        Staff other = staff(r.num("staff_id"));
        if (sc == null && other != null && other.id != st.id && other.hotels.contains(h.id)) sc = oneToOne(st.id, other.id, h.id);
        // Only one-to-one chats require membership to read. A former group member still sees the
        // history but may not send.
        if (sc == null || sc.hotel_id != h.id || ("1".equals(sc.type) && !sc.members.contains(st.id))) {
            return ok(chatRefusal(s));
        }
        boolean member = sc.members.contains(st.id);
        if (member && r.num("in_chat_windows") == 1) markRead(sc, st);
        long tz = r.tz();
        int otherId = 0;
        if ("1".equals(sc.type)) for (int id : sc.members) if (id != st.id) otherId = id;
        String name = otherId != 0 ? staffName(otherId) : sc.name;
        List<Object> history = new ArrayList<>();
        for (Msg x : sc.messages) history.add(item(x, sc, st, tz));
        boolean group = "2".equals(sc.type);
        return ok(m("flag", true, "status", "success", "session", s.token, "is_admin", sc.admin == st.id,
                "translation_subscription", h.translation, "redirect", noRedirect(), "hotel", m("hotel_name", h.name),
                "infoGroup", m("name", group ? sc.name : "", "url", group ? url("/lite/v2/group/" + sc.id + "/info") : "", "show", group),
                "voicecall", m("show", !group && h.voicecall, "staff_lorvevio_id", otherId != 0 ? String.valueOf(staff(otherId).sdk_id) : null),
                "send_message", m("permission", member && h.staff_chat,
                        "message", member ? "" : label("you_no_longer_a_participant_in_this_group")),
                "chatStaff", m("chatStaffData", m("chat_staff_name", name, "chat_staff_id", sc.id, "sender_by", st.name,
                                "device_no", 0, "room_no", name,
                                "send_message_url", url("/lite/v2/altetia_lite_livechat/sendStaffMessage/" + sc.id),
                                "enable_live_chat", h.live_chat, "enable_staff_chat", h.staff_chat, "chat_staff_type", sc.type),
                        "chatHistory", history)));
    }

    /** A refused send; an empty message means there is no session (isLogin false). */
    private Map<String, Object> sendRefusal(String message) {
        return m("flag", false, "message", message, "isMatch", false, "isHotel", false, "isLogin", !message.isEmpty());
    }

    /** A9 (guest chat): stores the staff message and pushes it to the chat's other sockets. */
    private Reply sendGuest(Req r, Session s, int chatId) {
        if (s == null) return ok(sendRefusal(""));
        Hotel h = hotel(s.hotelId);
        Chat c = chat(chatId);
        if (h == null || c == null || guest(c.guest_id).hotel_id != h.id) return ok(sendRefusal("Chat not found"));
        if (!h.live_chat) return ok(sendRefusal(label("you_do_not_have_permission_to_send_a_message")));
        String text = r.str("chat_details");
        if (text == null || text.trim().isEmpty()) return ok(sendRefusal("Message is empty"));
        Staff st = staff(s.userId);
        // Normalised through toInt, so "21.0" becomes "21"; an absent chat_type gives "0".
        String type = r.str("chat_type") == null ? "0" : String.valueOf(r.num("chat_type"));
        Msg g = newMsg("staff", st.id, type, text);
        g.connection_id = r.num("connection_id");
        if ("21".equals(type)) g.link_type = "facebook";
        if ("22".equals(type)) g.link_type = "tripadvisor";
        c.messages.add(g);
        c.cleared = false;
        // A staff reply counts as having read the guest's messages.
        markRead(c);
        pushToChat(c, g, "user_message", s);
        pushRow(c, "user_incoming_request_status");
        return ok(m("flag", true, "message", "", "isMatch", true, "isHotel", true, "isLogin", true,
                "chat_details", item(g, c, st, r.tz())));
    }

    /** A9 (staff chat). */
    private Reply sendStaff(Req r, Session s, int chatStaffId) {
        if (s == null) return ok(sendRefusal(""));
        Hotel h = hotel(s.hotelId);
        StaffChat sc = staffChat(chatStaffId);
        Staff st = staff(s.userId);
        if (h == null || sc == null || sc.hotel_id != h.id) return ok(sendRefusal("Chat not found"));
        if (!h.staff_chat || !sc.members.contains(st.id)) {
            return ok(sendRefusal(label("you_do_not_have_permission_to_send_a_message")));
        }
        String text = r.str("chat_staff_details");
        if (text == null || text.trim().isEmpty()) return ok(sendRefusal("Message is empty"));
        Msg g = newMsg("staff", st.id, "0", text);
        g.tts = r.num("tts");
        addStaffMessage(sc, g, s);
        return ok(m("flag", true, "message", "", "isMatch", true, "isHotel", true, "isLogin", true,
                "chat_staff_details", item(g, sc, st, r.tz())));
    }

    private Msg findMsg(long id) {
        for (Chat c : seed.chats) for (Msg g : c.messages) if (g.id == id) return g;
        for (StaffChat c : seed.staffChats) for (Msg g : c.messages) if (g.id == id) return g;
        return null;
    }

    /** A10: a deterministic translation into English ("[en] " + text), or same_language. */
    private Reply translate(Req r, Session s, long msgId) {
        if (s == null) return refused();
        Msg g = findMsg(msgId);
        if (g == null) return ok(m("flag", false, "session", s.token));
        String text = r.str("chat_details") == null ? g.text : r.str("chat_details");
        boolean same = g.lang == null || "en".equals(g.lang);
        return ok(m("flag", true, "session", s.token, "translated_text", same ? text : "[en] " + text, "same_language", same));
    }

    /** A11: may this user register rooms in the current hotel. */
    private Reply roomPermission(Session s) {
        if (s == null) return ok(m("flag", false, "session", "", "redirect", toLogin()));
        Hotel h = hotel(s.hotelId);
        if (h == null) return ok(m("flag", false, "session", s.token, "redirect", toLite()));
        if (!h.menus.contains(4)) {
            return ok(m("flag", false, "session", s.token, "redirect", m("module", "lite", "url", url("/lite?v=2"),
                    "message", label("your_selected_hotel_is_inactive_or_access_denied"))));
        }
        return ok(m("flag", true, "session", s.token,
                "redirect", m("module", "register_room_number", "url", url("/lite/roomregister"), "message", "")));
    }

    private Qr qr(int hotelId, String code) {
        for (Qr q : seed.qrCodes) if (q.hotel_id == hotelId && q.code.equals(code)) return q;
        return null;
    }

    /** A12: ties a room QR to a room of the hotel. */
    private Reply roomRegister(Req r, Session s) {
        if (s == null || s.hotelId == 0) {
            return ok(m("flag", false, "session", s == null ? "" : s.token, "message", "", "redirect", toLite()));
        }
        Hotel h = hotel(s.hotelId);
        Qr q = qr(h.id, r.str("qr_code"));
        String room = r.str("room_number") == null ? "" : r.str("room_number").trim();
        String problem = null;
        if (q == null) problem = "This QR code does not belong to " + h.name + ".";
        else if ("master".equals(q.type)) problem = label("this_is_a_master_qr_please_scan_another_qr");
        else if (!h.rooms.contains(room)) problem = "Room " + room + " does not exist in " + h.name + ".";
        if (problem != null) return ok(m("flag", false, "session", s.token, "message", problem, "redirect", noRedirect()));
        // A room keeps one QR: any other code registered to it loses the room first.
        for (Qr other : seed.qrCodes) if (other.hotel_id == h.id && room.equals(other.room_no)) other.room_no = null;
        q.room_no = room;
        return ok(m("flag", true, "session", s.token, "message", label("qr_has_been_successfully_registered"), "redirect", noRedirect()));
    }

    private int wifi(Req r) {
        return r.str("using_wifi") != null ? r.num("using_wifi") : 0;
    }

    /** A13: what a scanned QR is: a room QR (with its room and TVs) or a master QR. */
    private Reply scanQr(Req r, Session s) {
        if (s == null || s.hotelId == 0) return refused();
        Hotel h = hotel(s.hotelId);
        Qr q = qr(h.id, r.str("qr_code"));
        Map<String, Object> button = m("register", label("register"), "cancel", label("cancel"));
        String now = time(System.currentTimeMillis(), 0, "dd/MM/yyyy HH:mm");
        if (q == null) {
            return ok(m("flag", false, "isMatch", false, "requestRoomNo", true, "requestWifi", false,
                    "message", "This QR code does not belong to " + h.name + ".", "button", button, "smart_tv_ip", new ArrayList<>(),
                    "rid", "", "hotel_id", h.id, "masterFlag", false, "masterStatus", 0, "headMessage", "", "currentDatetime", now));
        }
        if ("master".equals(q.type)) {
            // 3 when not on the hotel WiFi, 2 when already in use, 1 when free; only 1 reveals the
            // rid.
            int status = wifi(r) != 1 ? 3 : q.in_use ? 2 : 1;
            return ok(m("flag", true, "isMatch", true, "requestRoomNo", false, "requestWifi", status == 3,
                    "message", label("master_qr_detected"), "button", button, "smart_tv_ip", new ArrayList<>(),
                    "rid", status == 1 ? q.rid : "", "hotel_id", h.id, "masterFlag", true, "masterStatus", status,
                    "headMessage", label("master_qr_detected"), "currentDatetime", now));
        }
        List<String> tvs = new ArrayList<>();
        for (Tv t : seed.tvs) if (t.hotel_id == h.id && t.room_no.equals(q.room_no)) tvs.add(t.ip_address);
        return ok(m("flag", true, "isMatch", true, "requestRoomNo", q.room_no == null,
                "requestWifi", h.require_wifi && wifi(r) != 1,
                "message", q.room_no == null ? label("room_number_is_required") : "This QR is registered to room " + q.room_no + ".",
                "button", button, "smart_tv_ip", tvs, "rid", "", "hotel_id", h.id, "masterFlag", false, "masterStatus", 0,
                "headMessage", label("register_room_number"), "currentDatetime", now));
    }

    /** A14: takes a free master QR into use ("reload" is the app's success word). */
    private Reply masterQr(Req r, Session s, String rid) {
        if (s == null || s.hotelId == 0) return refused();
        Qr q = null;
        for (Qr x : seed.qrCodes) if (x.hotel_id == s.hotelId && "master".equals(x.type) && x.rid.equals(rid)) q = x;
        String message;
        if (q == null) message = "Master QR not found.";
        else if (wifi(r) != 1) message = label("please_connect_to_hotel_wifi");
        else if (q.in_use) message = label("this_master_qr_is_already_in_used_please_contact_altetia_to_reset");
        else {
            q.in_use = true;
            message = "reload";
        }
        // isMatch is false only when no master QR has that rid.
        return ok(m("isMatch", q != null, "message", message));
    }

    /** A15: a TV in a room; an IP or MAC address already registered in the hotel is refused. */
    private Reply dlna(Req r, Session s) {
        Hotel h = inHotel(r, s);
        if (h == null) return refused();
        String ip = r.str("ip_address"), mac = r.str("mac_address"), room = r.str("room_no");
        if (ip == null || ip.isEmpty() || room == null || room.isEmpty()) return ok(m("flag", false));
        for (Tv t : seed.tvs) {
            if (t.hotel_id == h.id && (t.ip_address.equals(ip) || (mac != null && mac.equalsIgnoreCase(t.mac_address)))) {
                return ok(m("flag", false));
            }
        }
        Tv t = new Tv();
        t.hotel_id = h.id;
        t.room_no = room;
        t.ip_address = ip;
        t.mac_address = mac;
        seed.tvs.add(t);
        return ok(m("flag", true));
    }

    private static boolean matches(Map<String, Object> row, String q) {
        for (String k : new String[]{"room_no", "profile", "hotel_name"}) {
            Object v = row.get(k);
            // An empty query matches every row with one of these fields set.
            if (v != null && v.toString().toLowerCase().contains(q)) return true;
        }
        return false;
    }

    /** A16: section 1 searches the contacts, any other section the incoming requests. */
    private Reply searchContact(Req r, Session s) {
        Hotel h = inHotel(r, s);
        if (h == null) return refused();
        Staff st = staff(s.userId);
        String q = r.str("q") == null ? "" : r.str("q").trim().toLowerCase();
        List<Map<String, Object>> contacts = contacts(st, h, r.tz());
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : r.num("section") == 1 ? contacts : incoming(st, h, r.tz())) {
            if (matches(row, q)) found.add(row);
        }
        return ok(m("flag", true, "list", m("flag", !found.isEmpty(), "list", found),
                "onlineContact", m("flag", !contacts.isEmpty(), "list", contacts)));
    }

    /** A17. */
    private Reply onlineContact(Req r, Session s) {
        Hotel h = inHotel(r, s);
        if (h == null) return refused();
        List<Map<String, Object>> contacts = contacts(staff(s.userId), h, r.tz());
        return ok(m("flag", true, "list", m("flag", false, "list", new ArrayList<>()),
                "onlineContact", m("flag", !contacts.isEmpty(), "list", contacts)));
    }

    /** A18: the user's filter switches; they decide which requests the timeline lists. */
    private Reply chatFilter(Req r, Session s) {
        if (s == null) return refused();
        JsonElement data = r.json.get("data");
        if (data == null || !data.isJsonArray()) return ok(m("flag", false));
        Map<Integer, Boolean> mine = filters.computeIfAbsent(s.userId, k -> new HashMap<>());
        for (JsonElement e : data.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            int id = o.get("chat_type").getAsInt();
            // Choices for unknown or unsubscribed filters are dropped; chat_type carries the
            // filter id.
            for (Filter f : seed.chatFilters) if (f.id == id && f.subscribe) mine.put(id, o.get("filter").getAsBoolean());
        }
        return ok(m("flag", true));
    }

    // ---- groups (A19-A23)

    /** The staff ids of a body's "staffs", an array of ids (anything else names none). */
    private static List<Integer> ids(Req r) {
        List<Integer> list = new ArrayList<>();
        JsonElement e = r.json.get("staffs");
        if (e == null || !e.isJsonArray()) return list;
        // Non-numeric entries become id 0.
        for (JsonElement x : e.getAsJsonArray()) list.add(toInt(x.getAsString()));
        return list;
    }

    private StaffChat group(Session s, int id) {
        StaffChat sc = staffChat(id);
        if (sc == null || !"2".equals(sc.type) || sc.hotel_id != s.hotelId || !sc.members.contains(s.userId)) return null;
        return sc;
    }

    private Map<String, Object> groupStaffModel(Session s, StaffChat sc, List<Map<String, Object>> list, int total) {
        return m("flag", true, "session", s.token, "redirect", noRedirect(),
                "addGroup", m("url", url("/lite/v2/group/create")),
                "updateGroupParticipants", m("url", sc == null ? "" : url("/lite/v2/group/" + sc.id + "/participants")),
                "staffs", m("flag", !list.isEmpty(), "total", total, "list", list));
    }

    private Map<String, Object> groupRefusal(Session s, String message) {
        return m("flag", false, "session", s == null ? "" : s.token,
                "redirect", s == null ? toLogin() : m("module", "login", "url", "", "message", message));
    }

    /** A19: the hotel's other staff, ticked when already in the group (id 0: a new group). */
    private Reply groupStaffs(Session s, int groupId) {
        if (s == null || s.hotelId == 0) return ok(groupRefusal(s, "Please choose a hotel first."));
        StaffChat sc = groupId == 0 ? null : group(s, groupId);
        if (groupId != 0 && sc == null) return ok(groupRefusal(s, label("you_no_longer_a_participant_in_this_group")));
        List<Integer> others = new ArrayList<>();
        for (Staff x : hotelStaff(s.hotelId, s.userId)) others.add(x.id);
        Set<Integer> in = sc == null ? Collections.<Integer>emptySet() : new LinkedHashSet<>(sc.members);
        int total = 0;
        for (int id : others) if (in.contains(id)) total++;
        return ok(groupStaffModel(s, sc, participants(others, in), total));
    }

    /** A20. */
    private Reply groupCreate(Req r, Session s) {
        Hotel h = s == null ? null : hotel(s.hotelId);
        if (h == null) return refused();
        String name = r.str("name") == null ? "" : r.str("name").trim();
        List<Integer> members = new ArrayList<>();
        // The creator is always the first member, so a group needs one more valid staff member.
        members.add(s.userId);
        for (int id : ids(r)) {
            Staff x = staff(id);
            if (x != null && x.hotels.contains(h.id) && !members.contains(id)) members.add(id);
        }
        if (name.isEmpty() || members.size() < 2 || !h.staff_chat) return ok(m("flag", false));
        StaffChat sc = new StaffChat();
        sc.id = nextId++;
        sc.hotel_id = h.id;
        sc.type = "2";
        sc.name = name;
        sc.admin = s.userId;
        sc.members = members;
        sc.messages = new ArrayList<>();
        sc.lastRead = new HashMap<>();
        seed.staffChats.add(sc);
        return ok(m("flag", true));
    }

    private Map<String, Object> groupData(StaffChat sc) {
        return m("name", sc.name, "flag", true);
    }

    private Map<String, Object> members(StaffChat sc) {
        return m("flag", true, "total", sc.members.size(), "list", participants(sc.members, new LinkedHashSet<>(sc.members)));
    }

    /** A21. */
    private Reply groupInfo(Session s, int id) {
        StaffChat sc = s == null ? null : group(s, id);
        if (sc == null) return ok(groupRefusal(s, label("you_no_longer_a_participant_in_this_group")));
        boolean admin = sc.admin == s.userId;
        return ok(m("flag", true, "session", s.token, "redirect", noRedirect(), "groupData", groupData(sc),
                "participants", members(sc),
                "updateGroupName", m("module", "update_group_name", "name", "Edit group name",
                        "url", url("/lite/v2/group/" + sc.id + "/name"), "show", admin),
                "editGroupParticipants", m("module", "edit_group_participants", "name", "Edit participants",
                        "url", url("/lite/v2/group/" + sc.id + "/staffs"), "show", admin)));
    }

    /** A22: only the group's admin renames it; members' sockets get group_update. */
    private Reply groupName(Req r, Session s, int id) {
        StaffChat sc = s == null ? null : group(s, id);
        if (sc == null) return refused();
        String name = r.str("name") == null ? "" : r.str("name").trim();
        if (sc.admin != s.userId || name.isEmpty()) return ok(m("name", sc.name, "flag", false));
        sc.name = name;
        pushGroup(sc, null);
        return ok(groupData(sc));
    }

    /** A23: the admin sets the members; removed ones get a notice and group_remove. */
    private Reply groupParticipants(Req r, Session s, int id) {
        StaffChat sc = s == null ? null : group(s, id);
        if (sc == null) return ok(groupRefusal(s, label("you_no_longer_a_participant_in_this_group")));
        if (sc.admin != s.userId) return ok(groupRefusal(s, "Only the group admin can change its participants."));
        List<Integer> now = new ArrayList<>();
        // The admin always stays; duplicates and staff outside the hotel are ignored.
        now.add(sc.admin);
        for (int x : ids(r)) {
            Staff st = staff(x);
            if (st != null && st.hotels.contains(sc.hotel_id) && !now.contains(x)) now.add(x);
        }
        List<Integer> removed = new ArrayList<>(sc.members);
        removed.removeAll(now);
        sc.members = now;
        for (int x : removed) {
            addStaffMessage(sc, newMsg("staff", sc.admin, "23", staffName(x) + " was removed from the group"), null);
        }
        pushGroup(sc, removed);
        return ok(groupStaffModel(s, sc, participants(now, new LinkedHashSet<>(now)), now.size()));
    }

    // ---- orders (A24, A25)

    private Order findOrder(int id) {
        for (Order o : seed.orders) if (o.id == id) return o;
        return null;
    }

    /** The order when it belongs to the session's hotel and the guest named by guest_id and uuid. */
    private Order guestOrder(Req r, Session s, int id) {
        Order o = findOrder(id);
        if (o == null) return null;
        Guest g = guest(chat(o.chat_id).guest_id);
        if (g.hotel_id != s.hotelId || g.id != r.num("guest_id") || !g.gl_unique.equals(r.str("uuid"))) return null;
        return o;
    }

    /** A24. */
    private Reply order(Req r, Session s, int id) {
        if (s == null) return refused();
        Order o = guestOrder(r, s, id);
        if (o == null) return ok(m("flag", false));
        List<Object> details = new ArrayList<>();
        for (Item i : o.items) {
            details.add(m("item_order_id", i.item_order_id, "item_name", i.item_name, "item_order_status", i.item_order_status,
                    "item_order_remark", i.item_order_remark, "item_description", i.item_description,
                    "item_details", i.item_details, "item_price", i.item_price, "item_quantity", i.item_quantity,
                    "item_poster", img(i.item_poster)));
        }
        return ok(m("flag", true, "session", s.token, "title", o.title, "statusOrder", o.status,
                "url", url("/lite/order/" + o.id + "/confirm"), "invoice_id", o.invoice_id, "detailOrder", details));
    }

    /** A25: confirms the ticked items, cancels the rest and tells the guest in the chat. */
    private Reply confirmOrder(Req r, Session s, int id) {
        if (s == null) return refused();
        Order o = guestOrder(r, s, id);
        if (o == null || r.num("hotel_id") != s.hotelId || !o.invoice_id.equals(r.str("invoice_id"))) return ok(m("flag", false));
        // Only an order with status 0 and order_status confirmed goes on; a second confirm fails.
        if (o.status != 0 || !"confirmed".equals(r.str("order_status"))) {
            return ok(m("flag", true, "status", "failed", "message", "Order " + o.invoice_id + " has already been confirmed."));
        }
        List<String> confirmed = new ArrayList<>();
        for (Item i : o.items) {
            // A form field item[<id>]=1 confirms that item (1); any other value, or none, cancels
            // it (3).
            i.item_order_status = "1".equals(r.form.get("item[" + i.item_order_id + "]")) ? 1 : 3;
            if (i.item_order_status == 1) confirmed.add(i.item_quantity + " x " + i.item_name);
        }
        o.status = 1;
        o.remark = r.str("item_remark");
        Chat c = chat(o.chat_id);
        String text = "Your order " + o.invoice_id + " has been confirmed: "
                + (confirmed.isEmpty() ? "no items" : String.join(", ", confirmed)) + ".";
        if (o.remark != null && !o.remark.isEmpty()) text += " " + o.remark;
        Msg g = newMsg("staff", s.userId, "0", text);
        c.messages.add(g);
        pushToChat(c, g, "user_message", null);
        return ok(m("flag", true, "status", "success", "message", label("confirmation_message_has_been_sent_to_guest")));
    }

    // ---- call reports (A26-A28)

    private Reply callReport(Req r, Session s, String action) {
        if (s == null) return refused();
        if (action.equals("startCall")) {
            Call c = new Call();
            c.id = nextId++;
            c.session = hex(8);
            c.caller = s.userId;
            c.hotelId = s.hotelId;
            c.lorvevioId = r.num("lorvevio_id");
            c.status = 1;
            calls.put(c.id, c);
            return ok(m("flag", true, "callHistory", m("id", c.id, "call_session", c.session)));
        }
        Call c = calls.get(r.num("call_history_id"));
        // Only the caller, with the matching call_session, may report on a call that is still at
        // status 1.
        if (c == null || c.caller != s.userId || !c.session.equals(r.str("call_session")) || c.status != 1) {
            return ok(m("flag", false));
        }
        if (action.equals("pickupCall")) {
            c.pickedUp = true;
        } else if (action.equals("endCall")) {
            c.status = r.num("call_status");
            // 3 and 4 come from the app's call_status; any other ending depends on whether the
            // call was picked up.
            String text = c.status == 3 ? "Voice call not answered" : c.status == 4 ? "Voice call declined"
                    : c.pickedUp ? "Voice call ended" : "Voice call cancelled";
            recordCall(c, text);
        } else {
            return null;
        }
        return ok(m("flag", true, "callHistory", m("id", c.id, "call_session", c.session)));
    }

    /** The call's outcome becomes a message in the chat with the called guest or staff member. */
    private void recordCall(Call c, String text) {
        for (Guest g : seed.guests) {
            if (g.sdk_id == c.lorvevioId && g.hotel_id == c.hotelId) {
                Chat chat = chatOf(g);
                Msg m = newMsg("staff", c.caller, "0", text);
                chat.messages.add(m);
                pushToChat(chat, m, "user_message", null);
                // A matching guest takes the message alone; otherwise every matching staff member
                // gets one.
                return;
            }
        }
        for (Staff st : seed.staff) {
            if (st.sdk_id == c.lorvevioId && st.hotels.contains(c.hotelId)) {
                addStaffMessage(oneToOne(c.caller, st.id, c.hotelId), newMsg("staff", c.caller, "0", text), null);
            }
        }
    }

    // ---- reading state and WebSocket pushes

    /** The staff have seen the guest's messages; true when any was unread. */
    private boolean markRead(Chat c) {
        boolean changed = false;
        for (Msg g : c.messages) {
            if ("guest".equals(g.from) && !g.read) {
                g.read = true;
                changed = true;
            }
        }
        return changed;
    }

    /** The chat's request row to the hotel's timeline sockets whose filters let it through. */
    private void pushRow(Chat c, String event) {
        Guest g = guest(c.guest_id);
        pushToTimelines(g.hotel_id, event, (viewer, tz) -> allowed(viewer, g.guest_type) ? row(c, tz, -1) : null);
    }

    private void markRead(StaffChat sc, Staff viewer) {
        Msg l = last(sc.messages);
        if (l == null || unread(sc, viewer.id) == 0) return;
        sc.lastRead.put(viewer.id, l.id);
        for (Client cl : new ArrayList<>(clients)) {
            Session x = sessions.get(cl.session);
            if (cl.registered && !cl.chatSocket && x != null && x.userId == viewer.id && cl.hotelId == sc.hotel_id) {
                send(cl, "staff_incoming_request_status", Collections.singletonList(row(sc, viewer, cl.tz, -1)));
            }
        }
    }

    private void addStaffMessage(StaffChat sc, Msg g, Session except) {
        sc.messages.add(g);
        sc.lastRead.put(g.staff, g.id);
        for (Client cl : new ArrayList<>(clients)) {
            Session x = sessions.get(cl.session);
            // except skips all sockets of that session.
            if (!cl.registered || x == null || x == except || !sc.members.contains(x.userId)) continue;
            Staff viewer = staff(x.userId);
            if (cl.chatSocket && cl.chatStaffId == sc.id) {
                send(cl, "staff_message", item(g, sc, viewer, cl.tz));
            } else if (!cl.chatSocket && cl.hotelId == sc.hotel_id && x.userId != g.staff && allowed(viewer, 7)) {
                send(cl, "staff_incoming_request_message", Collections.singletonList(row(sc, viewer, cl.tz, -1)));
            }
        }
    }

    private void pushToChat(Chat c, Msg g, String event, Session except) {
        for (Client cl : new ArrayList<>(clients)) {
            Session x = sessions.get(cl.session);
            if (cl.registered && cl.chatSocket && cl.chatId == c.id && x != null && x != except) {
                send(cl, event, item(g, c, staff(x.userId), cl.tz));
            }
        }
    }

    private void pushToTimelines(int hotelId, String event, RowFor rowFor) {
        for (Client cl : new ArrayList<>(clients)) {
            Session x = sessions.get(cl.session);
            if (!cl.registered || cl.chatSocket || x == null || cl.hotelId != hotelId) continue;
            Map<String, Object> row = rowFor.row(staff(x.userId), cl.tz);
            if (row != null) send(cl, event, Collections.singletonList(row));
        }
    }

    private void pushGroup(StaffChat sc, List<Integer> removed) {
        Map<String, Object> update = m("chat_staff_id", sc.id, "groupData", groupData(sc), "participants", members(sc));
        Map<String, Object> gone = removed == null || removed.isEmpty() ? null : m("chat_staff_id", sc.id,
                "participants", m("flag", true, "total", removed.size(), "list", participants(removed, Collections.<Integer>emptySet())));
        for (Client cl : new ArrayList<>(clients)) {
            if (!cl.registered || !cl.chatSocket || cl.chatStaffId != sc.id) continue;
            send(cl, "group_update", update);
            if (gone != null) send(cl, "group_remove", gone);
        }
    }

    private void send(Client c, String event, Object data) {
        if (sender != null) sender.send(c, gson.toJson(m("event", event, "data", data)));
    }

    /** A socket opened with ?access_token=...; null (refused) when no session has that token. */
    synchronized Client open(Object conn, String accessToken) {
        for (Session s : sessions.values()) {
            if (s.accessToken.equals(accessToken)) {
                // The client keeps the session token, not the access token, so logout finds its
                // sockets.
                Client c = new Client(conn, nextConnection++, s.token);
                clients.add(c);
                return c;
            }
        }
        return null;
    }

    synchronized void closed(Client c) {
        clients.remove(c);
    }

    /** A frame from the app: user_register (WSChat, WSChatTimeline) or user_incoming_req_status. */
    synchronized void message(Client c, String text) {
        Session s = sessions.get(c.session);
        // Frames on sockets whose session ended, or that were already dropped, are ignored.
        if (s == null || !clients.contains(c)) return;
        JsonObject o;
        try {
            o = new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        Req r = new Req();
        r.json = o;
        String event = r.str("event");
        Staff st = staff(s.userId);
        if ("user_register".equals(event)) {
            c.registered = true;
            // Any chat_history key, even 0, makes this a chat socket rather than a timeline
            // socket.
            c.chatSocket = o.has("chat_history");
            c.hotelId = s.hotelId;
            c.tz = r.tz();
            c.chatId = r.num("chat_id");
            c.chatStaffId = r.num("chat_staff_id");
            c.inWindow = r.num("in_chat_window");
            send(c, "user_register", m("connection_id", c.id, "refresh", false, "chat_id", c.chatId, "chat_staff_id", c.chatStaffId));
            if (!c.chatSocket) return;
            boolean history = r.num("chat_history") == 1;
            if (c.chatStaffId != 0) {
                StaffChat sc = staffChat(c.chatStaffId);
                if (sc == null || sc.hotel_id != s.hotelId || !sc.members.contains(st.id)) return;
                if (c.inWindow == 1) markRead(sc, st);
                List<Object> items = new ArrayList<>();
                for (Msg g : sc.messages) items.add(item(g, sc, st, c.tz));
                if (history) send(c, "chat_staff_history", items);
            } else if (c.chatId != 0) {
                Chat chat = chat(c.chatId);
                if (chat == null || guest(chat.guest_id).hotel_id != s.hotelId) return;
                if (c.inWindow == 1 && markRead(chat)) pushRow(chat, "user_incoming_request_status");
                List<Object> items = new ArrayList<>();
                for (Msg g : chat.messages) items.add(item(g, chat, st, c.tz));
                if (history) send(c, "chat_history", items);
            }
        } else if ("user_incoming_req_status".equals(event) && o.get("ids") != null && o.get("ids").isJsonArray()) {
            clearRequests(s, st, o.getAsJsonArray("ids"));
        }
    }

    /** Cleared requests leave the hotel's incoming list until the guest writes again. */
    private void clearRequests(Session s, Staff st, JsonArray ids) {
        for (JsonElement e : ids) {
            int id = toInt(e.getAsString());
            Chat c = chat(id);
            if (c != null && guest(c.guest_id).hotel_id == s.hotelId) {
                c.cleared = true;
                for (Msg g : c.messages) if ("guest".equals(g.from)) g.read = true;
                pushToTimelines(s.hotelId, "user_incoming_req_status", (viewer, tz) -> row(c, tz, 2));
            }
            StaffChat sc = staffChat(id);
            if (sc != null && sc.members.contains(st.id) && sc.hotel_id == s.hotelId) markRead(sc, st);
        }
    }

    // ---- what tests (the guest's side) do

    /** A guest writes a text: stored and pushed to chat and timeline sockets. */
    synchronized void guestSays(int chatId, String text) {
        Chat c = chat(chatId);
        if (c == null) throw new IllegalArgumentException("no chat " + chatId);
        Msg msg = newMsg("guest", 0, "0", text);
        c.messages.add(msg);
        c.cleared = false;
        pushToChat(c, msg, "guest_message", null);
        pushRow(c, "user_incoming_request_message");
    }

    /** An image of the seed (name without ".png"), or null. */
    synchronized byte[] png(String name) {
        String colour = seed.images.get(name);
        if (colour == null) return null;
        // Keyed by name and colour, so a reseed with a new colour draws a new picture.
        byte[] b = pngs.get(name + colour);
        if (b == null) {
            // Slideshow, country and hotel pictures are 180x320; the rest are 48x48.
            boolean big = seed.homeImages.contains(name) || name.startsWith("country_") || name.startsWith("hotel_");
            b = Png.solid(colour, big ? 180 : 48, big ? 320 : 48);
            pngs.put(name + colour, b);
        }
        return b;
    }
}
