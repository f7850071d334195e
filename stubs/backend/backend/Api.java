// Backend stand-in (the real backend can't be had): the /v2 handlers, each answer computed from State.
package backend;

import backend.Backend.ApiError;
import backend.Backend.Req;
import backend.State.Area;
import backend.State.BalanceRow;
import backend.State.BankCard;
import backend.State.Banner;
import backend.State.Category;
import backend.State.City;
import backend.State.District;
import backend.State.Message;
import backend.State.Order;
import backend.State.Shop;
import backend.State.User;
import backend.State.Withdrawal;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each public method answers the path /v2/<its name in kebab case> (getCurrentCitys -> /v2/get-current-citys) and
 * returns the "data" of the answer. A method with a User parameter is a logged-in call: without a known token
 * Backend answers statusCode 403 before calling it. An ApiError becomes {statusCode, message}.
 */
class Api {
    private static final String[] CODE_TYPES = {"1", "2", "4", "5"}; // 1 register, 2 login, 4 bind WeChat, 5 find password
    private final State s;

    Api(State s) {
        this.s = s;
    }

    // ---------------------------------------------------------------- places, categories, banners

    public Object getCitys(Req r) {
        List<Object> out = new ArrayList<>();
        for (City c : s.cities) {
            out.add(map("cityId", c.cityId, "cityName", c.cityName));
        }
        return out;
    }

    public Object getCurrentCitys(Req r) {
        City c = nearestCity(r.p("location"));
        return map("cityId", c.cityId, "cityName", c.cityName);
    }

    public Object getRegionAreaTree(Req r) {
        City c = s.city(r.i("cityId", 0));
        if (c == null) throw new ApiError(400, "城市不存在");
        List<Object> out = new ArrayList<>();
        for (District d : c.districts) {
            List<Object> areas = new ArrayList<>();
            for (Area a : d.areas) {
                areas.add(map("areaId", a.areaId, "areaName", a.areaName, "shopNums", shopCount(d.districtId, a.areaId)));
            }
            out.add(map("districtId", d.districtId, "districtName", d.districtName,
                    "shopNums", shopCount(d.districtId, 0), "areas", areas));
        }
        return out;
    }

    /** Top-level categories without parentId (or parentId <= 0), else the children of parentId. */
    public Object getCategories(Req r) {
        int parent = Math.max(0, r.i("parentId", 0));
        List<Object> out = new ArrayList<>();
        for (Category c : s.categories) {
            if (c.parentId != parent) continue;
            int n = 0;
            for (Shop sh : s.shops) {
                if (sh.categoryId1 == c.categoryId || sh.categoryId2 == c.categoryId) n++;
            }
            out.add(map("categoryId", c.categoryId, "categoryName", c.categoryName, "iconUrl", c.iconUrl, "shopNumbers", n));
        }
        return out;
    }

    /** Home banners (no categoryId) or a top category's banners, for all cities or the given one. */
    public Object getBanners(Req r) {
        int city = cityOf(r).cityId, cat = Math.max(0, r.i("categoryId", 0));
        List<Object> out = new ArrayList<>();
        for (Banner b : s.banners) {
            if ((b.cityId == 0 || b.cityId == city) && b.categoryId == cat) {
                out.add(map("imgUrl", b.imgUrl, "linkUrl", b.linkUrl));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- shops

    public Object guessLikeShops(Req r) {
        int city = cityOf(r).cityId;
        List<Shop> list = new ArrayList<>();
        for (Shop sh : s.shops) {
            if (sh.cityId == city) list.add(sh);
        }
        return shopRows(page(sort(list, 1, lonLat(r.p("location"))), r), r);
    }

    /** Filters: keywords, districtId, areaId, categoryId1, categoryId2 (empty or -1 = any); sortBy 1..4. */
    public Object searchShops(Req r) {
        String kw = r.p("keywords").trim();
        int city = cityOf(r).cityId, district = r.i("districtId", -1), area = r.i("areaId", -1);
        int c1 = r.i("categoryId1", -1), c2 = r.i("categoryId2", -1);
        if (!kw.isEmpty() && r.i("pageNo", 1) == 1) {
            Integer n = s.hotKeywords.get(kw);
            s.hotKeywords.put(kw, n == null ? 1 : n + 1);
        }
        List<Shop> list = new ArrayList<>();
        for (Shop sh : s.shops) {
            if (sh.cityId != city || district > 0 && sh.districtId != district || area > 0 && sh.areaId != area
                    || c1 > 0 && sh.categoryId1 != c1 || c2 > 0 && sh.categoryId2 != c2) continue;
            String text = sh.shopName + " " + sh.words + " " + sh.address + " " + categoryName(sh.categoryId1) + " " + categoryName(sh.categoryId2);
            if (text.toLowerCase().contains(kw.toLowerCase())) list.add(sh);
        }
        return shopRows(page(sort(list, r.i("sortBy", 1), lonLat(r.p("location"))), r), r);
    }

    /** The most searched keywords, seeded counts plus the searches made since. */
    public Object getHotKeywords(Req r) {
        List<Map.Entry<String, Integer>> all = new ArrayList<>(s.hotKeywords.entrySet());
        Collections.sort(all, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue() - a.getValue();
            }
        });
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : all.subList(0, Math.min(8, all.size()))) {
            out.add(e.getKey());
        }
        return out;
    }

