/*
 * Stand-in for the betting operator's server, which can't be had here. It is not the operator's code: it is
 * written from what the app sends and parses (see ../shared/protocol.md). A plain HTTP server on loopback:
 * /fd/ask.php answers the server lookup in JSON, /api/npaq.php answers the key=value ops. It keeps accounts and
 * tickets in memory and computes each answer from the request and from what earlier requests stored.
 */
package com.fd.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class OperatorServer {
    /** The address that R.array.dns_ask names. */
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8765;
    /** The server code that the app asks for by default (R.string.default_server). */
    public static final String SERVER_CODE = "FD";
    public static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** Companies: one-character bet code, one-character abbreviation, closing time. */
    public static final String[][] COMPANIES = {{"1", "M", "1900"}, {"2", "P", "1900"}, {"3", "T", "1930"}};
    /** Weekdays that have a draw. */
    public static final DayOfWeek[] DRAW_DAYS = {DayOfWeek.WEDNESDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY};

    private static OperatorServer running;

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<Ticket> tickets = new ArrayList<>();
    /** Version of the app that ask.php offers; "0" offers none. */
    public String apkVersion = "0";
    /** HTTP status of every answer; a test sets e.g. 500, which the app's HTTP reports as "ERROR". */
    public int status = 200;
    /** Whether no draw is coming (op draw then lists no dates); false unless a test sets it. */
    public boolean noDraws;
    /** Whether rebuy, having bought, answers rid 20 (bet accepted, no ticket returned) without the ticket lines. */
    public boolean rebuyWithoutTicket;
    private final Map<String, BiFunction<Map<String, String>, Account, String>> ops = new LinkedHashMap<>();
    private HttpServer http;

    public static class Account {
        public final String uid;
        public String pwd;
        public double balance;
        public double hhBalance;
        public int pages;
        public final Map<String, String> settings = new LinkedHashMap<>();

        Account(String uid, String pwd, double balance, double hhBalance) {
            this.uid = uid;
            this.pwd = pwd;
            this.balance = balance;
            this.hhBalance = hhBalance;
        }
    }

    /** A bought ticket, 4D family or HH. */
    public static class Ticket {
        public String id;
        public int page;
        public Account account;
        public boolean hh;
        public String betmode;
        /** The bet text as it was sent, without its @ header lines. */
        public String source;
        /** Draw dates, yyyyMMdd. */
        public List<String> dates = new ArrayList<>();
        public String text;
        public double amount;
        public boolean cancelled;
    }

    /** Starts the server once for this JVM, with fresh accounts and tickets, and returns it. */
    public static synchronized OperatorServer start() throws IOException {
        if (running == null) {
            running = new OperatorServer();
            running.http = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
            running.http.createContext("/", running::handle);
            running.http.start();
        }
        running.reset();
        return running;
    }

    /** Forgets every ticket and sets the one account back to its first state. */
    public synchronized void reset() {
        accounts.clear();
        tickets.clear();
        apkVersion = "0";
        status = 200;
        noDraws = false;
        rebuyWithoutTicket = false;
        Account a = new Account("AGENT1", "1234", 5000, 2000);
        String[][] settings = {{"svr_id", "SV1"}, {"role", "agent"}, {"allowB", "y"}, {"allowS", "y"},
                {"allowA", "y"}, {"allowX", "y"}, {"allow3D", "y"}, {"allowDec", "2"}, {"allowSuper", "y"},
                {"allow2D", "y"}, {"allow5D", "y"}, {"allow6D", "y"}, {"allowHH", "y"}, {"smsSender", "m"},
                {"maxItems", "100"}, {"maxBet", "10000"}, {"syntax", "d"}, {"commRate", "1"}, {"pusing3D", "4"},
                {"voidTkt", "y"}, {"havePR", "y"}, {"announce", "Welcome"}};
        for (String[] s : settings) {
            a.settings.put(s[0], s[1]);
        }
        accounts.put(a.uid, a);
    }

    private OperatorServer() {
        ops.put("draw", (req, acc) -> draw());
        ops.put("codemap", (req, acc) -> codemap());
        ops.put("accenq", (req, acc) -> "rid=0\nrexp=\nbal_cur1=MYR\nbal_amt1=" + money(acc.balance)
                + "\nhhbal_cur1=MYR\nhhbal_amt1=" + money(acc.hhBalance) + "\n");
        ops.put("chgpwd", this::changePassword);
        Tickets.register(this);
        Reports.register(this);
        HHDraw.register(this);
        HH.register(this);
    }

    /** Makes op answer the requests that carry it, for a logged-in account. */
    public void register(String op, BiFunction<Map<String, String>, Account, String> answer) {
        ops.put(op, answer);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> req = form(exchange.getRequestBody());
        String body;
        if (exchange.getRequestURI().getPath().endsWith("/fd/ask.php")) {
            body = ask(req.getOrDefault("server", ""));
        } else {
            String op = req.getOrDefault("op", "");
            Account acc = accounts.get(req.getOrDefault("uid", "").toUpperCase());
            if (op.equals("login")) {
                body = login(req, acc);
            } else if (acc == null || !acc.pwd.equals(req.get("pwd"))) {
                body = "rid=3\nrexp=Invalid user ID or password\n";
            } else if (!ops.containsKey(op)) {
                body = "rid=9\nrexp=Unknown request " + op + "\n";
            } else {
                body = ops.get(op).apply(req, acc);
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : buf.toString(StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private String ask(String server) {
        if (!server.equals(SERVER_CODE)) {
            return "{\"code\":0,\"message\":\"Unknown server " + server + "\"}";
        }
        return "{\"code\":1,\"message\":\"OK\",\"content\":{\"apk\":\"" + apkVersion + "\",\"dns\":[\""
                + HOST + ":" + PORT + "\"]}}";
    }

    private String login(Map<String, String> req, Account acc) {
        if (acc == null || !acc.pwd.equals(req.get("pwd"))) {
            return "rid=1\nrexp=Invalid user ID or password\n";
        }
        StringBuilder sb = new StringBuilder("rid=0\nrexp=OK\n");
        acc.settings.forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
        sb.append("systime=").append(java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')).append('\n');
        return sb.toString();
    }

    private String changePassword(Map<String, String> req, Account acc) {
        String pwd = req.getOrDefault("newpwd", "");
        if (pwd.length() < 4) {
            return "rid=9\nrexp=Password too short\n";
        }
        acc.pwd = pwd;
        return "rid=0\nrexp=OK\n";
    }

    /** The coming draw dates, from today, yyyyMMdd. */
    public static List<String> drawDates() {
        List<String> dates = new ArrayList<>();
        for (LocalDate d = LocalDate.now(); dates.size() < 3; d = d.plusDays(1)) {
            if (List.of(DRAW_DAYS).contains(d.getDayOfWeek())) {
                dates.add(d.format(YMD));
            }
        }
        return dates;
    }

    private String draw() {
        List<String> dates = noDraws ? List.of() : drawDates();
        List<String> shown = new ArrayList<>();
        List<String> open = new ArrayList<>();
        for (String d : dates) {
            shown.add(d.substring(6, 8) + "/" + d.substring(4, 6));
            for (String[] c : COMPANIES) {
                open.add(c[1] + d);
            }
        }
        return "rid=0\nrexp=\ndraw_date1=" + String.join("\t", dates) + "\ndraw_date=" + String.join("\t", shown)
                + "\ndraw_code=" + column(0) + "\ndraw_code1=" + column(1) + "\ndraw_code2=" + column(2)
                + "\ndraw_list=" + String.join("\t", open) + "\n";
    }

    private String codemap() {
        return "rid=0\nrexp=\ndraw_code=" + column(0) + "\ndraw_code1=" + column(1) + "\n";
    }

    static String column(int i) {
        List<String> values = new ArrayList<>();
        for (String[] c : COMPANIES) {
            values.add(c[i]);
        }
        return String.join("\t", values);
    }

    public static String money(double amount) {
        return String.format(java.util.Locale.ROOT, "%.2f", amount);
    }
}
