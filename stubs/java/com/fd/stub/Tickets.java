/*
 * Part of the stand-in operator server (see OperatorServer): the 4D-family ticket ops buy, rebuy, buysrc, void and
 * bhistv3. It reads the bet text that the app sends, keeps each ticket with an id and a page number, charges the
 * account and answers with ticket text computed from the bet.
 */
package com.fd.stub;

import com.fd.stub.OperatorServer.Account;
import com.fd.stub.OperatorServer.Ticket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Tickets {
    /** Amount-slot letters of a 4-digit bet line, per syntax (from the app's own slot maps). */
    private static final Map<String, String> SLOTS = Map.of("d", "BSADEJKLMNIF", "c", "BSAEDJKLMNFI",
            "p", "BSEDAJKLMNFI", "k", "BSDEAJKLMNIF");

    static void register(OperatorServer server) {
        server.register("buy", (req, acc) -> buy(server, acc, req.getOrDefault("npaq", "")));
        server.register("rebuy", (req, acc) -> {
            Ticket old = find(server, acc, req.get("tktid"), false);
            if (old == null) {
                return "rid=9\nrexp=Ticket not found\n";
            }
            String answer = buy(server, acc, "@betmode=" + old.betmode + "\n@syntax=" + acc.settings.get("syntax") + "\n" + old.source);
            return server.rebuyWithoutTicket && answer.startsWith("rid=0") ? "rid=20\nrexp=\n" : answer;
        });
        server.register("buysrc", (req, acc) -> source(server, acc, req.get("tktid"), false));
        server.register("void", (req, acc) -> cancel(server, acc, req, false));
        server.register("bhistv3", (req, acc) -> history(server, acc, req, false));
    }

    /** Splits an npaq request into its @ header values (returned) and its non-empty bet lines, trimmed (added to body). */
    static Map<String, String> header(String npaq, List<String> body) {
        Map<String, String> head = new LinkedHashMap<>();
        for (String line : npaq.split("\n", -1)) {
            if (line.startsWith("@") && body.isEmpty()) {
                String[] kv = line.substring(1).split("=", 2);
                head.put(kv[0], kv.length > 1 ? kv[1] : "");
            } else if (!line.trim().isEmpty()) {
                body.add(line.trim());
            }
        }
        return head;
    }

    /** The draw dates that a ticket's first line names: D, Dn, or day keys dd#dd. Null when one is unknown. */
    static List<String> dates(String line) {
        List<String> coming = OperatorServer.drawDates();
        List<String> dates = new ArrayList<>();
        if (line.matches("D\\d*")) {
            int n = line.length() == 1 ? 1 : Integer.parseInt(line.substring(1));
            return n >= 1 && n <= coming.size() ? new ArrayList<>(coming.subList(0, n)) : null;
        }
        for (String day : line.split("#")) {
            String date = coming.stream().filter(d -> d.substring(6, 8).equals(day)).findFirst().orElse(null);
            if (date == null) {
                return null;
            }
            dates.add(date);
        }
        return dates;
    }

    /** How many numbers a 4D-family number form stands for. */
    static int combinations(String number) {
        String digits = number.replace("*", "");
        if (number.startsWith("**")) {
            return 1;
        }
        if (number.startsWith("*") && number.endsWith("*") && number.length() > 2) {
            return 2;
        }
        int star = number.indexOf('*');
        if (star > 0 && star < number.length() - 1) {
            String lo = number.substring(0, star);
            String hi = number.substring(star + 1);
            if (lo.length() == hi.length() && lo.length() >= 3) {
                return Math.abs(Integer.parseInt(hi) - Integer.parseInt(lo)) + 1;
            }
            return permutations(lo.length() > hi.length() ? lo : hi);
        }
        return number.startsWith("*") ? permutations(digits) : 1;
    }

    static int permutations(String digits) {
        Set<String> all = new LinkedHashSet<>();
        permute("", digits, all);
        return all.size();
    }

    static void permute(String done, String rest, Set<String> all) {
        if (rest.isEmpty()) {
            all.add(done);
        }
        for (int i = 0; i < rest.length(); i++) {
            permute(done + rest.charAt(i), rest.substring(0, i) + rest.substring(i + 1), all);
        }
    }

    static String buy(OperatorServer server, Account acc, String npaq) {
        List<String> lines = new ArrayList<>();
        Map<String, String> head = header(npaq, lines);
        String betmode = head.getOrDefault("betmode", "0");
        String slots = SLOTS.getOrDefault(head.getOrDefault("syntax", "d"), SLOTS.get("d"));
        if (lines.size() < 3) {
            return "rid=9\nrexp=No bet in this ticket\n";
        }
        List<String> dates = dates(lines.get(0));
        if (dates == null) {
            return "rid=9\nrexp=Invalid draw date " + lines.get(0) + "\n";
        }
        String phone = lines.get(lines.size() - 1).contains("#") ? "" : lines.remove(lines.size() - 1);
        StringBuilder text = new StringBuilder();
        String companies = "";
        String mode = betmode;
        double total = 0;
        for (String line : lines.subList(1, lines.size())) {
            if (line.startsWith("#")) {
                String[] parts = line.substring(1).split("\\*", 2);
                companies = parts[0];
                mode = parts.length > 1 ? parts[1] : betmode;
                for (char c : companies.toCharArray()) {
                    if (!OperatorServer.column(0).contains(String.valueOf(c)) || c == '\t') {
                        return "rid=9\nrexp=Invalid company " + c + "\n";
                    }
                }
                text.append("\\n").append(line);
                continue;
            }
            if (companies.isEmpty()) {
                return "rid=9\nrexp=No company before " + line + "\n";
            }
            String[] parts = line.split("#", -1);
            String number = parts[0];
            int size = number.replace("*", "").length();
            if (number.contains("*") && combinations(number) > 1 && size >= 6 && !number.startsWith("*")) {
                size /= 2;
            }
            if (mode.equals("5") && size != 5 || mode.equals("6") && size != 6 || mode.equals("1") && size != 4
                    || mode.equals("0") && (size < 2 || size > 4)) {
                return "rid=9\nrexp=Invalid number " + number + "\n";
            }
            int offset = size == 4 ? 0 : size == 3 ? ("dc".contains(head.getOrDefault("syntax", "d")) ? 3 : 2) : 10;
            StringBuilder bet = new StringBuilder(number);
            double sum = 0;
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].isEmpty()) {
                    continue;
                }
                double amount;
                try {
                    amount = Double.parseDouble(parts[i].replace('*', '.'));
                } catch (NumberFormatException e) {
                    return "rid=9\nrexp=Invalid amount " + parts[i] + "\n";
                }
                String letter = mode.equals("5") ? "G" : mode.equals("6") ? "H"
                        : mode.equals("1") ? "S" + i : i - 1 + offset < slots.length() ? String.valueOf(slots.charAt(i - 1 + offset)) : "?";
                bet.append(' ').append(letter).append(trim(amount));
                sum += amount;
            }
            total += sum * combinations(number);
            text.append("\\n").append(bet);
        }
        total *= companies.length() * dates.size();
        if (total <= 0) {
            return "rid=9\nrexp=No bet in this ticket\n";
        }
        if (total > acc.balance) {
            return "rid=6\nrexp=Not enough credit: balance " + OperatorServer.money(acc.balance) + "\n";
        }
        acc.balance -= total;
        Ticket t = new Ticket();
        t.id = String.valueOf(1001 + server.tickets.size());
        t.page = ++acc.pages;
        t.account = acc;
        t.betmode = betmode;
        t.source = String.join("\n", lines) + (phone.isEmpty() ? "" : "\n" + phone);
        t.dates = dates;
        t.amount = total;
        t.text = ticketText(t, text.toString(), phone);
        server.tickets.add(t);
        return answer(t, head.getOrDefault("txid", ""));
    }

    /** The ticket text that buy answers and history lists: id, D: dates, the bet lines, phone and total. */
    static String ticketText(Ticket t, String bets, String phone) {
        List<String> shown = new ArrayList<>();
        for (String d : t.dates) {
            shown.add(d.substring(6, 8) + "/" + d.substring(4, 6));
        }
        return "ID " + t.id + " P" + t.page + "\\nD:" + String.join(",", shown) + bets
                + (phone.isEmpty() ? "" : "\\nC:" + phone) + "\\nTotal " + OperatorServer.money(t.amount);
    }

    static String answer(Ticket t, String txid) {
        return "rid=0\nrexp=\ntktid=" + t.id + "\npagenum=" + t.page + "\ntktdate=" + t.dates.get(0) + "\ntxid=" + txid
                + "\nchecksum=" + Integer.toHexString(t.text.hashCode()).toUpperCase() + "\ntktamt="
                + OperatorServer.money(t.amount) + "\ntkttext=" + t.text + "\n";
    }

    static String trim(double amount) {
        return amount == Math.floor(amount) ? String.valueOf((long) amount) : String.valueOf(amount);
    }

    static Ticket find(OperatorServer server, Account acc, String id, boolean hh) {
        for (Ticket t : server.tickets) {
            if (t.account == acc && t.hh == hh && t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    /**
     * buysrc: the ticket's bet text, stored with * as . and # as +, and its version and betmode. Every line ends with
     * a line break: the bet screens put the cursor at (characters + lines) of the copy, its end only then.
     */
    static String source(OperatorServer server, Account acc, String id, boolean hh) {
        Ticket t = find(server, acc, id, hh);
        if (t == null) {
            return "rid=5\nrexp=\n";
        }
        String src = (t.source + "\n").replace('*', '.').replace('#', '+').replace("\n", "\\n");
        return "rid=0\nrexp=\nsrc=" + t.id + "\t" + (hh ? "4\t" : "3\t" + t.betmode + "\t") + src + "\n";
    }

    /** The account's tickets that a void or history request names: by ticket id (T) or by page or page range. */
    static List<Ticket> named(OperatorServer server, Account acc, String rtype, String start, boolean hh) {
        List<Ticket> found = new ArrayList<>();
        String[] range = start == null ? new String[0] : start.split("#");
        for (Ticket t : server.tickets) {
            if (t.account != acc || t.hh != hh) {
                continue;
            }
            if ("T".equals(rtype)) {
                if (t.id.equals(start)) {
                    found.add(t);
                }
            } else {
                try {
                    int lo = Integer.parseInt(range[0].trim());
                    int hi = range.length > 1 ? Integer.parseInt(range[1].trim()) : lo;
                    if (t.page >= lo && t.page <= hi) {
                        found.add(t);
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    return found;
                }
            }
        }
        return found;
    }

    static String cancel(OperatorServer server, Account acc, Map<String, String> req, boolean hh) {
        StringBuilder sb = new StringBuilder();
        int seq = 0;
        for (Ticket t : named(server, acc, req.get("rtype"), req.get("rstart"), hh)) {
            if (t.cancelled) {
                continue;
            }
            t.cancelled = true;
            t.text += "\\nCANCEL";
            if (hh) {
                acc.hhBalance += t.amount;
            } else {
                acc.balance += t.amount;
            }
            seq++;
            sb.append(String.format("v%d=%02d\t%s\t%s\n", seq, seq, t.id, OperatorServer.money(t.amount)));
        }
        return seq == 0 ? "rid=5\nrexp=No ticket to cancel\n" : "rid=0\nrexp=\n" + sb;
    }

    /** Whether a draw date yyyyMMdd is the one that a user typed, in any of the usual orders. */
    static boolean sameDate(String date, String typed) {
        String digits = typed.replaceAll("\\D", "");
        String dd = date.substring(6, 8), mm = date.substring(4, 6), yyyy = date.substring(0, 4);
        return !digits.isEmpty() && (digits.equals(date) || digits.equals(dd + mm + yyyy) || digits.equals(dd + mm)
                || digits.equals(mm + dd) || digits.equals(dd));
    }

    static String history(OperatorServer server, Account acc, Map<String, String> req, boolean hh) {
        StringBuilder sb = new StringBuilder();
        int seq = 0;
        for (Ticket t : named(server, acc, "P", req.get("pagenum"), hh)) {
            if (t.dates.stream().anyMatch(d -> sameDate(d, req.getOrDefault("ddate", "")))) {
                sb.append("t").append(++seq).append('=').append(t.id).append('\t').append(t.text).append('\n');
            }
        }
        return seq == 0 ? "rid=5\nrexp=No record for " + req.get("ddate") + " page " + req.get("pagenum") + "\n"
                : "rid=0\nrexp=\n" + sb;
    }
}
