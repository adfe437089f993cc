// Replacement for the app's back end, ORION part (/up/users/*, /up/tickets/*); not the real server.
package backend;

import backend.LimaServer.Account;
import backend.LimaServer.Comment;
import backend.LimaServer.Req;
import backend.LimaServer.Ticket;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static backend.LimaServer.*;

/**
 * Users and tickets. Called with LimaServer.class locked; paths start with "/up/".
 */
class Orion {

    private static final List<String> INFO_KEYS = Arrays.asList("gender", "allow_contact", "blood_type",
            "birth_date", "vehicle_brand_id", "vehicle_model_id", "vehicle_type", "vehicle_year", "weight");

    /** Runs the call for r.path; false if the path is unknown. */
    static boolean handle(Req r) {
        String p = r.path;
        if (p.equals("/up/users/registration")) registration(r);
        else if (p.equals("/up/users/login")) login(r);
        else if (p.equals("/up/users/me")) me(r);
        else if (p.equals("/up/users/edit")) edit(r);
        else if (p.equals("/up/users/clear-token")) clearToken(r);
        else if (p.equals("/up/users/add-notification-token")) addNotificationToken(r);
        else if (p.equals("/up/tickets/get-public")) getPublic(r);
        else if (p.equals("/up/tickets/add")) add(r);
        else if (p.startsWith("/up/tickets/get/id/")) get(r);
        else if (p.startsWith("/up/tickets/upload/ticket_id/")) upload(r);
        else if (p.startsWith("/up/tickets/subscribe/ticket_id/")) subscribe(r);
        else if (p.startsWith("/up/tickets/add-rating/ticket_id/")) addRating(r);
        else if (p.startsWith("/up/tickets/add-comment/ticket_id/")) addComment(r);
        else return false;
        return true;
    }

    private static void registration(Req r) {
        String email = r.get("email"), pass = r.get("password");
        if (isEmpty(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            r.err.put("email", "Въведете валиден e-mail адрес.");
        } else if (findByEmail(email) != null) {
            r.err.put("email", "Вече има регистрация с този e-mail адрес.");
        }
        if (isEmpty(pass)) {
            r.err.put("password", "Въведете парола.");
        } else if (r.get("confirm_pass") != null && !pass.equals(r.get("confirm_pass"))) {
            r.err.put("confirm_pass", "Паролите не съвпадат.");
        }
        if (!r.err.isEmpty()) return;
        Account a = new Account();
        a.id = users.size() + 1;
        a.email = email.trim();
        a.password = pass;
        a.firstName = r.get("first_name");
        a.lastName = r.get("last_name");
        a.phoneNumber = r.get("phone_number");
        for (String k : INFO_KEYS) a.info.put(k, null);
        a.info.put("allow_contact", false);
        a.info.put("birth_date", r.get("birth_date"));
        users.put(a.id, a);
        issueToken(r, a);
    }

    private static void login(Req r) {
        Account a = findByEmail(r.get("email"));
        if (a == null || !a.password.equals(r.get("password"))) {
            r.err.put("login", "Грешен e-mail или парола.");
            return;
        }
        issueToken(r, a);
    }

    private static void issueToken(Req r, Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, a.id);
        r.resp.put("user_token", token);
        r.resp.put("user_id", a.id);
    }

    private static void me(Req r) {
        Account a = r.user();
        if (a == null) return;
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", a.id);
        u.put("first_name", a.firstName);
        u.put("last_name", a.lastName);
        u.put("email", a.email);
        u.put("imei", a.imei);
        u.put("phone_number", a.phoneNumber);
        u.put("is_guest", false);
        u.put("avatar", a.avatar);
        r.resp.put("user", u);
        r.resp.put("info", a.info);
    }

