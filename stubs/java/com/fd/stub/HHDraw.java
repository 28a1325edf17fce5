/*
 * Part of the stand-in operator server (see OperatorServer): op hhdraw, the Hua Hui centres and their games, which
 * the HH draw days, HH question-and-answer and HH bet screens read (protocol.md §4).
 */
package com.fd.stub;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

class HHDraw {
    /** Centres: code, name, highest number. */
    static final String[][] CENTRES = {{"1", "KL", "36"}, {"2", "PG", "36"}};
    /** Games: centre code, game seq, closing time, payout, prize. */
    static final String[][] GAMES = {{"1", "1", "13:00", "30", "1000"}, {"1", "2", "19:00", "30", "1000"},
            {"2", "1", "19:30", "30", "1000"}};

    static void register(OperatorServer server) {
        server.register("hhdraw", (req, acc) -> {
            StringBuilder sb = new StringBuilder("rid=0\nrexp=\n");
            sb.append("ctr_code1=").append(column(CENTRES, 0)).append("\nctr_code2=").append(column(CENTRES, 1))
                    .append("\nctr_max=").append(column(CENTRES, 2)).append('\n');
            List<String> names = new ArrayList<>();
            List<String> open = new ArrayList<>();
            for (String[] g : GAMES) {
                names.add(centre(g[0])[1]);
                if (LocalTime.now().isBefore(LocalTime.parse(g[2]))) {
                    open.add(g[0] + "-" + g[1]);
                }
            }
            sb.append("draw_code1=").append(column(GAMES, 0)).append("\ndraw_code2=").append(column(GAMES, 1))
                    .append("\ndraw_code3=").append(String.join("\t", names)).append("\ndraw_code5=")
                    .append(column(GAMES, 2)).append("\ndraw_code6=").append(column(GAMES, 3))
                    .append("\ndraw_code7=").append(column(GAMES, 4)).append("\ndraw_list=")
                    .append(String.join("\t", open)).append('\n');
            return sb.toString();
        });
    }

    /** The centre with this code, or null. */
    static String[] centre(String code) {
        for (String[] c : CENTRES) {
            if (c[0].equals(code)) {
                return c;
            }
        }
        return null;
    }

    static String column(String[][] rows, int i) {
        List<String> values = new ArrayList<>();
        for (String[] r : rows) {
            values.add(r[i]);
        }
        return String.join("\t", values);
    }
}