    /** By shopId, or by a scanned qrcode (data null when no shop has that code: the app shows "shop not found"). */
    public Object getShopDetail(Req r) {
        Shop sh = null;
        if (!r.p("qrcode").isEmpty()) {
            for (Shop x : s.shops) {
                if (x.qrcode.equals(r.p("qrcode").replace("//qr.test.", "//qr."))) sh = x;
            }
            if (sh == null) return null;
        } else {
            sh = shop(r);
        }
        return map("shopId", sh.shopId, "shopName", sh.shopName, "photoUrls", sh.photoUrls, "board", sh.board,
                "distance", distance(sh, lonLat(r.p("location"))) + "", "score", s.score(sh), "serviceTimes", sh.serviceTimes,
                "address", sh.address, "telephone", sh.telephone, "detailUrl", State.BASE + "/page/shop" + sh.shopId,
                "logoUrl", sh.logoUrl);
    }

    public Object getFavoriteStatus(Req r, User u) {
        return u.favorites.contains(shop(r).shopId) ? 1 : 0;
    }

    /** Toggles; data = the new status (1 favourite, 0 not). */
    public Object switchFavoriteShop(Req r, User u) {
        Integer id = shop(r).shopId;
        if (u.favorites.remove(id)) return 0;
        u.favorites.add(id);
        return 1;
    }

    public Object getFavoriteShops(Req r, User u) {
        List<Shop> list = new ArrayList<>();
        for (Integer id : u.favorites) {
            list.add(0, s.shop(id));
        }
        return shopRows(list, r);
    }

    // ---------------------------------------------------------------- app, sharing, ranks

    public Object getLatestApp(Req r) {
        return map("version", s.app.version, "required", s.app.required, "downloadUrl", s.app.downloadUrl);
    }

    /** shareType 1 invite (link with the caller's id when logged in), 2 an order (orderId), 3 a shop (shopId). */
    public Object getShareContent(Req r) {
        String type = r.p("shareType"), title, content, img, link;
        if ("1".equals(type)) {
            title = "邀请你一起来返利";
            content = "注册后在合作商家消费即可获得返利";
            img = State.BASE + "/img/invite.png";
            link = inviteLink(r.userOrNull());
        } else if ("2".equals(type) || "3".equals(type)) {
            Order o = "2".equals(type) ? s.order(r.i("orderId", 0)) : null;
            if ("2".equals(type) && o == null) throw new ApiError(400, "订单不存在");
            Shop sh = o != null ? s.shop(o.shopId) : shop(r);
            title = o != null ? "我在" + sh.shopName + "消费，返利" + State.money(o.bonusAmount) + "元" : sh.shopName;
            content = sh.words.isEmpty() ? sh.address : sh.words;
            img = sh.logoUrl;
            link = State.BASE + "/page/shop" + sh.shopId;
        } else {
            throw new ApiError(400, "分享类型错误");
        }
        List<Object> out = new ArrayList<>();
        out.add(map("shareChannel", 1, "imgUrl", img, "title", title, "content", content, "linkUrl", link));
        out.add(map("shareChannel", 2, "imgUrl", img, "title", title + "，" + content, "content", content, "linkUrl", link));
        return out;
    }