    private static void edit(Req r) {
        Account a = r.user();
        if (a == null) return;
        if (r.get("password") != null && !a.password.equals(r.get("old_password"))) {
            r.err.put("old_password", "Текущата парола е грешна.");
            return;
        }
        if (r.get("password") != null) a.password = r.get("password");
        if (r.get("first_name") != null) a.firstName = r.get("first_name");
        if (r.get("last_name") != null) a.lastName = r.get("last_name");
        if (r.get("phone_number") != null) a.phoneNumber = r.get("phone_number");
        for (String k : INFO_KEYS) {
            String v = r.get(k);
            if (v == null) continue;
            if (k.equals("allow_contact")) a.info.put(k, Boolean.parseBoolean(v));
            else if (k.startsWith("vehicle_")) a.info.put(k, v.isEmpty() ? null : Integer.valueOf(v));
            else a.info.put(k, v.isEmpty() ? null : v);
        }
        if (isEmpty(a.phoneNumber)) a.info.put("allow_contact", false);
        if (!isEmpty(r.get("avatar"))) {
            a.avatar = storeImage(r.get("avatar"), "avatar-" + a.id + "-" + now());
            r.resp.put("avatar", a.avatar);
        }
    }

    private static void clearToken(Req r) {
        if (r.user() != null) sessions.remove(r.get("user_token"));
    }

    private static void addNotificationToken(Req r) {
        Account a = r.user();
        if (a == null) return;
        if (isEmpty(r.get("token"))) {
            r.err.put("token", "Липсва токен за известия.");
            return;
        }
        Map<String, String> n = new LinkedHashMap<>();
        n.put("user_id", "" + a.id);
        n.put("token", r.get("token"));
        n.put("service", r.get("service"));
        n.put("imei", r.get("imei"));
        notificationTokens.add(n);
        if (!isEmpty(r.get("imei"))) a.imei = r.get("imei");
    }

    private static void getPublic(Req r) {
        Account a = r.user();
        if (a == null) return;
        Map<String, Object> all = new LinkedHashMap<>();
        for (Ticket t : tickets.values()) all.put("" + t.id, ticketJson(t, a));
        r.resp.put("tickets", all);
    }

    private static void get(Req r) {
        Account a = r.user();
        Ticket t = ticket(r);
        if (a != null && t != null) r.resp.put("ticket", ticketJson(t, a));
    }

    private static void add(Req r) {
        Account a = r.user();
        if (a == null) return;
        Ticket t = new Ticket();
        t.title = r.get("title") == null ? "" : r.get("title").trim();
        t.description = r.get("description") == null ? "" : r.get("description");
        try {
            t.lat = Double.parseDouble(r.get("point_lat"));
            t.lng = Double.parseDouble(r.get("point_lng"));
        } catch (RuntimeException e) {
            r.err.put("point", "Липсва местоположение на сигнала.");
        }
        if (t.title.isEmpty()) r.err.put("title", "Въведете заглавие на сигнала.");
        if (!r.err.isEmpty()) return;
        t.id = tickets.size() + 1;
        t.ownerId = a.id;
        t.timestamp = now();
        Map<String, Object> act = new LinkedHashMap<>();
        act.put("timestamp", t.timestamp);
        act.put("is_internal", false);
        act.put("title", "Подаден сигнал");
        act.put("message", "Сигналът е подаден от " + fullName(a).trim() + " и очаква потвърждение.");
        t.activity.add(act);
        tickets.put(t.id, t);
        r.resp.put("ticket_id", t.id);
    }

    private static void upload(Req r) {
        Account a = r.user();
        Ticket t = ticket(r);
        if (a == null || t == null) return;
        if (isEmpty(r.get("photo"))) {
            r.err.put("photo", "Липсва снимка.");
            return;
        }
        String url = storeImage(r.get("photo"), "ticket-" + t.id + "-" + (t.photos.size() + 1));
        t.photos.add(url);
        t.photosTimestamp = now();
        r.resp.put("url", url);
    }

