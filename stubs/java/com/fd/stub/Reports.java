/*
 * Part of the stand-in operator server (see OperatorServer): the draw results (op result), the 4D and HH reports
 * (ops report and hhreport) and the HH question and answer (op hhqna). The stand-in draws its own results: each
 * date's numbers come from a random generator seeded by the date, so the same date always gives the same numbers.
 * The reports are computed from the account's stored tickets and those results.
 */
package com.fd.stub;

import com.fd.stub.OperatorServer.Account;
import com.fd.stub.OperatorServer.Ticket;

import static com.fd.stub.OperatorServer.money;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

public class Reports {
    static final String[] PRIZES = {"1st", "2nd", "3rd", "Special", "Consolation"};
    /** Win per unit bet, by bet letter, for the 1st, 2nd, 3rd, special and consolation prizes. 3D and 2D bets
     * (D, E, F, I) win on the last digits of a prize. */
    static final Map<Character, double[]> PAYS = Map.of('B', new double[]{2500, 1000, 500, 180, 60},
            'S', new double[]{3500, 2000, 1000, 0, 0}, 'A', new double[]{6000, 0, 0, 0, 0},
            'E', new double[]{660, 0, 0, 0, 0}, 'D', new double[]{250, 210, 150, 0, 0},
            'I', new double[]{60, 0, 0, 0, 0}, 'F', new double[]{20, 20, 20, 0, 0});
    /** What each HH number stands for. */
    static final String[] WORDS = {"Sun", "Moon", "Star", "Tree", "River", "Hill", "Stone", "Cloud", "Rain", "Wind",
            "Fire", "Lake", "Bird", "Fish", "Horse", "Tiger", "Dragon", "Snake", "Rabbit", "Goat", "Monkey", "Rooster",
            "Dog", "Pig", "Ox", "Rat", "Lotus", "Bamboo", "Pine", "Plum", "Pearl", "Jade", "Gold", "Silver", "Bell",
            "Lamp"};
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    static void register(OperatorServer server) {
        server.register("result", (req, acc) -> result(req));
        server.register("report", (req, acc) -> report(server, acc, req, false));
        server.register("hhreport", (req, acc) -> report(server, acc, req, true));
        server.register("hhqna", (req, acc) -> qna(req));
    }

    /** The 23 numbers of a company's draw on a date: 1st, 2nd, 3rd, then 10 special and 10 consolation. */
    public static List<String> draw(String date, String company) {
        Random random = new Random(Long.parseLong(date) * 10 + company.charAt(0));
        Set<String> numbers = new LinkedHashSet<>();
        while (numbers.size() < 23) {
            numbers.add(String.format("%04d", random.nextInt(10000)));
        }
        return new ArrayList<>(numbers);
    }

    /** The HH number that a centre's game draws on a date. */
    public static int hhDraw(String date, String centre, String seq) {
        int max = Integer.parseInt(HHDraw.centre(centre)[2]);
        return new Random(Long.parseLong(date) * 100 + Integer.parseInt(centre) * 10 + Integer.parseInt(seq)).nextInt(max) + 1;
    }

    /** Draw days that have results: the next draw and those of the two weeks before it, newest first. */
    static List<String> resultDates() {
        LocalDate next = LocalDate.parse(OperatorServer.drawDates().get(0), OperatorServer.YMD);
        List<String> dates = new ArrayList<>();
        for (LocalDate d = next; d.isAfter(next.minusDays(14)); d = d.minusDays(1)) {
            if (List.of(OperatorServer.DRAW_DAYS).contains(d.getDayOfWeek())) {
                dates.add(d.format(OperatorServer.YMD));
            }
        }
        return dates;
    }

    static String shown(String date) {
        return LocalDate.parse(date, OperatorServer.YMD).format(SHOWN);
    }

