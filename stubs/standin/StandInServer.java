/*
 * StandInServer: a small stand-in, for tries and tests, for the servers the app talks to but which
 * can't be had here: the tenant's member API, the vendor's scan-pay gateway, its file-upload server
 * and its update server. It is not any of them and copies none of them: it answers only the calls
 * the app makes (plus the member's side of confirming a card payment), in the shape the app reads.
 *
 * State lives in memory, seeded from a data file (stubs/data.json), and each call does the work it
 * names: balances and points move, trades are recorded under their outTradeNo, revokes and refunds
 * undo a recorded trade once, and repeats, unknown numbers or codes and short balances are refused
 * with a non-zero flag and a Chinese message. Answers are {"msg":{"flag":F,"message":"..."},"biz":...}
 * with flag 0 for accepted.
 *
 * It listens on 127.0.0.1 only. The member API is reached with the tenant url set to
 * http://127.0.0.1:PORT; the vendor's fixed hosts are reached by setting http.proxyHost=127.0.0.1 and
 * http.proxyPort=PORT, so their requests arrive with an absolute URI and are routed here by path.
 *
 *   java -cp CLASSES:ANDROID_ALL_JAR standin.StandInServer PORT stubs/data.json
 *
 * Tests: StandInServer s = StandInServer.start(0, "stubs/data.json"); s.getPort(); s.stop();
 * The member's side of a pending card payment: POST /api/acc/consume/confirm.json?tenant=T&outTradeNo=N
 * (add &decline=1 to refuse it instead).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String APK_DIR = "/update/iCloud/";

    private final HttpServer server;
    private final ExecutorService pool;
    private final Object lock = new Object();

    // ---- state (every access under lock) ----
    private String tenantId, tenantKey, tenantName, payServiceId;
    private String updateVersion, updateApk;
    private final Map<String, String> shops = new LinkedHashMap<String, String>();
    private final Map<String, String> paymentWays = new LinkedHashMap<String, String>();
    private final List<JSONObject> employees = new ArrayList<JSONObject>();
    private final Map<String, Member> members = new LinkedHashMap<String, Member>();
    private final Map<String, Rule> rules = new LinkedHashMap<String, Rule>();
    private final Map<String, Item> items = new LinkedHashMap<String, Item>();
    private final Map<String, MemberService> services = new LinkedHashMap<String, MemberService>();
    private final Map<String, Voucher> vouchers = new LinkedHashMap<String, Voucher>();
    private final Map<String, Consume> consumes = new HashMap<String, Consume>();
    private final Map<String, Recharge> recharges = new HashMap<String, Recharge>();
    private final Map<String, MemberService> serviceRecharges = new HashMap<String, MemberService>();
    private final Map<String, ServiceUse> serviceUses = new LinkedHashMap<String, ServiceUse>();
    private final Map<String, Long> pointTrades = new HashMap<String, Long>();
    private final Map<String, JSONObject> sales = new HashMap<String, JSONObject>();
    private final Map<String, ScanPay> scanPays = new HashMap<String, ScanPay>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
    private int serviceSeq = 0;

    static class Member {
        String code, name, sex, mobile, level, birthday;
        long points, balance;          // balance in cents
        boolean confirms;              // card payments wait for the member's confirmation
    }
    static class Rule { String id, start, expires; long face, present, points; }
    static class Item { String id, name; long number, price; int months; }
    static class MemberService {
        String id, member, itemId, name, buyTime, expires, outTradeNo;
        long opening, balance;
        boolean revoked;
    }
    static class Voucher { String code, title, usedBy; long reduce, least; boolean used; }
    static class Consume {
        String outTradeNo, member, shop, tradeTime, state;   // state: pending, paid, declined
        long amount;
        boolean revoked;
    }
    static class Recharge { String outTradeNo, member; long amount, present, points; boolean revoked; }
    static class ServiceUse { String outTradeNo, member, serviceId, tradeTime; long quantity; boolean revoked; }
    static class ScanPay { String outTradeNo, tradeTime; long total; int method; boolean refunded; }

    /** A refusal: answered with this HTTP status, a non-zero flag and the message. */
    static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
        Refused(String message) { this(200, message); }
    }

    /** What goes back: status, extra headers and a body. */
    static class Answer {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
    }

    private StandInServer(int port, String dataFile) throws IOException {
        load(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { serve(ex); }
        });
        server.start();
    }

    public static StandInServer start(int port, String dataFile) throws IOException {
        return new StandInServer(port, dataFile);
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: StandInServer PORT DATAFILE");
            System.exit(2);
        }
        StandInServer s = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("StandInServer listening on http://127.0.0.1:" + s.getPort() + " (data " + args[1] + ")");
    }

    // ---------------------------------------------------------------- seeding

    private void load(String text) {
        try {
            JSONObject d = new JSONObject(text);
            JSONObject t = d.getJSONObject("tenant");
            tenantId = t.getString("id");
            tenantKey = t.getString("key");
            tenantName = t.getString("name");
            payServiceId = t.getString("payServiceId");
            JSONObject u = d.getJSONObject("update");
            updateVersion = u.getString("version");
            updateApk = u.getString("apk");
            JSONArray a = d.getJSONArray("shops");
            for (int i = 0; i < a.length(); i++) {
                shops.put(a.getJSONObject(i).getString("code"), a.getJSONObject(i).getString("name"));
            }
            a = d.getJSONArray("paymentWays");
            for (int i = 0; i < a.length(); i++) {
                paymentWays.put(a.getJSONObject(i).getString("code"), a.getJSONObject(i).getString("name"));
            }
            a = d.getJSONArray("employees");
            for (int i = 0; i < a.length(); i++) employees.add(a.getJSONObject(i));
            a = d.getJSONArray("members");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Member m = new Member();
                m.code = o.getString("code");
                m.name = o.getString("name");
                m.sex = o.getString("sex");
                m.mobile = o.getString("mobile");
                m.level = o.getString("level");
                m.birthday = o.getString("birthday");
                m.points = o.getLong("points");
                m.balance = cents(o.getDouble("balance"));
                m.confirms = o.optBoolean("confirmPayments", false);
                members.put(m.code, m);
            }
            a = d.getJSONArray("rechargeRules");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Rule r = new Rule();
                r.id = o.getString("id");
                r.face = cents(o.getDouble("faceValue"));
                r.present = cents(o.getDouble("present"));
                r.points = o.getLong("points");
                r.start = o.getString("startTime");
                r.expires = o.getString("expires");
                rules.put(r.id, r);
            }
            a = d.getJSONArray("serviceItems");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Item it = new Item();
                it.id = o.getString("id");
                it.name = o.getString("name");
                it.number = o.getLong("number");
                it.price = cents(o.getDouble("price"));
                it.months = o.getInt("expirationMonth");
                items.put(it.id, it);
            }
            a = d.optJSONArray("memberServices");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                MemberService s = new MemberService();
                s.id = o.getString("id");
                s.member = o.getString("member");
                s.itemId = o.getString("serviceItemId");
                s.name = items.get(s.itemId).name;
                s.buyTime = o.getString("buyTime");
                s.opening = o.getLong("openingBalance");
                s.balance = o.getLong("balance");
                s.expires = o.getString("expirationTime");
                s.revoked = o.optBoolean("revoke", false);
                s.outTradeNo = o.optString("outTradeNo", "");
                services.put(s.id, s);
                if (s.outTradeNo.length() > 0) serviceRecharges.put(s.outTradeNo, s);
            }
            a = d.getJSONArray("vouchers");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Voucher v = new Voucher();
                v.code = o.getString("code");
                v.title = o.getString("title");
                v.reduce = cents(o.getDouble("reduceCost"));
                v.least = cents(o.getDouble("leastCost"));
                v.used = o.optBoolean("used", false);
                vouchers.put(v.code, v);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad data file: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        Answer a;
        try {
            byte[] body = readAll(ex.getRequestBody());
            // A proxied request carries an absolute URI; getPath() is the path either way.
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            synchronized (lock) {
                try {
                    a = route(ex, ex.getRequestMethod(), path, q, body);
                } catch (Refused r) {
                    a = refusal(r.status, r.getMessage());
                }
            }
        } catch (Exception e) {
            a = refusal(500, "服务器内部错误:" + e);
        }
        for (Map.Entry<String, String> h : a.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(a.body);
        out.close();
        ex.close();
    }

    private Answer route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] raw) {
        if (path.startsWith("/api/")) {
            if (!tenantId.equals(q.get("tenant"))) throw new Refused("商户号无效,请检查商户设置");
            if (path.equals("/api/tenant/info.json")) { need(method, "GET"); return tenantInfo(); }
            if (path.equals("/api/shop/all.json")) { need(method, "GET"); return shopList(); }
            if (path.equals("/api/emp/auth.json")) { need(method, "GET"); return empAuth(q); }
            if (path.equals("/api/vip/get.json")) { need(method, "GET"); return ok(memberJson(member(q))); }
            if (path.equals("/api/acc/paymentway.json")) { need(method, "GET"); return paymentWayList(); }
            if (path.equals("/api/recharge/rules/get.json")) { need(method, "GET"); return ruleList(); }
            if (path.equals("/api/vip/service/all.json")) { need(method, "GET"); return itemList(); }
            if (path.equals("/api/vip/service/member.json")) { need(method, "GET"); return memberServices(q); }
            if (path.equals("/api/acc/service/consume/query.json")) { need(method, "GET"); return serviceUseList(q); }
            if (path.equals("/api/acc/consume.json")) { need(method, "POST"); return consume(ex, q, json(raw)); }
            if (path.equals("/api/acc/consume/result.json")) { need(method, "GET"); return consumeResult(ex, q); }
            if (path.equals("/api/acc/consume/confirm.json")) { need(method, "POST"); return consumeConfirm(q); }
            if (path.equals("/api/acc/consume/revoke.json")) { need(method, "POST"); return consumeRevoke(q); }
            if (path.equals("/api/acc/recharge.json")) { need(method, "POST"); return recharge(q, json(raw)); }
            if (path.equals("/api/acc/recharge/revoke.json")) { need(method, "PUT"); return rechargeRevoke(q); }
            if (path.equals("/api/acc/service/recharge.json")) { need(method, "POST"); return serviceRecharge(q, json(raw)); }
            if (path.equals("/api/acc/service/revoke.json")) { need(method, "POST"); return serviceRevoke(q, json(raw)); }
            if (path.equals("/api/acc/service/consume.json")) { need(method, "POST"); return serviceConsume(q, json(raw)); }
            if (path.equals("/api/acc/service/consume/revoke.json")) { need(method, "POST"); return serviceConsumeRevoke(q, json(raw)); }
            if (path.equals("/api/acc/points.json")) { need(method, "POST"); return points(q, json(raw)); }
            if (path.equals("/api/voucher/query.json")) { need(method, "GET"); return ok(voucherJson(voucher(q.get("code")))); }
            if (path.equals("/api/voucher/shop/consume.json")) { need(method, "POST"); return voucherConsume(q, json(raw)); }
            if (path.equals("/api/pos/sale.json")) { need(method, "POST"); return posSale(json(raw)); }
        } else if (path.equals("/payor/scanpay/pay.json")) {
            need(method, "POST");
            return scanPay(json(raw));
        } else if (path.equals("/payor/scanpay/refund")) {
            need(method, "POST");
            return scanRefund(json(raw));
        } else if (path.equals("/cloud-b/file/upload")) {
            need(method, "POST");
            return upload(ex.getRequestHeaders().getFirst("md5"), raw);
        } else if (path.equals(APK_DIR + "o2o.txt")) {
            need(method, "GET");
            return updateInfo(ex);
        } else if (path.equals(APK_DIR + updateApk)) {
            need(method, "GET");
            return apk();
        }
        throw new Refused(404, "未知的接口:" + path);
    }

    // ---------------------------------------------------------------- member API: lookups

    private Answer tenantInfo() {
        JSONObject b = new JSONObject();
        put(b, "id", tenantId);
        put(b, "name", tenantName);
        put(b, "payServiceId", payServiceId);
        return ok(b);
    }

    private Answer shopList() {
        return ok(codeNameList(shops));
    }

    private Answer paymentWayList() {
        return ok(codeNameList(paymentWays));
    }

    private Answer empAuth(Map<String, String> q) {
        String mobile = text(q.get("code"));
        String token = text(q.get("token"));
        for (JSONObject e : employees) {
            if (e.optString("mobile").equals(mobile)) {
                String expected = hmacSha1Hex(mobile, md5Hex(e.optString("password").getBytes(StandardCharsets.UTF_8)));
                if (!expected.equals(token)) break;
                JSONObject b = new JSONObject();
                put(b, "code", e.optString("code"));
                put(b, "name", e.optString("name"));
                put(b, "mobile", mobile);
                return ok(b);
            }
        }
        throw new Refused("手机号或密码错误");
    }

    private Answer ruleList() {
        String now = now();
        JSONArray a = new JSONArray();
        for (Rule r : rules.values()) {
            if (r.start.compareTo(now) > 0 || r.expires.compareTo(now) < 0) continue;
            JSONObject o = new JSONObject();
            put(o, "id", r.id);
            put(o, "faceValue", money(r.face));
            put(o, "present", money(r.present));
            put(o, "points", r.points);
            put(o, "startTime", r.start);
            put(o, "expires", r.expires);
            a.put(o);
        }
        return ok(a);
    }

    private Answer itemList() {
        JSONArray a = new JSONArray();
        for (Item it : items.values()) {
            JSONObject o = new JSONObject();
            put(o, "id", it.id);
            put(o, "name", it.name);
            put(o, "number", it.number);
            put(o, "price", money(it.price));
            put(o, "expirationMonth", it.months);
            a.put(o);
        }
        return ok(a);
    }

    private Answer memberServices(Map<String, String> q) {
        Member m = member(q);
        JSONArray a = new JSONArray();
        for (MemberService s : services.values()) {
            if (s.member.equals(m.code)) a.put(serviceJson(s));
        }
        return ok(a);
    }

    private Answer serviceUseList(Map<String, String> q) {
        Member m = member(q);
        JSONArray a = new JSONArray();
        for (ServiceUse u : serviceUses.values()) {
            if (!u.member.equals(m.code) || u.revoked) continue;
            JSONObject o = new JSONObject();
            put(o, "outTradeNo", u.outTradeNo);
            put(o, "quantity", u.quantity);
            put(o, "tradeTime", u.tradeTime);
            put(o, "serviceItemId", u.serviceId);
            a.put(o);
        }
        return ok(a);
    }

    // ---------------------------------------------------------------- member API: card payments

    private Answer consume(HttpExchange ex, Map<String, String> q, JSONObject b) {
        String shop = text(q.get("shop"));
        if (!shops.containsKey(shop)) throw new Refused("门店不存在:" + shop);
        Member m = member(q);
        long amount = positiveCents(b, "amount");
        String no = tradeNo(b.optString("outTradeNo"), consumes, "消费单号");
        if (m.balance < amount) throw new Refused("会员卡余额不足,当前余额" + yuan(m.balance) + "元");
        Consume c = new Consume();
        c.outTradeNo = no;
        c.member = m.code;
        c.shop = shop;
        c.amount = amount;
        consumes.put(no, c);
        if (m.confirms) {
            c.state = "pending";
            return pending(ex, c);
        }
        m.balance -= amount;
        c.state = "paid";
        c.tradeTime = now();
        return ok(consumeJson(c));
    }

    private Answer consumeResult(HttpExchange ex, Map<String, String> q) {
        Consume c = consumes.get(text(q.get("outTradeNo")));
        if (c == null) throw new Refused(404, "支付单不存在");
        if (c.state.equals("pending")) return pending(ex, c);
        if (c.state.equals("declined")) throw new Refused(410, "会员已拒绝本次支付");
        return ok(consumeJson(c));
    }

    /** The member's side: confirms (or with decline=1|true, declines) a pending card payment. */
    private Answer consumeConfirm(Map<String, String> q) {
        Consume c = consumes.get(text(q.get("outTradeNo")));
        if (c == null) throw new Refused("支付单不存在");
        if (!c.state.equals("pending")) throw new Refused("该支付无需确认或已处理");
        String decline = text(q.get("decline"));
        if (decline.equals("1") || decline.equalsIgnoreCase("true")) {
            c.state = "declined";
            JSONObject b = new JSONObject();
            put(b, "outTradeNo", c.outTradeNo);
            put(b, "state", c.state);
            return ok(b, "会员已拒绝支付");
        }
        Member m = members.get(c.member);
        if (m.balance < c.amount) throw new Refused("会员卡余额不足,当前余额" + yuan(m.balance) + "元");
        m.balance -= c.amount;
        c.state = "paid";
        c.tradeTime = now();
        return ok(consumeJson(c), "会员已确认支付");
    }

    private Answer consumeRevoke(Map<String, String> q) {
        Consume c = consumes.get(text(q.get("outTradeNo")));
        if (c == null) throw new Refused("消费单号不存在");
        if (!c.state.equals("paid")) throw new Refused("该支付未完成,不能撤销");
        if (c.revoked) throw new Refused("该消费已撤销,不能重复撤销");
        Member m = members.get(c.member);
        m.balance += c.amount;
        c.revoked = true;
        JSONObject b = new JSONObject();
        put(b, "outTradeNo", c.outTradeNo);
        put(b, "amount", money(c.amount));
        put(b, "balance", money(m.balance));
        return ok(b, "撤销成功");
    }

    private Answer pending(HttpExchange ex, Consume c) {
        Answer a = answer(2, "已通知会员确认支付,等待会员确认", null);
        a.status = 201;
        a.headers.put("Location", base(ex) + "/api/acc/consume/result.json?tenant=" + enc(tenantId)
                + "&outTradeNo=" + enc(c.outTradeNo));
        return a;
    }

    // ---------------------------------------------------------------- member API: recharges

    private Answer recharge(Map<String, String> q, JSONObject b) {
        Member m = member(q);
        long amount = positiveCents(b, "amount");
        String no = tradeNo(b.optString("outTradeNo"), recharges, "充值单号");
        paymentWay(b.optString("paymentWay"));
        Recharge r = new Recharge();
        r.outTradeNo = no;
        r.member = m.code;
        r.amount = amount;
        String ruleId = b.optString("ruleId", "");
        if (ruleId.length() > 0) {
            Rule rule = rules.get(ruleId);
            String now = now();
            if (rule == null) throw new Refused("充值规则不存在:" + ruleId);
            if (rule.start.compareTo(now) > 0 || rule.expires.compareTo(now) < 0) throw new Refused("充值规则不在有效期内");
            if (amount < rule.face) throw new Refused("充值金额未达到规则面值" + yuan(rule.face) + "元");
            r.present = rule.present;
            r.points = rule.points;
        }
        m.balance += r.amount + r.present;
        m.points += r.points;
        recharges.put(no, r);
        JSONObject o = new JSONObject();
        put(o, "outTradeNo", no);
        put(o, "amount", money(r.amount));
        put(o, "present", money(r.present));
        put(o, "points", r.points);
        put(o, "balance", money(m.balance));
        return ok(o, "充值成功");
    }

    private Answer rechargeRevoke(Map<String, String> q) {
        Member m = member(q);
        Recharge r = recharges.get(text(q.get("outTradeNo")));
        if (r == null || !r.member.equals(m.code)) throw new Refused("该会员无此充值单号");
        if (r.revoked) throw new Refused("该充值已撤销,不能重复撤销");
        if (m.balance < r.amount + r.present) throw new Refused("会员卡余额不足,不能撤销该充值");
        if (m.points < r.points) throw new Refused("会员积分不足,不能撤销该充值");
        m.balance -= r.amount + r.present;
        m.points -= r.points;
        r.revoked = true;
        JSONObject o = new JSONObject();
        put(o, "outTradeNo", r.outTradeNo);
        put(o, "amount", money(r.amount));
        put(o, "balance", money(m.balance));
        return ok(o, "撤销成功");
    }

    // ---------------------------------------------------------------- member API: service cards

    private Answer serviceRecharge(Map<String, String> q, JSONObject b) {
        Member m = member(q);
        long quantity = positiveLong(b, "quantity");
        Item it = items.get(b.optString("serviceItemId"));
        if (it == null) throw new Refused("服务项目不存在:" + b.optString("serviceItemId"));
        String no = tradeNo(b.optString("outTradeNo"), serviceRecharges, "充次单号");
        if (b.has("paymentWay")) paymentWay(b.optString("paymentWay"));
        long price = cents(number(b, "price"));
        long amount = cents(number(b, "amount"));
        if (price != it.price || amount != quantity * it.price) {
            throw new Refused("金额与服务项目单价不符,单价" + yuan(it.price) + "元");
        }
        MemberService s = new MemberService();
        do { s.id = "MS" + (1001 + serviceSeq++); } while (services.containsKey(s.id));
        s.member = m.code;
        s.itemId = it.id;
        s.name = it.name;
        s.buyTime = now();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, it.months);
        s.expires = new SimpleDateFormat(TIME).format(c.getTime());
        s.opening = quantity * it.number;
        s.balance = s.opening;
        s.outTradeNo = no;
        services.put(s.id, s);
        serviceRecharges.put(no, s);
        JSONObject o = serviceJson(s);
        put(o, "outTradeNo", no);
        put(o, "amount", money(amount));
        return ok(o, "充次成功");
    }

    private Answer serviceRevoke(Map<String, String> q, JSONObject b) {
        Member m = member(q);
        MemberService s = serviceRecharges.get(b.optString("outTradeNo"));
        if (s == null || !s.member.equals(m.code)) throw new Refused("该会员无此充次单号");
        if (s.revoked) throw new Refused("该充次已撤销,不能重复撤销");
        if (s.balance < s.opening) throw new Refused("该次卡已有消费,请先撤销消费");
        s.revoked = true;
        s.balance = 0;
        JSONObject o = serviceJson(s);
        put(o, "outTradeNo", s.outTradeNo);
        return ok(o, "撤销成功");
    }

    private Answer serviceConsume(Map<String, String> q, JSONObject b) {
        Member m = member(q);
        long quantity = positiveLong(b, "quantity");
        MemberService s = services.get(b.optString("serviceItemId"));
        if (s == null || !s.member.equals(m.code)) throw new Refused("该会员无此次卡:" + b.optString("serviceItemId"));
        String no = tradeNo(b.optString("outTradeNo"), serviceUses, "消费单号");
        if (s.revoked) throw new Refused("该次卡已撤销");
        if (s.expires.compareTo(now()) < 0) throw new Refused("该次卡已过期");
        if (s.balance < quantity) throw new Refused("次卡剩余次数不足,剩余" + s.balance + "次");
        s.balance -= quantity;
        ServiceUse u = new ServiceUse();
        u.outTradeNo = no;
        u.member = m.code;
        u.serviceId = s.id;
        u.quantity = quantity;
        u.tradeTime = now();
        serviceUses.put(no, u);
        JSONObject o = serviceJson(s);
        put(o, "outTradeNo", no);
        put(o, "quantity", quantity);
        put(o, "tradeTime", u.tradeTime);
        return ok(o, "扣次成功");
    }

    private Answer serviceConsumeRevoke(Map<String, String> q, JSONObject b) {
        Member m = member(q);
        ServiceUse u = serviceUses.get(b.optString("outTradeNo"));
        if (u == null || !u.member.equals(m.code)) throw new Refused("该会员无此次卡消费单号");
        if (u.revoked) throw new Refused("该次卡消费已撤销,不能重复撤销");
        MemberService s = services.get(u.serviceId);
        s.balance += u.quantity;
        u.revoked = true;
        JSONObject o = serviceJson(s);
        put(o, "outTradeNo", u.outTradeNo);
        put(o, "quantity", u.quantity);
        return ok(o, "撤销成功");
    }

    // ---------------------------------------------------------------- member API: points, vouchers, sales

    private Answer points(Map<String, String> q, JSONObject b) {
        Member m = member(q);
        long delta;
        try {
            delta = b.getLong("points");
        } catch (JSONException e) {
            throw new Refused("积分数量无效");
        }
        if (delta == 0) throw new Refused("积分变动不能为0");
        String no = b.optString("outTradeNo", "");
        if (no.length() > 0) tradeNo(no, pointTrades, "积分单号");
        long before = m.points;
        if (before + delta < 0) throw new Refused("会员积分不足,当前积分" + before);
        m.points = before + delta;
        if (no.length() > 0) pointTrades.put(no, delta);
        JSONObject o = new JSONObject();
        put(o, "pointsOfPreTrade", before);
        put(o, "pointsOfPostTrade", m.points);
        return ok(o, "积分变更成功");
    }

    private Answer voucherConsume(Map<String, String> q, JSONObject b) {
        Voucher v = voucher(b.optString("code"));
        long total = cents(number(b, "totalAmount"));
        if (v.used) throw new Refused("卡券已使用,不能重复核销");
        if (total < v.least) throw new Refused("消费金额未达到卡券起用金额" + yuan(v.least) + "元");
        v.used = true;
        v.usedBy = b.optString("outTradeNo", text(q.get("outTradeNo")));
        JSONObject o = new JSONObject();
        put(o, "code", v.code);
        put(o, "reduceCost", money(v.reduce));
        put(o, "outTradeNo", v.usedBy);
        return ok(o, "核销成功");
    }

    private Answer posSale(JSONObject b) {
        String no = tradeNo(b.optString("outTradeNo"), sales, "销售单号");
        long amount = cents(number(b, "amount"));
        JSONArray details = b.optJSONArray("paymentDetails");
        if (details == null || details.length() == 0) throw new Refused("缺少付款明细");
        long sum = 0;
        for (int i = 0; i < details.length(); i++) {
            JSONObject d = details.optJSONObject(i);
            if (d == null) throw new Refused("付款明细格式错误");
            sum += cents(number(d, "amount"));
        }
        if (sum != amount) throw new Refused("付款明细合计与销售金额不符");
        String memberCode = b.optString("memberCode", "");
        if (memberCode.length() > 0 && !members.containsKey(memberCode)) throw new Refused("会员卡号不存在:" + memberCode);
        sales.put(no, b);
        JSONObject o = new JSONObject();
        put(o, "outTradeNo", no);
        put(o, "amount", money(amount));
        return ok(o, "销售已记录");
    }

    // ---------------------------------------------------------------- scan-pay gateway

    private Answer scanPay(JSONObject b) {
        if (!payServiceId.equals(b.optString("shopid"))) throw new Refused("收款商户号无效");
        String no = tradeNo(b.optString("out_trade_no"), scanPays, "商户订单号");
        long total = positiveCents(b, "total_fee");
        String code = b.optString("auth_code", "");
        int method = walletOf(code);
        if (method < 0) throw new Refused("无效的付款码");
        ScanPay p = new ScanPay();
        p.outTradeNo = no;
        p.total = total;
        p.method = method;
        p.tradeTime = now();
        scanPays.put(no, p);
        JSONObject o = new JSONObject();
        put(o, "outTradeNo", no);
        put(o, "method", method);
        put(o, "totalFee", money(total));
        put(o, "tradeTime", p.tradeTime);
        return ok(o, "支付成功");
    }

    /** 0 for codes starting 10-15, 1 for 25-30, 2 for 51; -1 for anything else. */
    static int walletOf(String code) {
        if (!code.matches("[0-9]{16,24}")) return -1;
        int head = Integer.parseInt(code.substring(0, 2));
        if (head >= 10 && head <= 15) return 0;
        if (head >= 25 && head <= 30) return 1;
        if (head == 51) return 2;
        return -1;
    }

    private Answer scanRefund(JSONObject b) {
        ScanPay p = scanPays.get(b.optString("out_trade_no"));
        if (p == null) throw new Refused("原交易不存在");
        if (p.refunded) throw new Refused("该交易已退款,不能重复退款");
        long fee = positiveCents(b, "refund_fee");
        if (fee > p.total) throw new Refused("退款金额超过原交易金额");
        p.refunded = true;
        JSONObject o = new JSONObject();
        put(o, "outTradeNo", p.outTradeNo);
        put(o, "refundFee", money(fee));
        return ok(o, "操作成功");
    }

    // ---------------------------------------------------------------- file and update servers

    private Answer upload(String md5, byte[] raw) {
        if (md5 == null || md5.length() == 0) throw new Refused(400, "缺少文件校验值");
        String actual = md5Hex(raw);
        if (!actual.equalsIgnoreCase(md5.trim())) throw new Refused(400, "文件校验失败,文件可能已损坏");
        uploads.put(actual, raw);
        JSONObject o = new JSONObject();
        put(o, "size", raw.length);
        put(o, "md5", actual);
        return ok(o, "上传成功,文件大小" + raw.length + "字节,MD5 " + actual);
    }

    private Answer updateInfo(HttpExchange ex) {
        JSONObject o = new JSONObject();
        put(o, "version", updateVersion);
        put(o, "url", base(ex) + APK_DIR + updateApk);
        Answer a = new Answer();
        a.body = o.toString().getBytes(StandardCharsets.UTF_8);
        return a;
    }

    private Answer apk() {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 4096) sb.append("stand-in update package ").append(updateVersion).append('\n');
        Answer a = new Answer();
        a.type = "application/vnd.android.package-archive";
        a.body = sb.toString().getBytes(StandardCharsets.UTF_8);
        return a;
    }

    // ---------------------------------------------------------------- lookups that refuse

    private Member member(Map<String, String> q) {
        Member m = members.get(text(q.get("code")));
        if (m == null) throw new Refused("会员卡号不存在:" + text(q.get("code")));
        return m;
    }

    private Voucher voucher(String code) {
        Voucher v = vouchers.get(text(code));
        if (v == null) throw new Refused("卡券不存在:" + text(code));
        return v;
    }

    private void paymentWay(String code) {
        if (!paymentWays.containsKey(code)) throw new Refused("付款方式不存在:" + code);
    }

    /** The outTradeNo must be given and not yet used in its book. */
    private static String tradeNo(String no, Map<String, ?> book, String what) {
        if (no == null || no.length() == 0) throw new Refused("缺少" + what);
        if (book.containsKey(no)) throw new Refused(what + "重复:" + no);
        return no;
    }

    private static void need(String method, String wanted) {
        if (!wanted.equals(method)) throw new Refused(405, "请求方式错误,应为" + wanted);
    }

    // ---------------------------------------------------------------- JSON shapes

    private JSONObject memberJson(Member m) {
        JSONObject o = new JSONObject();
        put(o, "code", m.code);
        put(o, "name", m.name);
        put(o, "sex", m.sex);
        put(o, "mobile", m.mobile);
        put(o, "points", m.points);
        put(o, "balance", money(m.balance));
        put(o, "level", m.level);
        put(o, "birthday", m.birthday);
        return o;
    }

    private JSONObject consumeJson(Consume c) {
        Member m = members.get(c.member);
        JSONObject o = new JSONObject();
        put(o, "outTradeNo", c.outTradeNo);
        put(o, "tradeTime", c.tradeTime);
        put(o, "code", m.code);
        put(o, "name", m.name);
        put(o, "amount", money(c.amount));
        put(o, "balance", money(m.balance));
        put(o, "revoked", c.revoked);
        return o;
    }

    private static JSONObject serviceJson(MemberService s) {
        JSONObject o = new JSONObject();
        put(o, "id", s.id);
        put(o, "name", s.name);
        put(o, "serviceItemId", s.itemId);
        put(o, "buyTime", s.buyTime);
        put(o, "openingBalance", s.opening);
        put(o, "balance", s.balance);
        put(o, "expirationTime", s.expires);
        put(o, "revoke", s.revoked);
        return o;
    }

    private static JSONObject voucherJson(Voucher v) {
        JSONObject o = new JSONObject();
        put(o, "code", v.code);
        put(o, "title", v.title);
        put(o, "reduceCost", money(v.reduce));
        put(o, "leastCost", money(v.least));
        put(o, "status", v.used ? "已使用" : "未使用");
        return o;
    }

    private static JSONArray codeNameList(Map<String, String> m) {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, String> e : m.entrySet()) {
            JSONObject o = new JSONObject();
            put(o, "code", e.getKey());
            put(o, "name", e.getValue());
            a.put(o);
        }
        return a;
    }

    private static Answer ok(Object biz) { return ok(biz, "操作成功"); }

    private static Answer ok(Object biz, String message) { return answer(0, message, biz); }

    private static Answer refusal(int status, String message) {
        Answer a = answer(1, message, null);
        a.status = status;
        return a;
    }

    private static Answer answer(int flag, String message, Object biz) {
        JSONObject msg = new JSONObject();
        put(msg, "flag", flag);
        put(msg, "message", message);
        JSONObject o = new JSONObject();
        put(o, "msg", msg);
        put(o, "biz", biz == null ? JSONObject.NULL : biz);
        Answer a = new Answer();
        a.body = o.toString().getBytes(StandardCharsets.UTF_8);
        return a;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- small helpers

    private static JSONObject json(byte[] raw) {
        try {
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new Refused("请求内容不是有效的JSON");
        }
    }

    private static double number(JSONObject o, String key) {
        try {
            double d = o.getDouble(key);
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new Refused("金额无效:" + key);
            return d;
        } catch (JSONException e) {
            throw new Refused("缺少或无效的字段:" + key);
        }
    }

    private static long positiveCents(JSONObject o, String key) {
        long c = cents(number(o, key));
        if (c <= 0) throw new Refused("金额必须大于0:" + key);
        return c;
    }

    private static long positiveLong(JSONObject o, String key) {
        long n;
        try {
            n = o.getLong(key);
        } catch (JSONException e) {
            throw new Refused("缺少或无效的字段:" + key);
        }
        if (n < 1) throw new Refused("数量必须大于0:" + key);
        return n;
    }

    static long cents(double yuan) { return Math.round(yuan * 100); }

    static double money(long cents) { return cents / 100.0; }

    static String yuan(long cents) { return String.format(Locale.ROOT, "%.2f", cents / 100.0); }

    private static String now() { return new SimpleDateFormat(TIME).format(new Date()); }

    private static String text(String s) { return s == null ? "" : s; }

    /** http://HOST[:PORT] as the client named it, so links work through the proxy setting too. */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.length() == 0) host = "127.0.0.1:" + getPort();
        return "http://" + host;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.length() == 0) continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8");
            if (!q.containsKey(k)) q.put(k, v);   // first one wins when a name repeats
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String md5Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex HMAC-SHA1 of data under key (both as UTF-8 text). */
    static String hmacSha1Hex(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
