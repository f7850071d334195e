// Backend stand-in (the real backend can't be had): its whole state, in memory, seeded from stubs/backend/seed.json.
package backend;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Users, tokens, codes, shops, orders, money. The fields up to "orders" are read from seed.json by Gson; the transient ones are made at run time.
 *
 * Rebate model: a paid order earns a rebate bonusAmount = amount x shop.rebateRate, which waits in the shop's queue.
 * Each later paid order at the same shop (anyone's) speeds up every earlier unfinished rebate there by
 * SPEED_SHARE x its own amount x rate (capped at what is left), one speed-up record each (speedType 2).
 * bonusProgress = speedupProgress = sped-up part / bonusAmount (0..1); at 1 the order's bonusStatus becomes 1 and
 * the whole rebate is credited to the owner's balance (a balance row and a message).
 */
class State {
    static final double SPEED_SHARE = 0.5;
    static final String BASE = "http://api.rebate-app.example";

    List<City> cities;
    List<Category> categories;
    List<Shop> shops;
    List<Banner> banners;
    Map<String, Integer> hotKeywords;
    App app;
    Wallet wallet;
    List<User> users;
    List<SeedOrder> orders;

    final transient List<Order> allOrders = new ArrayList<>();
    final transient Map<String, Integer> tokens = new HashMap<>();
    final transient Map<String, Code> codes = new HashMap<>();
    final transient List<BankCard> cards = new ArrayList<>();
    final transient List<Withdrawal> withdrawals = new ArrayList<>();
    final transient List<BalanceRow> balanceRows = new ArrayList<>();
    final transient List<Message> messages = new ArrayList<>();
    transient int nextId = 1000;
    final transient SecureRandom random = new SecureRandom();

    static class City { int cityId; String cityName; double lon, lat; List<District> districts; }
    static class District { int districtId; String districtName; List<Area> areas; }
    static class Area { int areaId; String areaName; }
    static class Category { int categoryId, parentId; String categoryName, iconUrl; }
    static class Shop {
        int shopId, cityId, districtId, areaId, categoryId1, categoryId2, scoreCount;
        String shopName, words, address, telephone, serviceTimes, board, qrcode, logoUrl, photoUrls;
        double lon, lat, rebateRate, scoreSum;
    }
    static class Banner { String imgUrl, linkUrl; int cityId, categoryId; }
    static class App { String version, downloadUrl; int required; }
    static class Wallet { double feeRate, min2cashAmount, maxPerWithdrawal; }
    static class User {
        int userId, referrerId, certStatus = -1; // certStatus: -1 not certified, 1 certified (no review step here)
        String phone, password, nickname, openid, registerTime, realName = "", idNo = "";
        String province, city, area, address;
        double balance;
        Set<Integer> favorites = new LinkedHashSet<>();
    }
    static class SeedOrder { int userId, shopId; double amount; String time; }
    static class Order {
        int orderId, userId, shopId, payStatus, scoreStatus, bonusStatus, complaintStatus;
        String orderNo, comment, orderTime, completeTime = "", payChannel = "", pendingChannel = "";
        double amount, bonusAmount, bonusSped, balanceAmount, cashAmount;
        List<Speed> speeds = new ArrayList<>();
        double progress() { return bonusAmount <= 0 ? 1 : Math.min(1, round(bonusSped / bonusAmount, 4)); }
    }
    /** Serialised as is: the fields of the app's SpeedDetailBean.DataBean. */
    static class Speed {
        String speedTime, helpUserPhone, comment;
        int speedType, helpUserId;
        double helpOrderAmount, speedAmount, speedScale;
    }
    static class Code { String code; long time; }
    static class BankCard { int bankcardId, userId, cardType; String bankName, cardNo, personName, depositBank, color, iconUrl; }
    static class Withdrawal { int userId, status; double amount, poundage; String requestTime, completeTime; }
    static class BalanceRow { int userId, offsetType; double offsetAmount; String happenTime; }
    static class Message { int userId; String title, content, createTime; }

    static State load(Path seed) throws IOException {
        State s = new Gson().fromJson(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8), State.class);
        for (User u : s.users) {
            s.nextId = Math.max(s.nextId, u.userId + 1);
            if (u.balance > 0) s.balanceRow(u, 1, u.balance, u.registerTime); // a seeded balance shows as a reward row
        }
        for (SeedOrder so : s.orders) {
            Order o = s.newOrder(s.user(so.userId), s.shop(so.shopId), so.amount, "", so.time);
            o.cashAmount = o.amount;
            s.pay(o, "alipay", so.time);
        }
        return s;
    }

    // ---- look-ups ----

    User user(int id) {
        for (User u : users) {
            if (u.userId == id) return u;
        }
        return null;
    }

    User userByPhone(String phone) {
        for (User u : users) {
            if (phone.equals(u.phone)) return u;
        }
        return null;
    }

    Shop shop(int id) {
        for (Shop s : shops) {
            if (s.shopId == id) return s;
        }
        return null;
    }

    City city(int id) {
        for (City c : cities) {
            if (c.cityId == id) return c;
        }
        return null;
    }

    Order order(int id) {
        for (Order o : allOrders) {
            if (o.orderId == id) return o;
        }
        return null;
    }

    String districtName(Shop s) {
        for (District d : city(s.cityId).districts) {
            if (d.districtId == s.districtId) return d.districtName;
        }
        return "";
    }

    double score(Shop s) {
        return s.scoreCount == 0 ? 0 : round(s.scoreSum / s.scoreCount, 1);
    }

    /** Popularity for sorting: paid orders plus favourites. */
    int popularity(Shop s) {
        int n = 0;
        for (Order o : allOrders) {
            if (o.shopId == s.shopId && o.payStatus == 1) n++;
        }
        for (User u : users) {
            if (u.favorites.contains(s.shopId)) n++;
        }
        return n;
    }

    // ---- users, tokens, codes ----

    User newUser(String phone) {
        User u = new User();
        u.userId = nextId++;
        u.phone = phone;
        u.nickname = "";
        u.registerTime = now();
        users.add(u);
        return u;
    }

    String login(User u) {
        String token = hex(16);
        tokens.put(token, u.userId);
        return token;
    }

    String headImgUrl(User u) {
        return BASE + "/img/head" + u.userId + ".png";
    }

    String sendCode(String phone, String type) {
        Code c = new Code();
        c.code = String.format("%06d", random.nextInt(1000000));
        c.time = System.currentTimeMillis();
        codes.put(phone + ":" + type, c);
        return c.code;
    }

    /** A code is good for 10 minutes, until an action of its type uses it up. */
    boolean codeLive(String phone, String type) {
        Code c = codes.get(phone + ":" + type);
        return c != null && System.currentTimeMillis() - c.time < 10 * 60 * 1000;
    }

    boolean codeMatches(String phone, String type, String code) {
        return codeLive(phone, type) && codes.get(phone + ":" + type).code.equals(code);
    }

    // ---- orders, payment, rebates ----

    Order newOrder(User u, Shop s, double amount, String comment, String time) {
        Order o = new Order();
        o.orderId = nextId++;
        o.orderNo = time.replaceAll("\\D", "") + o.orderId;
        o.userId = u.userId;
        o.shopId = s.shopId;
        o.amount = amount;
        o.bonusAmount = round(amount * s.rebateRate, 2);
        o.comment = comment;
        o.orderTime = time;
        allOrders.add(o);
        return o;
    }

    /** Marks the order paid (balanceAmount/cashAmount already set) and runs the rebate queue of its shop. */
    void pay(Order o, String channel, String time) {
        User payer = user(o.userId);
        Shop shop = shop(o.shopId);
        if (o.balanceAmount > 0) {
            payer.balance = round(payer.balance - o.balanceAmount, 2);
            balanceRow(payer, -1, -o.balanceAmount, time);
        }
        o.payStatus = 1;
        o.payChannel = channel;
        o.pendingChannel = "";
        o.completeTime = time;
        message(payer, "支付成功", "您在" + shop.shopName + "支付" + money(o.amount) + "元，返利" + money(o.bonusAmount) + "元已开始排队。", time);
        for (Order e : allOrders) {
            if (e == o || e.shopId != o.shopId || e.payStatus != 1 || e.bonusStatus != 0) continue;
            double add = Math.min(round(o.amount * shop.rebateRate * SPEED_SHARE, 2), round(e.bonusAmount - e.bonusSped, 2));
            if (add <= 0) continue;
            e.bonusSped = round(e.bonusSped + add, 2);
            Speed sp = new Speed();
            sp.speedTime = time;
            sp.speedType = 2;
            sp.helpUserId = payer.userId;
            sp.helpUserPhone = payer.phone;
            sp.helpOrderAmount = o.amount;
            sp.speedAmount = add;
            sp.speedScale = round(add / e.bonusAmount, 4);
            sp.comment = "同店消费加速";
            e.speeds.add(sp);
            if (e.bonusSped >= e.bonusAmount) finishRebate(e, time);
        }
        if (o.bonusAmount <= 0) finishRebate(o, time);
    }

    void finishRebate(Order o, String time) {
        User owner = user(o.userId);
        o.bonusStatus = 1;
        owner.balance = round(owner.balance + o.bonusAmount, 2);
        balanceRow(owner, 1, o.bonusAmount, time);
        message(owner, "返利到账", "您在" + shop(o.shopId).shopName + "的订单" + o.orderNo + "返利" + money(o.bonusAmount) + "元已存入余额。", time);
    }

    // ---- money records, messages ----

    void balanceRow(User u, int type, double amount, String time) {
        BalanceRow r = new BalanceRow();
        r.userId = u.userId;
        r.offsetType = type;
        r.offsetAmount = round(amount, 2);
        r.happenTime = time;
        balanceRows.add(r);
    }

    void message(User u, String title, String content, String time) {
        Message m = new Message();
        m.userId = u.userId;
        m.title = title;
        m.content = content;
        m.createTime = time;
        messages.add(m);
    }

    // ---- small helpers ----

    static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    static String money(double v) {
        return String.format("%.2f", v);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Distance in metres between two lon/lat points (haversine). */
    static int distance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }
}