    /** result answers split every line at each "=", so no value may hold one and rexp is never empty. */
    static String result(Map<String, String> req) {
        if ("H".equals(req.get("rlist"))) {
            return "rid=0\nrexp=OK\nvalid_date=" + String.join("\t", resultDates()) + "\n";
        }
        String date = req.getOrDefault("rstart", "");
        if (!resultDates().contains(date)) {
            return "rid=9\nrexp=No result for " + date + "\n";
        }
        StringBuilder sb = new StringBuilder("rid=0\nrexp=OK\n");
        int n = 0;
        for (String[] c : OperatorServer.COMPANIES) {
            if (req.getOrDefault("comp", "").contains(c[0])) {
                List<String> drawn = draw(date, c[0]);
                sb.append('r').append(++n).append('=').append(c[0]).append(' ').append(c[1]).append(' ').append(shown(date));
                for (int i = 0; i < 3; i++) {
                    sb.append("\\n").append(PRIZES[i]).append(' ').append(drawn.get(i));
                }
                sb.append("\\n").append(PRIZES[3]).append("\\n").append(String.join(" ", drawn.subList(3, 8)))
                        .append("\\n").append(String.join(" ", drawn.subList(8, 13)))
                        .append("\\n").append(PRIZES[4]).append("\\n").append(String.join(" ", drawn.subList(13, 18)))
                        .append("\\n").append(String.join(" ", drawn.subList(18, 23))).append('\n');
            }
        }
        return n == 0 ? "rid=9\nrexp=No company chosen\n" : sb.toString();
    }

    /** The account's live tickets of one family. */
    static List<Ticket> tickets(OperatorServer server, Account acc, boolean hh) {
        List<Ticket> found = new ArrayList<>();
        for (Ticket t : server.tickets) {
            if (t.account == acc && t.hh == hh && !t.cancelled) {
                found.add(t);
            }
        }
        return found;
    }

    static String report(OperatorServer server, Account acc, Map<String, String> req, boolean hh) {
        List<Ticket> tickets = tickets(server, acc, hh);
        Set<String> dates = new TreeSet<>();
        for (Ticket t : tickets) {
            dates.addAll(t.dates);
        }
        if ("I".equals(req.get("rlist"))) {
            return "rid=0\nrexp=\neod_list=" + String.join("\t", dates) + "\nruser_list=1," + acc.uid + "\n";
        }
        String name = req.getOrDefault("rname", "");
        StringBuilder rpt = new StringBuilder();
        if (name.equals("tkt")) {
            for (String date : dates) {
                List<Ticket> on = on(tickets, date);
                rpt.append(shown(date)).append(": ").append(on.size()).append(" tickets ").append(money(sales(on))).append("\\n");
            }
            return "rid=0\nrexp=\nrpt=" + rpt + "Total: " + tickets.size() + " tickets "
                    + money(tickets.stream().mapToDouble(t -> t.amount).sum()) + "\n";
        }
        String user = req.getOrDefault("ruser", "");
        if (!user.isEmpty() && !user.equals(acc.uid)) {
            return "rid=9\nrexp=No user " + user + "\n";
        }
        double totalSales = 0, totalWin = 0;
        for (String date : req.getOrDefault("rdate", "").split(",")) {
            if (!dates.contains(date)) {
                return "rid=9\nrexp=No ticket for " + date + "\n";
            }
            List<Ticket> on = on(tickets, date);
            List<String> detail = new ArrayList<>();
            double sales = sales(on), win = 0;
            rpt.append(shown(date)).append("\\n");
            for (Ticket t : on) {
                List<String> lines = new ArrayList<>();
                double w = hh ? hhWin(t, date, lines) : win(t, date, lines);
                win += w;
                detail.addAll(lines);
                if (name.equals("wins1")) {
                    rpt.append('#').append(t.id).append(" sales ").append(money(t.amount / t.dates.size()))
                            .append(" win ").append(money(w)).append("\\n");
                }
            }
            totalSales += sales;
            totalWin += win;
            switch (name) {
                case "wins":
                    rpt.append("Tickets ").append(on.size()).append("\\nSales ").append(money(sales)).append("\\nWin ")
                            .append(money(win)).append("\\n");
                    break;
                case "win":
                    rpt.append(detail.isEmpty() ? "No win" : String.join("\\n", detail)).append("\\n");
                    break;
                case "sum":
                    rpt.append("Sales ").append(money(sales)).append("\\nWin ").append(money(win))
                            .append("\\nPay upline ").append(money(sales - win)).append("\\n");
                    break;
                case "dln":
                    rpt.append(acc.uid).append(" sales ").append(money(sales)).append(" win ").append(money(win))
                            .append(" nett ").append(money(sales - win)).append("\\n");
                    break;
                case "wins1":
                    break;
                default:
                    return "rid=9\nrexp=No report " + name + "\n";
            }
        }
        return "rid=0\nrexp=\nrpt=" + rpt + "Total sales " + money(totalSales) + " win " + money(totalWin) + "\n";
    }