    /** Rebates of paid orders: policy 1 latest first, policy 2 largest first. */
    public Object getPublishBonus(Req r) {
        final int policy = r.i("policy", 0);
        if (policy != 1 && policy != 2) throw new ApiError(400, "排行类型错误");
        List<Order> list = new ArrayList<>();
        for (Order o : s.allOrders) {
            if (o.payStatus == 1) list.add(o);
        }
        Collections.sort(list, new Comparator<Order>() {
            @Override
            public int compare(Order a, Order b) {
                int c = policy == 2 ? Double.compare(b.bonusAmount, a.bonusAmount) : 0;
                return c != 0 ? c : b.completeTime.compareTo(a.completeTime);
            }
        });
        List<Object> out = new ArrayList<>();
        for (Order o : page(list, r)) {
            out.add(map("shopName", s.shop(o.shopId).shopName, "amount", o.bonusAmount,
                    "userPhone", s.user(o.userId).phone, "orderTime", o.orderTime));
        }
        return out;
    }

    // ---------------------------------------------------------------- accounts

    /** Keeps a 6-digit code per phone and type and prints it on the console (the stand-in's "SMS"). */
    public Object sendVerifyCode(Req r) {
        String phone = r.p("phone"), type = r.p("type");
        if (!phone.matches("1\\d{10}")) throw new ApiError(400, "请输入正确的手机号");
        if (!type.matches("[1245]")) throw new ApiError(400, "验证码类型错误");
        if ("1".equals(type) && s.userByPhone(phone) != null) throw new ApiError(400, "该手机号已注册");
        if ("5".equals(type) && s.userByPhone(phone) == null) throw new ApiError(400, "该手机号未注册");
        System.out.println("[backend stand-in] SMS to " + phone + " (type " + type + "): 验证码 " + s.sendCode(phone, type));
        return null;
    }

    /** data 1: the code is right (any type; it stays usable); 0: no live code for the phone (已失效). */
    public Object checkVerifyCode(Req r) {
        boolean live = false;
        for (String t : CODE_TYPES) {
            if (s.codeMatches(r.p("phone"), t, r.p("verifyCode"))) return 1;
            live |= s.codeLive(r.p("phone"), t);
        }
        if (!live) return 0;
        throw new ApiError(400, "验证码错误");
    }

    public Object register(Req r) {
        String phone = r.p("phone");
        if (s.userByPhone(phone) != null) throw new ApiError(400, "该手机号已注册");
        checkPassword(r.p("password"));
        useCode(phone, "1", r.p("verifyCode"));
        s.newUser(phone).password = r.p("password");
        return null;
    }

    /** data = the token. */
    public Object loginByPassword(Req r) {
        User u = s.userByPhone(r.p("username"));
        if (u == null || u.password == null || !u.password.equals(r.p("password"))) throw new ApiError(400, "账号或密码错误");
        return s.login(u);
    }

    /** data = the token; an unknown phone gets a new account without a password. */
    public Object loginByCode(Req r) {
        String phone = r.p("phone");
        useCode(phone, "2", r.p("verifyCode"));
        User u = s.userByPhone(phone);
        return s.login(u != null ? u : s.newUser(phone));
    }

    public Object findPassword(Req r) {
        User u = s.userByPhone(r.p("phone"));
        if (u == null) throw new ApiError(400, "该手机号未注册");
        checkPassword(r.p("newPassword"));
        useCode(u.phone, "5", r.p("verifyCode"));
        u.password = r.p("newPassword");
        return null;
    }

    /** Sets the password of the caller: a change gives the old one; the first password of an account needs none. */
    public Object changePassword(Req r, User u) {
        if (u.password != null && !u.password.equals(r.p("oldPassword"))) throw new ApiError(400, "原密码错误");
        checkPassword(r.p("newPassword"));
        u.password = r.p("newPassword");
        return null;
    }

    /** The WeChat stand-in's code is "<openid>:<random>". data = the token; 458 = openid not bound to a phone yet. */
    public Object loginByWeixin(Req r) {
        String openid = openid(r);
        for (User u : s.users) {
            if (openid.equals(u.openid)) return s.login(u);
        }
        throw new ApiError(458, "请绑定手机号");
    }

    /** Binds the openid to the phone's user (a new user without password if none); the app then logs in again. */
    public Object bindWeixin(Req r) {
        String openid = openid(r), phone = r.p("phone");
        for (User x : s.users) {
            if (openid.equals(x.openid) && !x.phone.equals(phone)) throw new ApiError(400, "该微信已绑定其他手机号");
        }
        User u = s.userByPhone(phone);
        if (u != null && u.openid != null && !u.openid.equals(openid)) throw new ApiError(400, "该手机号已绑定其他微信");
        useCode(phone, "4", r.p("verifyCode"));
        (u != null ? u : s.newUser(phone)).openid = openid;
        return null;
    }

