/*
 * Part of the stand-in operator server (see OperatorServer): the Hua Hui ticket ops hhbuy, hhbuysrc, hhvoid and
 * hhbhist. It reads the HH bet text that the app sends against HHDraw's centres and games, keeps each ticket
 * (Ticket.hh) with an id and a page number, charges the account's HH balance and answers with ticket text computed
 * from the bet.
 */
package com.fd.stub;

import com.fd.stub.OperatorServer.Account;
import com.fd.stub.OperatorServer.Ticket;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

class HH {
    static void register(OperatorServer server) {
        server.register("hhbuy", (req, acc) -> buy(server, acc, req.getOrDefault("npaq", "")));
        server.register("hhbuysrc", (req, acc) -> Tickets.source(server, acc, req.get("tktid"), true));
        server.register("hhvoid", (req, acc) -> cancel(server, acc, req));
        server.register("hhbhist", (req, acc) -> Tickets.history(server, acc, req, true));
    }

    static boolean hasGame(String centre, char seq) {
        for (String[] g : HHDraw.GAMES) {
            if (g[0].equals(centre) && g[1].equals(String.valueOf(seq))) {
                return true;
            }
        }
        return false;
    }

    /**
     * hhbuy: line 1 the centre, then game lines (#seqs, or #seqs*2 / #seqs*3) each followed by number lines
     * number#amount, an optional phone last. A line costs amount × seqs (1 for game 2/3) × the numbers it covers.
     */
    static String buy(OperatorServer server, Account acc, String npaq) {
        List<String> lines = new ArrayList<>();
        Map<String, String> head = Tickets.header(npaq, lines);
        if (lines.size() < 3) {
            return "rid=9\nrexp=No bet in this ticket\n";
        }
        String[] centre = HHDraw.centre(lines.get(0));
        if (centre == null) {
            return "rid=9\nrexp=Invalid centre " + lines.get(0) + "\n";
        }
        String phone = lines.get(lines.size() - 1).contains("#") ? "" : lines.remove(lines.size() - 1);
        StringBuilder text = new StringBuilder();
        String seqs = "";
        int game = 0;
        double total = 0;
        for (String line : lines.subList(1, lines.size())) {
            if (line.startsWith("#")) {
                String[] g = line.substring(1).split("\\*", 2);
                seqs = g[0];
                game = g.length > 1 && g[1].matches("[23]") ? Integer.parseInt(g[1]) : g.length > 1 ? -1 : 0;
                if (seqs.isEmpty() || game < 0 || game > 0 && seqs.length() != game
                        || !seqs.chars().allMatch(c -> hasGame(centre[0], (char) c))) {
                    return "rid=9\nrexp=Invalid game " + line + "\n";
                }
                text.append("\\n").append(line).append(' ').append(centre[1]);
                continue;
            }
            String[] parts = line.split("#", -1);
            double amount;
            try {
                amount = Double.parseDouble(parts[1].replace('*', '.'));
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                return "rid=9\nrexp=Invalid amount " + line + "\n";
            }
            List<String> numbers = new ArrayList<>();
            for (String n : parts[0].split("\\*")) {
                if (!n.isEmpty()) {
                    if (!n.matches("\\d{1,2}") || Integer.parseInt(n) < 1 || Integer.parseInt(n) > Integer.parseInt(centre[2])) {
                        return "rid=9\nrexp=Invalid number " + n + "\n";
                    }
                    numbers.add(String.format("%02d", Integer.parseInt(n)));
                }
            }
            int covered = game == 0 ? (numbers.size() == 1 && !parts[0].contains("*") ? 1 : 0)
                    : numbers.size() == game ? (parts[0].startsWith("*") ? orders(numbers) : 1)
                    : numbers.size() == game - 1 && parts[0].contains("**") ? Integer.parseInt(centre[2]) : 0;
            if (seqs.isEmpty() || covered == 0 || parts.length != 2) {
                return "rid=9\nrexp=Invalid number " + line + "\n";
            }
            total += amount * covered * (game == 0 ? seqs.chars().distinct().count() : 1);
            text.append("\\n").append(parts[0]).append(' ').append(OperatorServer.money(amount));
        }
        if (total <= 0) {
            return "rid=9\nrexp=No bet in this ticket\n";
        }
        if (total > acc.hhBalance) {
            return "rid=6\nrexp=Not enough credit: balance " + OperatorServer.money(acc.hhBalance) + "\n";
        }
        acc.hhBalance -= total;
        Ticket t = new Ticket();
        t.id = "H" + (1001 + server.tickets.size());
        t.page = ++acc.pages;
        t.account = acc;
        t.hh = true;
        t.source = String.join("\n", lines) + (phone.isEmpty() ? "" : "\n" + phone);
        t.dates.add(LocalDate.now().format(OperatorServer.YMD));
        t.amount = total;
        t.text = Tickets.ticketText(t, text.toString(), phone);
        server.tickets.add(t);
        return Tickets.answer(t, head.getOrDefault("txid", ""));
    }

    /** The distinct orders of a boxed game 2/3 line's numbers. */
    static int orders(List<String> numbers) {
        int orders = numbers.size() == 2 ? 2 : 6;
        for (String n : new LinkedHashSet<>(numbers)) {
            orders /= Collections.frequency(numbers, n) == 3 ? 6 : Collections.frequency(numbers, n);
        }
        return orders;
    }

    /** hhvoid: as void, but a ticket that can't be cancelled answers e#n=e#n TAB id TAB 0 (protocol §12). */
    static String cancel(OperatorServer server, Account acc, Map<String, String> req) {
        StringBuilder sb = new StringBuilder();
        int seq = 0, done = 0;
        for (Ticket t : Tickets.named(server, acc, req.get("rtype"), req.get("rstart"), true)) {
            seq++;
            if (t.cancelled) {
                sb.append(String.format("e#%d=e#%d\t%s\t0\n", seq, seq, t.id));
                continue;
            }
            t.cancelled = true;
            t.text += "\\nCANCEL";
            acc.hhBalance += t.amount;
            done++;
            sb.append(String.format("v%d=%02d\t%s\t%s\n", seq, seq, t.id, OperatorServer.money(t.amount)));
        }
        return seq == 0 ? "rid=5\nrexp=No ticket to cancel\n"
                : (done == 0 ? "rid=9\nrexp=Ticket already cancelled\n" : "rid=0\nrexp=\n") + sb;
    }
}