    private static void subscribe(Req r) {
        Account a = r.user();
        Ticket t = ticket(r);
        if (a == null || t == null) return;
        String level = r.get("level");
        if (!"1".equals(level) && !"2".equals(level) && !"3".equals(level)) {
            r.err.put("level", "Невалидно ниво на известяване.");
            return;
        }
        levels(subscriptions, t.id).put(a.id, Integer.valueOf(level));
        r.resp.put("notification_level", Integer.valueOf(level));
    }

    private static void addRating(Req r) {
        Account a = r.user();
        Ticket t = ticket(r);
        if (a == null || t == null) return;
        String v = r.get("value");
        if (!"1".equals(v) && !"-1".equals(v)) {
            r.err.put("value", "Невалидна оценка.");
            return;
        }
        levels(ratings, t.id).put(a.id, Integer.valueOf(v));
        r.resp.put("rating_positive", count(t.id, 1));
        r.resp.put("rating_negative", count(t.id, -1));
    }

    private static void addComment(Req r) {
        Account a = r.user();
        Ticket t = ticket(r);
        if (a == null || t == null) return;
        String text = r.get("comment") == null ? "" : r.get("comment").trim();
        if (text.isEmpty()) {
            r.err.put("comment", "Коментарът е празен.");
            return;
        }
        Comment c = new Comment();
        c.userId = a.id;
        c.text = text;
        c.timestamp = now();
        t.comments.add(c);
        r.resp.put("comment", commentJson(c, a));
    }

    /** The ticket as the viewer sees it: is_own and notification_level are the viewer's. */
    static Map<String, Object> ticketJson(Ticket t, Account viewer) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", t.id);
        j.put("point_lat", t.lat);
        j.put("point_lng", t.lng);
        j.put("title", t.title);
        j.put("description", t.description);
        j.put("summary", Directions.address(new double[]{t.lat, t.lng}));
        j.put("timestamp", t.timestamp);
        j.put("rating_positive", count(t.id, 1));
        j.put("rating_negative", count(t.id, -1));
        Integer level = levels(subscriptions, t.id).get(viewer.id);
        j.put("notification_level", level == null ? 1 : level);
        j.put("status", t.status);
        j.put("confirmed_status", t.confirmedStatus);
        j.put("is_own", t.ownerId == viewer.id);
        j.put("danger_level", 1);
        j.put("notification_title", t.title);
        j.put("notification_radius", 300);
        j.put("category", t.category);
        Map<String, Object> comments = new LinkedHashMap<>();
        for (int i = 0; i < t.comments.size(); i++) comments.put("" + (i + 1), commentJson(t.comments.get(i), viewer));
        j.put("comments", comments);
        j.put("photos", t.photos);
        j.put("photos_timestamp", t.photosTimestamp);
        j.put("activity_log", t.activity);
        j.put("restriction_road_signs", t.signs);
        return j;
    }

    private static Map<String, Object> commentJson(Comment c, Account viewer) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("timestamp", c.timestamp);
        j.put("comment", c.text);
        j.put("name", fullName(users.get(c.userId)).trim());
        j.put("department_position", "");
        j.put("department_name", "");
        j.put("is_own_comment", c.userId == viewer.id);
        j.put("unique_user_id", "u" + c.userId);
        j.put("user_color", "");
        return j;
    }

    private static Ticket ticket(Req r) {
        Integer id = r.pathId();
        if (id == null) return null;
        Ticket t = tickets.get(id);
        if (t == null) r.err.put("ticket_id", "Няма сигнал с номер " + id + ".");
        return t;
    }

    private static Map<Integer, Integer> levels(Map<Integer, Map<Integer, Integer>> m, int ticketId) {
        Map<Integer, Integer> l = m.get(ticketId);
        if (l == null) m.put(ticketId, l = new LinkedHashMap<>());
        return l;
    }

    private static int count(int ticketId, int value) {
        int n = 0;
        for (int v : levels(ratings, ticketId).values()) if (v == value) n++;
        return n;
    }

    private static Account findByEmail(String email) {
        for (Account a : users.values()) if (a.email.equalsIgnoreCase(String.valueOf(email).trim())) return a;
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