    /** certStatus -1 not certified, 1 certified; hasPassword 0/1. */
    public Object getUserinfo(Req r, User u) {
        return map("phone", u.phone, "nickname", u.nickname, "realname", u.realName, "headImgUrl", s.headImgUrl(u),
                "certStatus", u.certStatus, "hasPassword", u.password == null ? 0 : 1, "province", u.province,
                "city", u.city, "area", u.area, "address", u.address);
    }

    /** Saves the nickname, or the address (province, city and area ids and the street); empty values stay as they are. */
    public Object updateUserinfo(Req r, User u) {
        if (!r.p("nickname").isEmpty()) u.nickname = r.p("nickname");
        if (!r.p("address").isEmpty()) {
            u.province = r.p("province");
            u.city = r.p("city");
            u.area = r.p("area");
            u.address = r.p("address");
        }
        return null;
    }

    /** Real-name check: a name and a valid 18-character ID number (checksum) certify at once. */
    public Object submitCert(Req r, User u) {
        String name = r.p("realName").trim(), id = r.p("idNo").trim().toUpperCase();
        if (u.certStatus == 1) throw new ApiError(400, "已完成实名认证");
        if (name.isEmpty()) throw new ApiError(400, "请输入真实姓名");
        if (!validIdNo(id)) throw new ApiError(400, "身份证号码不正确");
        u.realName = name;
        u.idNo = id;
        u.certStatus = 1;
        s.message(u, "实名认证成功", "您已通过实名认证：" + name + "。", State.now());
        return null;
    }

    public Object getCert(Req r, User u) {
        if (u.certStatus != 1) throw new ApiError(400, "尚未实名认证");
        return map("realName", u.realName, "idNo", u.idNo, "frontImgUrl", "", "handImgUrl", "");
    }

    // ---------------------------------------------------------------- wallet, bank cards

    public Object getBalance(Req r, User u) {
        return map("balance", u.balance, "feeRate", s.wallet.feeRate, "min2cashAmount", s.wallet.min2cashAmount,
                "max2cashAmount", Math.min(u.balance, s.wallet.maxPerWithdrawal));
    }

    /** offsetType 1 rebate, 2 refund, -1 payment, -2 withdrawal, -3 withdrawal fee; offsetAmount signed. */
    public Object getBalanceDetails(Req r, User u) {
        List<Object> out = new ArrayList<>();
        for (BalanceRow b : s.balanceRows) {
            if (b.userId == u.userId) out.add(0, map("offsetType", b.offsetType, "offsetAmount", b.offsetAmount, "happenTime", b.happenTime));
        }
        return page(out, r);
    }

    /** status -1 failed, 0 processing, 1 done (the stand-in's transfers complete at once). */
    public Object getWithdrawals(Req r, User u) {
        List<Object> out = new ArrayList<>();
        for (Withdrawal w : s.withdrawals) {
            if (w.userId == u.userId) {
                out.add(0, map("amount", w.amount, "poundage", w.poundage, "status", w.status,
                        "requestTime", w.requestTime, "completeTime", w.completeTime));
            }
        }
        return page(out, r);
    }

    /** Withdraws amount (fee = amount x feeRate, taken out of it) to one of the caller's cards. */
    public Object balance2cash(Req r, User u) {
        if (u.certStatus != 1) throw new ApiError(400, "请先实名认证");
        BankCard card = card(r, u);
        double amount = r.money("amount");
        if (amount < s.wallet.min2cashAmount) throw new ApiError(400, "最低提现金额为" + State.money(s.wallet.min2cashAmount) + "元");
        if (amount > u.balance) throw new ApiError(400, "可提现余额不足");
        if (amount > s.wallet.maxPerWithdrawal) throw new ApiError(400, "单笔最多提现" + State.money(s.wallet.maxPerWithdrawal) + "元");
        String now = State.now();
        Withdrawal w = new Withdrawal();
        w.userId = u.userId;
        w.amount = amount;
        w.poundage = State.round(amount * s.wallet.feeRate, 2);
        w.status = 1;
        w.requestTime = now;
        w.completeTime = now;
        s.withdrawals.add(w);
        u.balance = State.round(u.balance - amount, 2);
        s.balanceRow(u, -2, -(amount - w.poundage), now);
        if (w.poundage > 0) s.balanceRow(u, -3, -w.poundage, now);
        s.message(u, "提现成功", "提现" + State.money(amount) + "元到" + card.bankName + "(尾号" + last4(card.cardNo) + ")，手续费"
                + State.money(w.poundage) + "元，已到账。", now);
        return null;
    }