    static List<Ticket> on(List<Ticket> tickets, String date) {
        List<Ticket> on = new ArrayList<>();
        for (Ticket t : tickets) {
            if (t.dates.contains(date)) {
                on.add(t);
            }
        }
        return on;
    }

    /** The part of the tickets' amounts that is bet on one of their dates (the tickets of that date). */
    static double sales(List<Ticket> tickets) {
        return tickets.stream().mapToDouble(t -> t.amount / t.dates.size()).sum();
    }

    /** The win of a 4D ticket on a date, read from its ticket text; adds a line per winning bet to detail. */
    static double win(Ticket t, String date, List<String> detail) {
        double total = 0;
        String companies = "";
        boolean superMode = false;
        for (String line : t.text.split("\\\\n")) {
            String[] parts = line.split(" ");
            if (line.startsWith("#")) {
                companies = line.substring(1).split("\\*")[0];
                superMode = line.endsWith("*1");
                continue;
            }
            if (superMode || parts.length < 2 || !parts[0].matches("[*\\d]+")) {
                continue;
            }
            for (char c : companies.toCharArray()) {
                List<String> drawn = draw(date, String.valueOf(c));
                for (Map.Entry<String, Double> number : covered(parts[0]).entrySet()) {
                    for (int i = 1; i < parts.length; i++) {
                        double[] pays = PAYS.get(parts[i].charAt(0));
                        double amount;
                        try {
                            amount = Double.parseDouble(parts[i].substring(1)) * number.getValue();
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        for (int p = 0; pays != null && p < drawn.size(); p++) {
                            int prize = Math.min(p, 3) + (p >= 13 ? 1 : 0);
                            if (pays[prize] > 0 && drawn.get(p).endsWith(number.getKey())) {
                                total += pays[prize] * amount;
                                detail.add("#" + t.id + " " + c + " " + number.getKey() + " " + parts[i] + " "
                                        + PRIZES[prize] + " " + money(pays[prize] * amount));
                            }
                        }
                    }
                }
            }
        }
        return total;
    }

    /** The numbers that a bet form stands for, each with its share of the amount: plain, box *n, i-box **n and
     * reverse *n*. Other forms win nothing here. */
    static Map<String, Double> covered(String form) {
        Map<String, Double> numbers = new LinkedHashMap<>();
        String digits = form.replace("*", "");
        if (form.equals(digits)) {
            numbers.put(digits, 1.0);
        } else if (form.equals("*" + digits + "*")) {
            numbers.put(digits, 1.0);
            numbers.put(new StringBuilder(digits).reverse().toString(), 1.0);
        } else if (form.equals("*" + digits) || form.equals("**" + digits)) {
            Set<String> all = new LinkedHashSet<>();
            Tickets.permute("", digits, all);
            for (String n : all) {
                numbers.put(n, form.startsWith("**") ? 1.0 / all.size() : 1.0);
            }
        }
        return numbers;
    }

    /** The win of an HH ticket on a date, from its bet text (centre, then #games and number#amount lines); only
     * one-number games win here. */
    static double hhWin(Ticket t, String date, List<String> detail) {
        String[] lines = t.source.split("\n");
        String[] centre = HHDraw.centre(lines[0].trim());
        double total = 0;
        String games = "";
        for (String line : lines) {
            String[] parts = line.trim().split("#");
            if (centre == null || parts.length != 2) {
                continue;
            }
            if (parts[0].isEmpty()) {
                games = parts[1].contains("*") ? "" : parts[1];
                continue;
            }
            for (char seq : games.toCharArray()) {
                for (String[] g : HHDraw.GAMES) {
                    if (g[0].equals(centre[0]) && g[1].equals(String.valueOf(seq)) && parts[0].matches("\\d+")
                            && Integer.parseInt(parts[0]) == hhDraw(date, centre[0], g[1])) {
                        double win = Double.parseDouble(parts[1].replace('*', '.')) * Double.parseDouble(g[3]);
                        total += win;
                        detail.add("#" + t.id + " " + centre[1] + "#" + seq + " " + parts[0] + " " + money(win));
                    }
                }
            }
        }
        return total;
    }

    /** A typed date: yyyyMMdd or ddMMyyyy, with or without separators; null if it is neither. */
    static LocalDate typed(String text) {
        String digits = text.replaceAll("\\D", "");
        for (String pattern : new String[]{"yyyyMMdd", "ddMMyyyy"}) {
            try {
                return LocalDate.parse(digits, DateTimeFormatter.ofPattern(pattern));
            } catch (RuntimeException e) {
                // try the next order
            }
        }
        return null;
    }

    /** A game's answer, or "-" while it is not drawn yet. */
    static String answer(LocalDate date, String[] game) {
        if (LocalDateTime.of(date, LocalTime.parse(game[2])).isAfter(LocalDateTime.now())) {
            return "-";
        }
        return String.format("%02d", hhDraw(date.format(OperatorServer.YMD), game[0], game[1]));
    }

    static int opposite(int n, int max) {
        return (n - 1 + max / 2) % max + 1;
    }

    /** hhqna answers split every line at each "=", so rpt holds none and rexp is never empty. */
    static String qna(Map<String, String> req) {
        LocalDate date = typed(req.getOrDefault("ddate", ""));
        String[] centre = HHDraw.centre(req.getOrDefault("ctrid", ""));
        if (date == null) {
            return "rid=9\nrexp=Invalid date " + req.get("ddate") + "\n";
        }
        if (centre == null) {
            return "rid=9\nrexp=No centre " + req.get("ctrid") + "\n";
        }
        int max = Integer.parseInt(centre[2]);
        String type = req.getOrDefault("qtype", "");
        StringBuilder rpt = new StringBuilder();
        switch (type) {
            case "Q":
            case "A":
                rpt.append(type.equals("Q") ? "Questions " : "Answers ").append(date.format(SHOWN)).append(' ').append(centre[1]);
                for (String[] g : HHDraw.GAMES) {
                    if (g[0].equals(centre[0])) {
                        int n = hhDraw(date.format(OperatorServer.YMD), g[0], g[1]);
                        rpt.append('#').append(type.equals("Q") ? "Game " + g[1] + " " + g[2] + "\\nOpposite of "
                                + WORDS[opposite(n, max) - 1] : g[1] + " " + g[2] + " " + answer(date, g));
                    }
                }
                break;
            case "D":
                rpt.append("Definitions ").append(centre[1]);
                for (int n = 1; n <= max; n++) {
                    rpt.append(String.format("\\n%02d %s (%02d)", n, WORDS[n - 1], opposite(n, max)));
                }
                break;
            case "B":
                rpt.append("30 days to ").append(date.format(SHOWN)).append(' ').append(centre[1]);
                for (LocalDate d = date; d.isAfter(date.minusDays(30)); d = d.minusDays(1)) {
                    List<String> answers = new ArrayList<>();
                    for (String[] g : HHDraw.GAMES) {
                        if (g[0].equals(centre[0])) {
                            answers.add(answer(d, g));
                        }
                    }
                    rpt.append("\\n").append(d.format(DateTimeFormatter.ofPattern("dd/MM"))).append('|').append(String.join(" ", answers));
                }
                break;
            default:
                return "rid=9\nrexp=No question type " + type + "\n";
        }
        return "rid=0\nrexp=OK\nrpt=" + rpt + "\n";
    }
}
