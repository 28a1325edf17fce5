/*
 * Walks the HH question-and-answer screen: the default centre, the empty-date guard, the four
 * question types with the table each one returns, handing the answer table on to print, SMS and
 * chat apps, then a second centre. view() picks a type in its dialog, taps View and waits until
 * the single table shown has the expected title, so each call replaces the previous table.
 * Expected answers come from Reports.hhDraw for the same date, centre and game, so the checks
 * follow the computed draw rather than fixed numbers.
 */
package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fd.stub.OperatorServer;
import com.fd.stub.Reports;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;

public class QuestionAnswerHHTest extends AppTest {
    /** Question, definition, 30 days and answer tables for the typed date and chosen centre (ops hhdraw, hhqna). */
    @Test
    public void buildsEachTableAndHandsItOn() {
        MainActivity main = login();
        openDrawerItem(main, R.string.question_hh);
        TextView centre = main.findViewById(R.id.tie_center);
        // The centre field is filled once the screen has loaded, with the first centre as
        // number=name.
        waitFor(() -> centre.length() > 0);
        assertEquals("1=KL", centre.getText().toString());
        LinearLayout tables = main.findViewById(R.id.ll_question);

        // With the date empty, View sends nothing.
        main.findViewById(R.id.b_view).performClick();
        settle();
        assertEquals(0, tables.getChildCount());

        // The date is sent as yyyyMMdd and typed as dd/MM/yyyy.
        LocalDate day = LocalDate.now().minusDays(1);
        String ymd = day.format(OperatorServer.YMD);
        String typed = Screens.dayMonthYear(ymd);
        // Zero-padded to two digits as the tables show them, so 7 becomes 07.
        String n1 = String.format("%02d", Reports.hhDraw(ymd, "1", "1"));
        String n2 = String.format("%02d", Reports.hhDraw(ymd, "1", "2"));
        type(main, R.id.tie_draw_date, typed);
        String[] titles = {"Questions " + typed + " KL", "Definitions KL", "30 days to " + typed + " KL", "Answers " + typed + " KL"};
        // Dialog positions of the types, in the order of titles: questions 0, definitions 2, 30
        // days 3, answers 1.
        int[] types = {0, 2, 3, 1};
        for (int i = 0; i < types.length; i++) {
            List<String> rows = view(main, types[i], titles[i]);
            if (i == 0) {
                assertEquals(5, rows.size());
                assertEquals("Game 1 13:00", rows.get(1));
                assertTrue(rows.get(2).startsWith("Opposite of "));
            } else if (i == 1) {
                assertEquals(37, rows.size());
                assertEquals("01 Sun  19", rows.get(1));
            } else if (i == 2) {
                // 32 rows are the title, the header and 30 days; the first day is the typed day
                // itself, so it carries the same n1 and n2 as the answers.
                assertEquals(32, rows.size());
                assertEquals("D #1 #2", rows.get(1));
                assertEquals(day.format(DateTimeFormatter.ofPattern("dd/MM")) + " " + n1 + " " + n2, rows.get(2));
            } else {
                // The answer table is the title, a header built from localized labels, and one row
                // per game.
                assertEquals(List.of(titles[3], main.getString(R.string.seq) + " " + main.getString(R.string.time) + " "
                        + main.getString(R.string.answer), "1 13:00 " + n1, "2 19:00 " + n2), rows);
            }
        }
        // The handed-on text is the answer table after a leading newline, with each game written
        // as #seq time number.
        Screens.assertHandsOn(main, "\n" + titles[3] + "#1 13:00 " + n1 + "#2 19:00 " + n2);

        centre.performClick();
        // Position 1 of the centre dialog is the second centre, 2=PG, whose first game is at
        // 19:30.
        Screens.tapItem(((AlertDialog) latestDialog()).getListView(), 1);
        assertEquals("2=PG", centre.getText().toString());
        List<String> rows = view(main, 1, "Answers " + typed + " PG");
        assertEquals("1 19:30 " + String.format("%02d", Reports.hhDraw(ymd, "2", "1")), rows.get(2));
    }

    /** Picks the question type in its dialog, taps View and returns the rows of the table that comes back. */
    static List<String> view(MainActivity main, int type, String title) {
        main.findViewById(R.id.tie_qa).performClick();
        Screens.tapItem(((AlertDialog) latestDialog()).getListView(), type);
        main.findViewById(R.id.b_view).performClick();
        LinearLayout tables = main.findViewById(R.id.ll_question);
        // A single child with the new title means the previous table was replaced, not added to.
        waitFor(() -> tables.getChildCount() == 1 && Screens.rows((TableLayout) tables.getChildAt(0)).get(0).equals(title));
        return Screens.rows((TableLayout) tables.getChildAt(0));
    }
}