    /** cardType: 16 digits count as a credit card (2), other lengths as a debit card (1): the stand-in's rule. */
    public Object getBankcards(Req r, User u) {
        List<Object> out = new ArrayList<>();
        for (BankCard c : s.cards) {
            if (c.userId == u.userId) {
                out.add(map("bankcardId", c.bankcardId, "bankName", c.bankName, "cardNo", c.cardNo, "iconUrl", c.iconUrl,
                        "color", c.color, "cardType", c.cardType));
            }
        }
        return out;
    }

    public Object addBankcard(Req r, User u) {
        String no = r.p("cardNo").trim();
        if (r.p("bankName").trim().isEmpty()) throw new ApiError(400, "请选择银行");
        if (!no.matches("\\d{16,19}")) throw new ApiError(400, "请输入正确的银行卡号");
        if (r.p("personName").trim().isEmpty()) throw new ApiError(400, "请输入持卡人姓名");
        if (r.p("depositBank").trim().isEmpty()) throw new ApiError(400, "请输入开户行");
        for (BankCard c : s.cards) {
            if (c.userId == u.userId && c.cardNo.equals(no)) throw new ApiError(400, "该银行卡已添加");
        }
        BankCard c = new BankCard();
        c.bankcardId = s.nextId++;
        c.userId = u.userId;
        c.bankName = r.p("bankName").trim();
        c.cardNo = no;
        c.personName = r.p("personName").trim();
        c.depositBank = r.p("depositBank").trim();
        c.cardType = no.length() == 16 ? 2 : 1;
        int h = c.bankName.hashCode();
        c.color = String.format("#%06x", Color.HSBtoRGB((h & 0xff) / 255f, 0.6f, 0.75f) & 0xffffff);
        c.iconUrl = State.BASE + "/img/bank" + Integer.toHexString(h) + ".png";
        s.cards.add(c);
        return null;
    }

    public Object delBankcard(Req r, User u) {
        s.cards.remove(card(r, u));
        return null;
    }

    // ---------------------------------------------------------------- messages, referrals

    public Object getMessages(Req r, User u) {
        List<Object> out = new ArrayList<>();
        for (Message m : s.messages) {
            if (m.userId == u.userId) out.add(0, map("title", m.title, "content", m.content, "createTime", m.createTime));
        }
        return page(out, r);
    }

    /** data = the caller's invite link (shown as a QR code). */
    public Object getQrcode(Req r, User u) {
        return inviteLink(u);
    }

    public Object getReferrals(Req r, User u) {
        List<Object> out = new ArrayList<>();
        for (User x : s.users) {
            if (x.referrerId == u.userId) {
                out.add(0, map("realname", x.realName, "nickname", x.nickname, "registerTime", x.registerTime,
                        "phone", x.phone.substring(0, 3) + "****" + x.phone.substring(7), "headImgUrl", s.headImgUrl(x)));
            }
        }
        return page(out, r);
    }

    // ---------------------------------------------------------------- orders and payment

    /** data = {orderId, orderNo}; the order waits unpaid. */
    public Object createOrder(Req r, User u) {
        Order o = s.newOrder(u, shop(r), r.money("amount"), r.p("comment"), State.now());
        return map("orderId", o.orderId, "orderNo", o.orderNo);
    }

