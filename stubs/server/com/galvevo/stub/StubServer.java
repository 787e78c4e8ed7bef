// Stands in for the app's backend: HTTPS on 127.0.0.1:443 for every host the code names, HTTP on :80 for tts.baidu.com/text2audio.
// Reads target/stub-keystore.jks (tools/stub-cert.sh) and the seed stubs/server/com/galvevo/stub/seed.json, both relative to the
// working directory (the project root); all data then lives in memory. A spoken answer is scored by word overlap of the text the
// app submits (from its speech recogniser stand-in) with the paper's answer text; no speech is assessed. Media are generated WAVs.
package com.galvevo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
    public static final String BASE = "https://edu.example";
    static final String SEED = "stubs/server/com/galvevo/stub/seed.json", KEYSTORE = "target/stub-keystore.jks";
    static final String[] MEDIA = {"PartAvideo.mp4", "PartAvideoXy.mp4", "Answer1.mp3", "Answer2.mp3", "Answer3.mp3", "PartBvideo.mp4",
            "Question1.mp3", "Question2.mp3", "Question3.mp3", "Question4.mp3", "Question5.mp3", "PartCvoice.mp3"};
    // Answer slots as the app's analysis names them: 0 parta, 1-3 partb.ans1-3, 4-8 partb.que1-5, 9 partc.
    static final String[] HUIFANG = {"parta", "partbAnswerOne", "partbAnswerTwo", "partbAnswerThree", "partbQueOne", "partbQueTwo",
            "partbQueThree", "partbQueFour", "partbQueFive", "partc"};
    static final String[] PART_B = {"answerOne", "answerTwo", "answerThree", "questionOne", "questionTwo", "questionThree",
            "questionFour", "questionFive"};
    static final String[] GRADES = {"高一", "高二", "高三"}, TITLES = {"历届真题", "模拟试题"};
    static final byte[] WAV = wav();
    private static StubServer instance;

    public static class User {
        public String id, username, password, type, name = "", nickName = "", phone = "", email = "", school = "", city = "",
                gradea = "", classa = "", photo = "", no = "", creator = "";
        public boolean bound;
        public int jifen;
        public long studyMs, created, invalid;
        public final TreeSet<LocalDate> signs = new TreeSet<>();
        public final List<Map<String, Object>> points = new ArrayList<>();
        public final Set<String> learnt = new LinkedHashSet<>(), wrong = new LinkedHashSet<>();
    }

    public static class Paper {
        public String id, grade, title, name;
        public LocalDate date;
        Map<String, Object> content;
    }

    /** One user's answers to one paper on one day (the app's anid); ratio is the word overlap per slot. */
    public static class Sheet {
        public String id, user, ktid;
        public LocalDate day;
        public long time;
        public final double[] ratio = new double[10];
        public final String[] said = new String[10];
        public final boolean[] done = new boolean[3];

        public double score(int part) {
            double v = part == 0 ? ratio[0] * 20 : part == 2 ? ratio[9] * 24 : 0;
            for (int i = 1; part == 1 && i <= 8; i++) v += ratio[i] * 2;
            return Math.round(v * 10) / 10.0;
        }

        public double total() {
            double t = 0;
            for (int k = 0; k < 3; k++) if (done[k]) t += score(k);
            return t;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new HashMap<>(), codes = new HashMap<>();
    public final Map<String, Paper> papers = new LinkedHashMap<>();
    public final Map<String, Sheet> sheets = new LinkedHashMap<>();
    public final Map<String, List<Object>> words = new LinkedHashMap<>();
    public final List<String> feedback = new ArrayList<>(), mails = new ArrayList<>();
    public Map<String, Object> update;
    final Map<String, Object[]> learning = new HashMap<>();
    final Map<String, Long> studyDay = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    List<Object> help, ads;
    private HttpServer https, http;
    private final Random random = new Random();
    private int seq;

    public static synchronized StubServer start() {
        if (instance == null) {
            StubServer s = new StubServer();
            s.reset();
            try {
                s.open();
            } catch (Exception e) {
                throw new IllegalStateException("stub server could not start on 443/80: " + e, e);
            }
            instance = s;
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.https.stop(0);
            instance.http.stop(0);
            instance = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening on 127.0.0.1:443 (https) and :80 (http)");
        Thread.currentThread().join();
    }

    private void open() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https = s;
        http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
        for (HttpServer h : new HttpServer[]{https, http}) {
            h.createContext("/", this);
            h.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            h.start();
        }
    }

    /** Drops all state and loads the seed again. */
    @SuppressWarnings("unchecked")
    public synchronized void reset() {
        Map<String, Object> seed;
        try {
            seed = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        users.clear(); tokens.clear(); codes.clear(); papers.clear(); sheets.clear(); words.clear();
        feedback.clear(); mails.clear(); learning.clear(); studyDay.clear(); files.clear();
        update = (Map<String, Object>) seed.get("update");
        help = (List<Object>) seed.get("help");
        ads = (List<Object>) seed.get("ads");
        LocalDate today = LocalDate.now();
        for (Object o : (List<Object>) seed.get("users")) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = new User();
            u.id = str(m.get("id")); u.username = str(m.get("username")); u.password = str(m.get("password"));
            u.type = str(m.get("type")); u.bound = Boolean.TRUE.equals(m.get("bound"));
            u.name = str(m.get("name")); u.nickName = str(m.get("nickName")); u.phone = str(m.get("phone"));
            u.email = str(m.get("email")); u.school = str(m.get("school")); u.city = str(m.get("city"));
            u.gradea = str(m.get("gradea")); u.classa = str(m.get("classa")); u.photo = str(m.get("photo"));
            u.jifen = m.get("jifen") == null ? 0 : ((Number) m.get("jifen")).intValue();
            for (Object d : list(m.get("signDays"))) {
                LocalDate day = today.minusDays(((Number) d).longValue());
                u.signs.add(day);
                u.points.add(point(u, "签到积分", 5, ms(day, 8)));
            }
            for (Object w : list(m.get("learnt"))) u.learnt.add(str(w));
            for (Object w : list(m.get("wrong"))) u.wrong.add(str(w));
            users.put(u.id, u);
        }
        List<Object> contents = (List<Object>) seed.get("contents");
        for (Object o : (List<Object>) seed.get("papers")) {
            List<Object> r = (List<Object>) o;
            Paper p = new Paper();
            p.id = str(r.get(0)); p.grade = str(r.get(1)); p.title = str(r.get(2)); p.name = str(r.get(3));
            p.date = today.minusDays(((Number) r.get(4)).longValue());
            p.content = (Map<String, Object>) contents.get(((Number) r.get(5)).intValue());
            papers.put(p.id, p);
        }
        for (Object o : (List<Object>) seed.get("scores")) {
            List<Object> r = (List<Object>) o;
            Sheet s = sheet(str(r.get(0)), str(r.get(1)));
            s.day = today.minusDays(((Number) r.get(2)).longValue());
            s.time = ms(s.day, 10);
            int[][] slots = {{0}, {1, 2, 3, 4, 5, 6, 7, 8}, {9}};
            double[] max = {20, 16, 24};
            for (int k = 0; k < 3; k++) {
                if (r.get(3 + k) == null) continue;
                s.done[k] = true;
                for (int i : slots[k]) s.ratio[i] = ((Number) r.get(3 + k)).doubleValue() / max[k];
            }
        }
        for (Object o : (List<Object>) seed.get("words")) words.put(str(((List<Object>) o).get(0)), (List<Object>) o);
    }

    public synchronized String code(String phone) {
        return codes.get(phone);
    }

    public synchronized User user(String username) {
        for (User u : users.values()) if (u.username.equals(username)) return u;
        return null;
    }

    /** Issues a session token for the user, as a log-in does. */
    public synchronized String login(String username) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, user(username).id);
        return t;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, Object> p = params(ex);
            Object out;
            synchronized (this) {
                out = route(path, p);
            }
            if (out == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else if (out instanceof byte[]) sendFile(ex, (byte[]) out, path);
            else if (out instanceof String) send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", Json.write(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    Object route(String path, Map<String, Object> p) throws IOException {
        // Text-to-speech requests get this one fixed tone whatever text they carry, whereas the
        // public Baidu service answers with MP3 speech of that text.
        if (path.startsWith("/media/") || path.equals("/text2audio")) return WAV;
        if (path.startsWith("/img/")) return files.containsKey(path) ? files.get(path) : png(path);
        if (path.startsWith("/upload/")) return files.get(path);
        if (path.equals("/update/tingshuosongsongupdate.json")) return update;
        if (path.equals("/pub/shop")) return shop(p);
        if (path.equals("/pub/ad")) return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h3>活动 " + s(p, "id") + "</h3></body></html>";
        if (!path.startsWith("/app/")) return null;
        String op = path.substring(5);
        switch (op) {
            case "loginxx": return login(p);
            case "phone_code": return phoneCode(p);
            case "pwd": return resetPassword(p);
            case "_upimages": return upload(p, "upfiles", "/upload/", "images");
            case "sendemail":
                mails.add(s(p, "email") + ": " + s(p, "content"));
                System.out.println("[stub mail] to " + s(p, "email") + ": " + s(p, "content"));
                return m("status", "0");
        }
        String token = s(p, "token");
        User u = users.get(tokens.get(token));
        if (u == null) return m("status", "99", "message", "登录已失效，请重新登录");
        switch (op) {
            case "my": return u.bound ? userJson(u, "userType", token) : m("status", "1", "message", "请先激活账号");
            case "activate": return activate(u, p, token);
            case "rep_pwd":
                if (!u.password.equals(s(p, "oldpassword"))) return m("status", "1", "message", "原密码错误");
                u.password = s(p, "password");
                return m("status", "0", "message", "密码修改成功，请重新登录");
            case "destroy":
                endLearning(s(p, "learnid"));
                tokens.remove(token);
                return m("status", "0", "message", "已退出登录");
            case "nickName":
                u.nickName = s(p, "nickName");
                return m("status", "0", "message", "昵称修改成功");
            case "user_images": {
                Map<String, Object> r = upload(p, "upfilse", "/img/head_" + u.id + "_", "photo");
                if ("0".equals(r.get("status"))) u.photo = str(r.get("photo"));
                return r;
            }
            case "liuyan":
                feedback.add(u.username + ": " + s(p, "content"));
                System.out.println("[stub feedback] " + u.username + ": " + s(p, "content"));
                return m("status", "0", "message", "感谢您的反馈");
            case "help_app": {
                List<Object> l = new ArrayList<>();
                for (int i = 0; i < help.size(); i++) {
                    List<?> h = (List<?>) help.get(i);
                    l.add(m("id", "" + (i + 1), "title", h.get(0), "hits", "" + (100 + i * 37), "content", h.get(1), "time", "2024-03-0" + (i + 1)));
                }
                return l;
            }
            case "showad": {
                List<Object> l = new ArrayList<>();
                for (Object a : ads) l.add(m("image", BASE + "/img/" + ((List<?>) a).get(0), "url", ((List<?>) a).get(1)));
                return m("status", "0", "data", l);
            }
            case "hdgm": return m("status", "0", "background", BASE + "/img/rank_bg.png", "pmbackground", BASE + "/img/rank_top.png");
            case "newsign": return sign(u);
            case "integralList": {
                List<Object> l = new ArrayList<>(u.points);
                return l.subList(0, Math.min(l.size(), num(p, "size", 30)));
            }
            case "pmyxIndex": return ranking(u, p);
            case "useWeekIndex": return week(u);
            case "categoryList": {
                int g = Math.max(0, Math.min(2, num(p, "type", 2)));
                return Arrays.asList(m("id", "c" + g + "1", "title", TITLES[0]), m("id", "c" + g + "2", "title", TITLES[1]));
            }
            case "kaoti2":
            case "kaoti3": {
                String c = s(p, "categoryid");
                List<Object> l = new ArrayList<>();
                for (Paper x : papers.values())
                    if (c.length() != 3 || (x.grade.equals(GRADES[c.charAt(1) - '0']) && x.title.equals(TITLES[c.charAt(2) - '1']))) l.add(paperJson(x, u));
                return l;
            }
            case "learningIndex":
            case "learning": {
                if (!s(p, "learnid").isEmpty()) {
                    endLearning(s(p, "learnid"));
                    return m("status", "0");
                }
                String id = "L" + (++seq);
                learning.put(id, new Object[]{u.id, System.currentTimeMillis()});
                return m("status", "0", "learnid", id);
            }
            case "upanswerStrNoTIndex": return answer(u, p);
            case "showscoreIndex": return score(u, p);
            case "huifang": return review(u, s(p, "ktid"));
            case "randomWords": {
                List<String> l = new ArrayList<>();
                for (String w : words.keySet()) if (!u.learnt.contains(w)) l.add(w);
                if (l.isEmpty()) l.addAll(words.keySet());
                Collections.shuffle(l, new Random(LocalDate.now().toEpochDay() + u.id.hashCode()));
                return wordMap(l.subList(0, Math.min(l.size(), num(p, "size", 30))));
            }
            case "rememberWords": return wordMap(u.learnt);
            case "errorWords": return wordMap(u.wrong);
            case "gainWords": {
                List<Object> w = words.get(s(p, "word").trim().toLowerCase());
                if (w == null) return m("status", "1", "message", "Not found");
                List<Object> ex = new ArrayList<>();
                for (int i = 3; i + 1 < w.size(); i += 2) ex.add(m("prop", w.get(i), "content", w.get(i + 1)));
                return m("status", "0", "en_pro", w.get(1), "us_pro", w.get(2), "explain", ex);
            }
            case "submitStrWords": {
                String w = s(p, "word").trim().toLowerCase();
                Object a = parseOrNull(s(p, "analysis"));
                boolean right = a instanceof Map && words(text(((Map<?, ?>) a).get("word"))).contains(w);
                if (right) { u.learnt.add(w); u.wrong.remove(w); } else u.wrong.add(w);
                return m("status", right ? "0" : "1", "message", right ? "朗读正确" : "朗读错误");
            }
        }
        if (!u.type.equals("2")) return m("status", "1", "message", "仅教师可用");
        switch (op) {
            case "teacher": {
                Object a = parseOrNull(s(p, "bjArr"));
                if (!(a instanceof List) || ((List<?>) a).isEmpty()) return m("status", "1", "message", "请至少选择一个班级");
                u.classa = s(p, "bjArr");
                return m("status", "0", "message", "班级信息已更新");
            }
            case "schoIndex_class": return classes(u);
            case "classTj_fx": return classChart(u, p);
            case "schoIndex_users": return classRanking(u, p);
            case "studentTj_fx": return studentChart(p);
            case "show_user": {
                List<Object> l = new ArrayList<>();
                for (User x : users.values()) if (x.creator.equals(u.id)) l.add(createdJson(x));
                return m("status", "0", "totalMembers", "50", "creatMembers", "" + (50 - l.size()), "users", l);
            }
            case "creat_user": return createUser(u, p);
        }
        return null;
    }

    // ---- accounts

    Map<String, Object> userJson(User u, String roleKey, String token) {
        return m("status", "0", "id", u.id, "token", token, roleKey, u.type, "sign", u.signs.contains(LocalDate.now()) ? "1" : "0",
                "email", u.email, "jifen", "" + u.jifen, "StudyTime", "" + u.studyMs / 60000, "photo", u.photo, "nickName", u.nickName,
                "city", u.city, "school", u.school, "gradea", u.gradea, "classa", u.classa, "phone", u.phone, "username", u.username,
                "truename", u.name, "name", u.name);
    }

    Object login(Map<String, Object> p) {
        User u = user(s(p, "username"));
        if (u == null || !u.password.equals(s(p, "password"))) return m("status", "1", "mark", "0", "message", "用户名或密码错误");
        if (!u.type.equals(s(p, "type"))) return m("status", "1", "mark", "0", "message", u.type.equals("2") ? "请以教师身份登录" : "请以学生身份登录");
        String t = login(u.username);
        if (!u.bound) return m("status", "1", "mark", "1", "message", "请先激活账号", "id", u.id, "token", t, "school", u.school, "truename", u.name);
        Map<String, Object> r = userJson(u, "type", t);
        r.put("message", "登录成功");
        return r;
    }

    Object phoneCode(Map<String, Object> p) {
        String phone = s(p, "phone");
        if (!phone.matches("1\\d{10}")) return m("status", "2", "message", "手机号格式不正确");
        if (p.get("type") == null && byPhone(phone) == null) return m("status", "2", "message", "该手机号未绑定账号");
        String c = String.valueOf(1000 + random.nextInt(9000));
        codes.put(phone, c);
        System.out.println("[stub sms] code " + c + " sent to " + phone);
        return m("status", "0", "message", "验证码已发送");
    }

    Object resetPassword(Map<String, Object> p) {
        String phone = s(p, "phone");
        User u = byPhone(phone);
        if (u == null || !s(p, "yzcode").equals(codes.get(phone))) return m("status", "1", "message", "验证码错误");
        codes.remove(phone);
        u.password = s(p, "password");
        return m("status", "0", "message", "密码已重置");
    }

    Object activate(User u, Map<String, Object> p, String token) {
        String phone = s(p, "phone");
        if (!s(p, "yzcode").equals(codes.get(phone))) return m("status", "1", "message", "验证码错误");
        codes.remove(phone);
        u.phone = phone; u.name = s(p, "name"); u.email = s(p, "email"); u.no = s(p, "no");
        if (!s(p, "school").isEmpty()) u.school = s(p, "school");
        if (u.type.equals("2")) u.classa = s(p, "bjArr");
        else { u.gradea = s(p, "gradea"); u.classa = s(p, "classa"); u.nickName = s(p, "nickName"); }
        u.bound = true;
        Map<String, Object> r = userJson(u, "type", token);
        r.put("message", "激活成功");
        return r;
    }

    User byPhone(String phone) {
        for (User u : users.values()) if (u.bound && u.phone.equals(phone)) return u;
        return null;
    }

    Map<String, Object> upload(Map<String, Object> p, String field, String prefix, String key) {
        if (!(p.get(field) instanceof byte[])) return m("status", "1", "message", "上传失败");
        String f = s(p, field + ".filename");
        String path = prefix + (++seq) + (f.contains(".") ? f.substring(f.lastIndexOf('.')) : "");
        files.put(path, (byte[]) p.get(field));
        return m("status", "0", "message", "上传成功", key, BASE + path);
    }

    Map<String, Object> point(User u, String content, int n, long time) {
        return m("content", content, "id", u.id + "-" + (++seq), "integral", "" + n, "time", "" + time / 1000);
    }

    Object sign(User u) {
        LocalDate today = LocalDate.now();
        boolean fresh = u.signs.add(today);
        if (fresh) {
            u.jifen += 5;
            u.points.add(0, point(u, "签到积分", 5, System.currentTimeMillis()));
        }
        Map<String, Object> days = new LinkedHashMap<>();
        for (LocalDate d : u.signs) if (d.getMonth() == today.getMonth() && d.getYear() == today.getYear()) days.put(d.toString(), d + " 08:00");
        return m("status", fresh ? "0" : "1", "message", fresh ? "签到成功" : "今天已经签到过了", "addjifen", fresh ? "5" : "0",
                "jifen", "" + u.jifen, "days", Collections.singletonList(days));
    }

    String shop(Map<String, Object> p) {
        User u = users.get(tokens.get(s(p, "t")));
        String msg = "";
        if (u != null && s(p, "buy").equals("1")) {
            msg = u.jifen >= 10 ? "兑换成功" : "积分不足";
            if (u.jifen >= 10) u.jifen -= 10;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>积分商城</title>"
                + "<script>var autoc={wv:{close:function(){closeWeb.closeWeb();}}};</script></head><body><h3>积分商城</h3>"
                + (u == null ? "<p>请先登录</p>" : "<p id=\"points\">可用积分：" + u.jifen + "</p><p>单词本 10积分 <a id=\"buy\" href=\"/pub/shop?t="
                + s(p, "t") + "&buy=1\">兑换</a></p><p id=\"msg\">" + msg + "</p>")
                + "<p><a id=\"close\" href=\"javascript:closeWeb.closeWeb()\">返回</a></p></body></html>";
    }

    void endLearning(String id) {
        Object[] l = learning.remove(id);
        if (l == null) return;
        long d = System.currentTimeMillis() - (Long) l[1];
        users.get((String) l[0]).studyMs += d;
        studyDay.merge(l[0] + "|" + LocalDate.now(), d, Long::sum);
    }

    // ---- scores, rankings and statistics

    Sheet sheet(String user, String ktid) {
        Sheet s = new Sheet();
        s.id = "A" + (++seq); s.user = user; s.ktid = ktid;
        sheets.put(s.id, s);
        return s;
    }

    Double part(User u, LocalDate d, int k) {
        Double best = null;
        for (Sheet s : sheets.values())
            if (s.user.equals(u.id) && s.day.equals(d) && s.done[k] && (best == null || s.score(k) > best)) best = s.score(k);
        return best;
    }

    double day(User u, LocalDate d) {
        double t = 0;
        for (int k = 0; k < 3; k++) if (part(u, d, k) != null) t += part(u, d, k);
        return t;
    }

    double total(User u, LocalDate from, LocalDate to) {
        double t = 0;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) t += day(u, d);
        return t;
    }

    Sheet last(User u, LocalDate from, LocalDate to) {
        Sheet r = null;
        for (Sheet s : sheets.values())
            if (s.user.equals(u.id) && !s.day.isBefore(from) && !s.day.isAfter(to) && (r == null || s.time >= r.time)) r = s;
        return r;
    }

    /** Students of the grade (all grades when empty) with their score over the days, best first; those without a score left out. */
    List<Object[]> rank(String grade, LocalDate from, LocalDate to) {
        List<Object[]> l = new ArrayList<>();
        for (User x : users.values()) {
            double t = total(x, from, to);
            if (x.type.equals("3") && (grade.isEmpty() || grade.equals(x.gradea)) && t > 0) l.add(new Object[]{x, t});
        }
        l.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
        return l;
    }

    static int position(List<Object[]> l, User u) {
        for (int i = 0; i < l.size(); i++) if (l.get(i)[0] == u) return i + 1;
        return 0;
    }

    Object ranking(User u, Map<String, Object> p) {
        String type = s(p, "type"), grade = s(p, "gra").isEmpty() ? u.gradea : s(p, "gra");
        LocalDate to = LocalDate.now(), from = type.equals("2") ? to.minusDays(6) : type.equals("3") ? to.withDayOfMonth(1) : to;
        List<Object[]> l = rank(grade, from, to);
        List<Object> rows = new ArrayList<>();
        for (Object[] r : l.subList(0, Math.min(50, l.size()))) {
            User x = (User) r[0];
            rows.add(m("image", x.photo, "school", x.school, "nickName", display(x), "username", x.username, "total", fmt((Double) r[1])));
        }
        int pm = u.type.equals("2") ? 0 : position(l, u) > 0 ? position(l, u) : l.size() + 1;
        String tip = u.type.equals("2") ? grade + "共有" + l.size() + "名学生上榜" : position(l, u) > 0 ? "你在" + grade + "排名第" + pm + "名" : "你还没有成绩，快去练习吧";
        return m("status", "0", "message", "", "pm", "" + pm, "paiming", tip, "score", fmt(total(u, from, to)), "users", rows);
    }

    Object week(User u) {
        List<Object> data = new ArrayList<>();
        boolean any = false;
        for (LocalDate d = LocalDate.now().minusDays(6); !d.isAfter(LocalDate.now()); d = d.plusDays(1)) {
            double t = day(u, d);
            any |= t > 0;
            data.add(m("date", d.toString().substring(5), "score", fmt(t), "pm", "" + position(rank(u.gradea, d, d), u)));
        }
        return m("status", any ? "0" : "1", "message", any ? "" : "本周没有练习数据", "data", data);
    }

    static String normClass(String c) {
        return c.startsWith("无") ? c.substring(1) : c;
    }

    List<User> students(String school, String grade, String banji) {
        List<User> l = new ArrayList<>();
        for (User x : users.values())
            if (x.type.equals("3") && x.school.equals(school) && x.gradea.equals(grade) && normClass(x.classa).equals(normClass(banji))) l.add(x);
        return l;
    }

    double best(User x) {
        double b = 0;
        for (Sheet s : sheets.values()) if (s.user.equals(x.id)) b = Math.max(b, day(x, s.day));
        return b;
    }

    Object classes(User u) {
        List<Object> l = new ArrayList<>();
        Object a = parseOrNull(u.classa);
        for (Object o : a instanceof List ? (List<?>) a : new ArrayList<>()) {
            Map<?, ?> c = (Map<?, ?>) o;
            List<User> st = students(u.school, str(c.get("nianji")), str(c.get("banji")));
            double sum = 0, max = 0;
            for (User x : st) { sum += best(x); max = Math.max(max, best(x)); }
            l.add(m("banji", c.get("banji"), "pingjun", fmt(st.isEmpty() ? 0 : sum / st.size()), "zuigao", fmt(max), "school", u.school,
                    "students", "" + st.size(), "nianji", c.get("nianji")));
        }
        return l;
    }

    /** Day-by-day part scores of the users over sdate..edate (yyyyMMdd), only days someone practised. */
    Object chart(List<User> us, Map<String, Object> p, boolean perClass) {
        LocalDate from, to;
        try {
            from = LocalDate.parse(s(p, "sdate"), DateTimeFormatter.BASIC_ISO_DATE);
            to = LocalDate.parse(s(p, "edate"), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (Exception e) {
            return m("status", "1", "message", "日期格式错误");
        }
        List<Object> date = new ArrayList<>(), stu = new ArrayList<>();
        List<List<Object>> series = Arrays.asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        double[] sum = new double[4];
        int[] n = new int[4];
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            double[] daySum = new double[4];
            int[] dayN = new int[4];
            for (User x : us) {
                for (int k = 0; k < 3; k++) {
                    Double v = part(x, d, k);
                    if (v != null) { daySum[k] += v; dayN[k]++; }
                }
                if (day(x, d) > 0 || last(x, d, d) != null) { daySum[3] += day(x, d); dayN[3]++; }
            }
            if (dayN[3] == 0) continue;
            date.add(d.toString().substring(5));
            stu.add(dayN[3]);
            for (int k = 0; k < 4; k++) {
                series.get(k).add(fmt(dayN[k] == 0 ? 0 : daySum[k] / dayN[k]));
                sum[k] += daySum[k];
                n[k] += dayN[k];
            }
        }
        Map<String, Object> data = m("partaAvg", avg(sum[0], n[0]), "partbAvg", avg(sum[1], n[1]), "partcAvg", avg(sum[2], n[2]),
                "partAllAvg", avg(sum[3], n[3]), "date", date, "dataA", series.get(0), "dataB", series.get(1), "dataC", series.get(2),
                "dataAll", series.get(3));
        if (perClass) data.put("dataStu", stu);
        else {
            User x = us.get(0);
            Sheet l = last(x, LocalDate.MIN, LocalDate.MAX);
            int times = 0;
            long learnt = 0;
            for (Sheet s : sheets.values()) if (s.user.equals(x.id) && !s.day.isBefore(from) && !s.day.isAfter(to)) times++;
            for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) learnt += studyDay.getOrDefault(x.id + "|" + d, 0L);
            data.put("times", "" + times);
            data.put("lastlogin", l == null ? "无" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(l.time)));
            data.put("learning", "" + learnt / 1000);
            data.put("alltime", "" + x.studyMs / 1000);
        }
        return m("status", "0", "data", data);
    }

    Object classChart(User u, Map<String, Object> p) {
        return chart(students(u.school, s(p, "nianji"), s(p, "banji")), p, true);
    }

    Object studentChart(Map<String, Object> p) {
        User x = users.get(s(p, "uid"));
        if (x == null) x = user(s(p, "loginName"));
        if (x == null) return m("status", "1", "message", "没有该学生");
        return chart(Collections.singletonList(x), p, false);
    }

    Object classRanking(User u, Map<String, Object> p) {
        LocalDate d = s(p, "date").isEmpty() ? LocalDate.now() : LocalDate.parse(s(p, "date"), DateTimeFormatter.BASIC_ISO_DATE);
        List<Map<String, Object>> l = new ArrayList<>();
        for (User x : students(u.school, s(p, "nianji"), s(p, "banji"))) {
            long study = studyDay.getOrDefault(x.id + "|" + d, 0L);
            Map<String, Object> r = m("school", x.school, "total", fmt(day(x, d)), "time", "" + study / 60000, "partA", fmt(part(x, d, 0)),
                    "partB", fmt(part(x, d, 1)), "partC", fmt(part(x, d, 2)), "username", display(x), "userId", x.id, "loginname", x.username,
                    "studyTime", "" + study / 1000, "image", x.photo);
            Sheet s = last(x, LocalDate.MIN, d);
            if (s != null) r.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(s.time)));
            l.add(r);
        }
        String key = s(p, "mark").equals("2") ? "studyTime" : "total";
        l.sort((a, b) -> Double.compare(Double.parseDouble(str(b.get(key))), Double.parseDouble(str(a.get(key)))));
        return m("status", "0", "data", l);
    }

    Object createUser(User u, Map<String, Object> p) {
        int made = 0;
        for (User x : users.values()) if (x.creator.equals(u.id)) made++;
        if (s(p, "nianji").isEmpty() || s(p, "banji").isEmpty()) return m("status", "1", "message", "请选择班级信息");
        if (made >= 50) return m("status", "1", "message", "可创建账号已用完");
        User x = new User();
        x.id = "" + (3000 + (++seq)); x.username = "stu" + x.id; x.password = String.valueOf(100000 + random.nextInt(900000));
        x.type = "3"; x.school = u.school; x.city = u.city; x.gradea = s(p, "nianji"); x.classa = s(p, "banji"); x.creator = u.id;
        x.created = System.currentTimeMillis(); x.invalid = x.created + 365L * 24 * 3600 * 1000;
        users.put(x.id, x);
        return m("status", "0", "message", "创建成功", "user", createdJson(x));
    }

    static Map<String, Object> createdJson(User x) {
        return m("username", x.username, "password", x.password, "time", "" + x.created / 1000, "invalid", "" + x.invalid / 1000, "school", x.school);
    }

    // ---- papers and answers

    String ref(Paper p, int slot) {
        Map<String, Object> c = p.content;
        if (slot == 0) return str(c.get("a"));
        if (slot <= 3) return str(list(list(c.get("ans")).get(slot - 1)).get(1));
        if (slot <= 8) return str(list(c.get("que")).get(slot - 4));
        return str(list(c.get("c")).get(1));
    }

    String prompt(Paper p, int slot) {
        return str(slot == 9 ? list(p.content.get("c")).get(0) : list(list(p.content.get("ans")).get(slot - 1)).get(0));
    }

    Map<String, Object> paperJson(Paper p, User u) {
        Sheet last = null;
        for (Sheet s : sheets.values()) if (s.user.equals(u.id) && s.ktid.equals(p.id) && (last == null || s.time >= last.time)) last = s;
        Map<String, Object> o = m("id", p.id, "name", p.name, "createDate", p.date.toString(), "image", BASE + "/img/paper_" + p.id + ".png",
                "lastScore", last == null ? "" : fmt(last.total()), "createTime", ms(p.date, 8) / 1000, "flag", p.title, "PartAtext", ref(p, 0),
                "Answer1txt", prompt(p, 1), "Answer2txt", prompt(p, 2), "Answer3txt", prompt(p, 3), "ParctCtext", prompt(p, 9));
        for (String f : MEDIA) {
            String k = f.substring(0, f.indexOf('.'));
            o.put(k, BASE + "/media/" + p.id + "/" + f);
            o.put(k + "Size", "" + WAV.length);
        }
        for (int i = 0; i < 10; i++) o.put(HUIFANG[i], ref(p, i));
        return o;
    }

    Object answer(User u, Map<String, Object> p) {
        Paper paper = papers.get(s(p, "ktid"));
        int type = num(p, "type", -1);
        if (paper == null || type < 0 || type > 3) return m("status", "1", "message", "试题不存在");
        Sheet s = sheets.get(s(p, "anid"));
        if (s == null || !s.user.equals(u.id) || !s.ktid.equals(paper.id)) s = sheet(u.id, paper.id);
        s.day = LocalDate.now();
        s.time = System.currentTimeMillis();
        Object a = parseOrNull(s(p, "analysis"));
        Map<?, ?> an = a instanceof Map ? (Map<?, ?>) a : new HashMap<>();
        Object b = an.get("partb");
        int from = type == 0 || type == 3 ? 0 : type == 1 ? 1 : 9, to = type == 0 ? 0 : type == 1 ? 8 : 9;
        for (int i = from; i <= to; i++) {
            Object v = i == 0 ? an.get("parta") : i == 9 ? an.get("partc") : b instanceof Map ? ((Map<?, ?>) b).get(i <= 3 ? "ans" + i : "que" + (i - 3)) : null;
            s.said[i] = text(v);
            s.ratio[i] = overlap(ref(paper, i), s.said[i]);
        }
        for (int k = 0; k < 3; k++) s.done[k] |= type == 3 || type == k;
        return m("status", "0", "message", "提交成功", "anid", s.id);
    }

    String explain(Sheet s, int k) {
        if (!s.done[k]) return "未作答";
        double r = k == 0 ? s.ratio[0] : k == 2 ? s.ratio[9] : (s.score(1) / 16);
        return "与参考答案的词语重合率为" + Math.round(r * 100) + "%";
    }

    Object score(User u, Map<String, Object> p) {
        Sheet s = sheets.get(s(p, "id"));
        if (s == null || !s.user.equals(u.id)) return m("status", "1", "message", "没有找到成绩");
        Map<String, Object> r = m("status", "0");
        String[] keys = {"parta", "partb", "partc"};
        int type = num(p, "type", 3);
        for (int k = 0; k < 3; k++) {
            if (type != 3 && type != k) continue;
            r.put(keys[k], fmt(s.done[k] ? s.score(k) : 0));
            r.put(keys[k] + "Jiexi", explain(s, k));
        }
        if (type == 3) r.put("total", fmt(s.total()));
        return r;
    }

    Object review(User u, String ktid) {
        Paper p = papers.get(ktid);
        Sheet s = null;
        for (Sheet x : sheets.values()) if (x.user.equals(u.id) && x.ktid.equals(ktid) && (s == null || x.time >= s.time)) s = x;
        if (p == null || s == null) return new ArrayList<>();
        Map<String, Object> b = new LinkedHashMap<>();
        for (int i = 1; i <= 8; i++) {
            Map<String, Object> x = m("Ans", Collections.singletonList(ref(p, i)), "sco", fmt(s.ratio[i] * 2));
            if (i <= 3) x.put("txt", prompt(p, i));
            b.put(PART_B[i - 1], x);
        }
        return Collections.singletonList(m("partA", m("yw", ref(p, 0), "Answertxt", str(s.said[0]), "sco", fmt(s.score(0))), "partB", b,
                "partC", m("yw", prompt(p, 9), "ywda", ref(p, 9), "sco", fmt(s.score(2)))));
    }

    // ---- words

    Map<String, Object> wordMap(Collection<String> ws) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String w : ws) r.put(w, words.containsKey(w) ? str(words.get(w).get(4)) : "");
        return r;
    }

    static Set<String> words(String s) {
        Set<String> w = new LinkedHashSet<>();
        Matcher m = Pattern.compile("[a-z']+").matcher(s.toLowerCase());
        while (m.find()) w.add(m.group());
        return w;
    }

    static double overlap(String ref, String said) {
        Set<String> r = words(ref), s = words(said);
        int hit = 0;
        for (String w : r) if (s.contains(w)) hit++;
        return r.isEmpty() ? 0 : (double) hit / r.size();
    }

    static String text(Object o) {
        if (o instanceof Map) o = ((Map<?, ?>) o).values();
        if (!(o instanceof Collection)) return o == null ? "" : String.valueOf(o);
        StringBuilder b = new StringBuilder();
        for (Object x : (Collection<?>) o) b.append(text(x)).append(' ');
        return b.toString().trim();
    }

    // ---- small helpers

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String str(Object o) {
        return o == null ? "" : o instanceof Double && (Double) o == Math.floor((Double) o) ? "" + ((Double) o).longValue() : String.valueOf(o);
    }

    static String s(Map<String, Object> p, String k) {
        return p.get(k) instanceof String ? (String) p.get(k) : "";
    }

    static int num(Map<String, Object> p, String k, int def) {
        try {
            return Integer.parseInt(s(p, k));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static List<Object> list(Object o) {
        @SuppressWarnings("unchecked") List<Object> l = o instanceof List ? (List<Object>) o : new ArrayList<>();
        return l;
    }

    static Object parseOrNull(String s) {
        try {
            return Json.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String fmt(Double v) {
        double r = v == null ? 0 : Math.round(v * 10) / 10.0;
        return r == Math.floor(r) ? "" + (long) r : "" + r;
    }

    static String avg(double sum, int n) {
        return fmt(n == 0 ? 0 : sum / n);
    }

    static String display(User x) {
        return x.nickName.isEmpty() ? x.username : x.nickName;
    }

    static long ms(LocalDate d, int hour) {
        return d.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    // ---- HTTP

    static Map<String, Object> params(HttpExchange ex) throws IOException {
        Map<String, Object> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        byte[] body = bo.toByteArray();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ct.startsWith("multipart/")) {
            String boundary = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                String name = attr(part, "name"), file = attr(part, "filename");
                if (h < 0 || name == null) continue;
                String v = part.substring(h + 4);
                byte[] bytes = (v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v).getBytes(StandardCharsets.ISO_8859_1);
                if (file == null) p.put(name, new String(bytes, StandardCharsets.UTF_8));
                else { p.put(name, bytes); p.put(name + ".filename", file); }
            }
        } else if (ct.contains("json")) {
            Object o = parseOrNull(new String(body, StandardCharsets.UTF_8));
            if (o instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) p.put(str(e.getKey()), str(e.getValue()));
        } else form(new String(body, StandardCharsets.UTF_8), p);
        return p;
    }

    static String attr(String part, String key) {
        int h = part.indexOf("\r\n\r\n");
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(h < 0 ? part : part.substring(0, h));
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
    }

    static void form(String s, Map<String, Object> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) p.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }

    static void sendFile(HttpExchange ex, byte[] data, String path) throws IOException {
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg"
                : path.endsWith(".amr") ? "audio/amr" : "audio/wav";
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(range));
        if (m.matches() && Integer.parseInt(m.group(1)) < data.length) {
            int from = Integer.parseInt(m.group(1)), to = m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(ex, 206, type, Arrays.copyOfRange(data, from, to + 1));
        } else send(ex, 200, type, data);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", "" + body.length);
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            OutputStream o = ex.getResponseBody();
            o.write(body);
            o.close();
        }
    }

    /** Half a second of a 440 Hz tone, 8 kHz 16-bit mono PCM WAV: served for every audio and video path. */
    static byte[] wav() {
        int n = 4000;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (3000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return b.array();
    }

    /** A 64x64 PNG of one colour picked from the path. */
    static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int c = 0x20C993 ^ (path.hashCode() & 0x3F3F3F);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, c);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }
}