    /**
     * Without payChannel: pays from the balance (userBalance 1) at once. With payChannel alipay/wx: the balance part
     * (userBalance 1) and the rest are noted, the order stays unpaid until the provider's notice (/stub/mark-paid),
     * and data is what the app hands to the SDK: Alipay's orderInfo string or WeChat's PayReq fields as a JSON string.
     */
    public Object submitPay(Req r, User u) {
        Order o = ownOrder(r, u);
        if (o.payStatus != 0) throw new ApiError(400, "订单已支付");
        String channel = r.p("payChannel");
        boolean useBalance = "1".equals(r.p("userBalance"));
        o.balanceAmount = useBalance ? State.round(Math.min(u.balance, o.amount), 2) : 0;
        o.cashAmount = State.round(o.amount - o.balanceAmount, 2);
        if (channel.isEmpty()) {
            if (!useBalance) throw new ApiError(400, "请选择支付方式");
            if (o.cashAmount > 0) throw new ApiError(400, "余额不足");
            s.pay(o, "balance", State.now());
            return null;
        }
        String no = o.orderNo;
        if ("alipay".equals(channel)) {
            o.pendingChannel = channel;
            String info = "app_id=backend-stand-in&out_trade_no=" + no + "&total_amount=" + State.money(o.cashAmount);
            return info + "&sign=" + Backend.md5(info);
        }
        if ("wx".equals(channel)) {
            o.pendingChannel = channel;
            Map<String, String> req = new TreeMap<>();
            req.put("appid", "YOUR_WECHAT_APP_ID");
            req.put("partnerid", "backend-stand-in");
            req.put("prepayid", "wx" + no);
            req.put("package", "Sign=WXPay");
            req.put("noncestr", s.hex(8));
            req.put("timestamp", System.currentTimeMillis() / 1000 + "");
            req.put("sign", Backend.sign(req));
            return Backend.GSON.toJson(req);
        }
        throw new ApiError(400, "不支持的支付方式");
    }

    /** status 1 paid, 0 not yet. */
    public Object getOrderPay(Req r, User u) {
        Order o = ownOrder(r, u);
        return map("status", o.payStatus == 1 ? 1 : 0, "amount", o.amount, "payChannel", o.payChannel,
                "balanceAmount", o.balanceAmount, "cashAmount", o.cashAmount);
    }

    /** status 0 all, 1 unpaid, 2 paid and not rated yet, -1 closed (refunded or rebate closed); newest first. */
    public Object getOrders(Req r, User u) {
        String status = r.p("status");
        List<Object> out = new ArrayList<>();
        for (Order o : s.allOrders) {
            if (o.userId != u.userId
                    || "1".equals(status) && o.payStatus != 0
                    || "2".equals(status) && (o.payStatus != 1 || o.scoreStatus != 0)
                    || "-1".equals(status) && o.payStatus != -1 && o.bonusStatus != -1) continue;
            Shop sh = s.shop(o.shopId);
            out.add(0, map("orderId", o.orderId, "orderNo", o.orderNo, "shopId", o.shopId, "shopName", sh.shopName,
                    "logoUrl", sh.logoUrl, "amount", o.amount, "bonusAmount", o.bonusAmount, "bonusProgress", o.progress(),
                    "speedupProgress", o.progress(), "payStatus", o.payStatus, "scoreStatus", o.scoreStatus,
                    "bonusStatus", o.bonusStatus, "complaintStatus", o.complaintStatus, "orderTime", o.orderTime,
                    "completeTime", o.completeTime));
        }
        return page(out, r);
    }

    /** The speed-up records of one of the caller's orders, newest first. */
    public Object getSpeedupDetail(Req r, User u) {
        List<Object> out = new ArrayList<>(ownOrder(r, u).speeds);
        Collections.reverse(out);
        return out;
    }

    public Object submitScore(Req r, User u) {
        Order o = ownOrder(r, u);
        if (o.payStatus != 1) throw new ApiError(400, "订单未支付");
        if (o.scoreStatus != 0) throw new ApiError(400, "该订单已评价");
        double score = r.d("score");
        if (!(score > 0 && score <= 5)) throw new ApiError(400, "评分应在0到5分之间");
        Shop sh = s.shop(o.shopId);
        sh.scoreSum += score;
        sh.scoreCount++;
        o.scoreStatus = 1;
        return null;
    }

    public Object submitComplaint(Req r, User u) {
        Order o = ownOrder(r, u);
        if (o.complaintStatus != 0) throw new ApiError(400, "已进行过投诉");
        if (r.p("comment").trim().isEmpty()) throw new ApiError(400, "请输入投诉内容");
        o.complaintStatus = 1;
        return null;
    }

    public Object submitSuggest(Req r, User u) {
        if (r.p("comment").trim().isEmpty()) throw new ApiError(400, "请输入您的意见或建议");
        return null;
    }

    /** A report about a shop, issueType 1..4. */
    public Object sendFeedback(Req r, User u) {
        shop(r);
        if (!r.p("issueType").matches("[1-4]")) throw new ApiError(400, "请选择问题类型");
        return null;
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** pageNo from 1, pageSize (default 10). */
    static <T> List<T> page(List<T> all, Req r) {
        int size = Math.max(1, r.i("pageSize", 10)), from = (Math.max(1, r.i("pageNo", 1)) - 1) * size;
        return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
    }

    /** "lon,lat" or null. */
    static double[] lonLat(String location) {
        String[] p = location.split(",");
        try {
            return p.length == 2 ? new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The seeded city nearest to "lon,lat"; the first one without a usable location. */
    City nearestCity(String location) {
        double[] at = lonLat(location);
        City best = s.cities.get(0);
        for (City c : s.cities) {
            if (at != null && State.distance(at[0], at[1], c.lon, c.lat) < State.distance(at[0], at[1], best.lon, best.lat)) best = c;
        }
        return best;
    }

    /** The cityId asked for, or the city of the location when it names no seeded city. */
    City cityOf(Req r) {
        City c = s.city(r.i("cityId", 0));
        return c != null ? c : nearestCity(r.p("location"));
    }

    int distance(Shop sh, double[] at) {
        return at == null ? 0 : State.distance(at[0], at[1], sh.lon, sh.lat);
    }

    int shopCount(int districtId, int areaId) {
        int n = 0;
        for (Shop sh : s.shops) {
            if (sh.districtId == districtId && (areaId == 0 || sh.areaId == areaId)) n++;
        }
        return n;
    }

    String categoryName(int id) {
        for (Category c : s.categories) {
            if (c.categoryId == id) return c.categoryName;
        }
        return "";
    }

    /** sortBy 1 smart (most popular, then nearest), 2 nearest, 3 best rated, 4 most popular. */
    List<Shop> sort(List<Shop> list, final int sortBy, final double[] at) {
        Collections.sort(list, new Comparator<Shop>() {
            @Override
            public int compare(Shop a, Shop b) {
                int near = Integer.compare(distance(a, at), distance(b, at));
                int popular = Integer.compare(s.popularity(b), s.popularity(a));
                if (sortBy == 2) return near;
                if (sortBy == 3) return Double.compare(s.score(b), s.score(a));
                return popular != 0 || sortBy == 4 ? popular : near;
            }
        });
        return list;
    }

    List<Object> shopRows(List<Shop> list, Req r) {
        double[] at = lonLat(r.p("location"));
        List<Object> out = new ArrayList<>();
        for (Shop sh : list) {
            out.add(map("shopId", sh.shopId, "shopName", sh.shopName, "districtName", s.districtName(sh), "distance", distance(sh, at),
                    "words", sh.words, "address", sh.address, "score", s.score(sh), "logoUrl", sh.logoUrl));
        }
        return out;
    }

    Shop shop(Req r) {
        Shop sh = s.shop(r.i("shopId", 0));
        if (sh == null) throw new ApiError(400, "商家不存在");
        return sh;
    }

    Order ownOrder(Req r, User u) {
        Order o = s.order(r.i("orderId", 0));
        if (o == null || o.userId != u.userId) throw new ApiError(400, "订单不存在");
        return o;
    }

    BankCard card(Req r, User u) {
        int id = r.i("bankcardId", 0);
        for (BankCard c : s.cards) {
            if (c.bankcardId == id && c.userId == u.userId) return c;
        }
        throw new ApiError(400, "银行卡不存在");
    }

    String inviteLink(User u) {
        return State.BASE + "/page/invite" + (u == null ? "" : "?userId=" + u.userId);
    }

    static String openid(Req r) {
        String code = r.p("code");
        if (code.isEmpty() || "null".equals(code)) throw new ApiError(400, "微信授权失败");
        return code.contains(":") ? code.substring(0, code.indexOf(':')) : code;
    }

    static String last4(String no) {
        return no.substring(Math.max(0, no.length() - 4));
    }

    static void checkPassword(String pw) {
        if (pw.length() < 6) throw new ApiError(400, "请输入6位以上密码");
    }

    /** Checks the code of that type and uses it up. */
    void useCode(String phone, String type, String code) {
        if (!s.codeMatches(phone, type, code)) throw new ApiError(400, "验证码错误或已失效");
        s.codes.remove(phone + ":" + type);
    }

    /** 18 characters: 17 digits and a check character (GB 11643 weights). */
    static boolean validIdNo(String id) {
        if (!id.matches("\\d{17}[\\dX]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * w[i];
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }
}
