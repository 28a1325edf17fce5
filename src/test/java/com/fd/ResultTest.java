/*
 * Opens the draw result screen and checks its defaults, the empty-date guard, and one table per
 * company left ticked, then hands the tables on. Each table's first row is number, letter and
 * date, and its second lists the 23 numbers from Reports.draw as prizes. The date and company
 * dialogs are tapped as a user would, with the companies confirmed by OK.
 */
package com.fd;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fd.stub.OperatorServer;
import com.fd.stub.Reports;

import java.util.List;

import org.junit.Test;

public class ResultTest extends AppTest {
    @Test
    public void viewsOneTablePerChosenCompanyAndHandsItOn() {
        MainActivity main = login();
        openDrawerItem(main, R.string.draw_result);
        TextView date = main.findViewById(R.id.et_draw_date);
        TextView companies = main.findViewById(R.id.et_companies);
        LinearLayout tables = main.findViewById(R.id.ll_result);
        waitFor(() -> companies.length() > 0);
        String next = OperatorServer.drawDates().get(0);
        assertEquals(next, date.getText().toString());
        assertEquals("1=M,2=P,3=T", companies.getText().toString());

        // With no date, View sends nothing.
        date.setText("");
        main.findViewById(R.id.bt_view).performClick();
        settle();
        assertEquals(0, tables.getChildCount());

        date.performClick();
        // Position 0 of the date dialog puts the first draw date back.
        Screens.tapItem(((AlertDialog) latestDialog()).getListView(), 0);
        companies.performClick();
        AlertDialog pick = (AlertDialog) latestDialog();
        // Position 1 unticks 2=P before OK, leaving two companies and so two tables.
        Screens.tapItem(pick.getListView(), 1);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1=M,3=T", companies.getText().toString());
        main.findViewById(R.id.bt_view).performClick();
        waitFor(() -> tables.getChildCount() == 2);

        String shown = Screens.dayMonthYear(next);
        List<String> m = Reports.draw(next, "1");
        List<String> rows = Screens.rows((TableLayout) tables.getChildAt(0));
        assertEquals("1 M " + shown, rows.get(0));
        // Indexes 0 to 2 are the three top prizes, 3 to 12 special and 13 to 22 consolation, each
        // group of ten split into two lines of five.
        assertEquals("1st " + m.get(0) + "\n2nd " + m.get(1) + "\n3rd " + m.get(2) + "\nSpecial\n"
                + String.join(" ", m.subList(3, 8)) + "\n" + String.join(" ", m.subList(8, 13)) + "\nConsolation\n"
                + String.join(" ", m.subList(13, 18)) + "\n" + String.join(" ", m.subList(18, 23)), rows.get(1));
        assertEquals("3 T " + shown, Screens.rows((TableLayout) tables.getChildAt(1)).get(0));
        List<String> t = Screens.rows((TableLayout) tables.getChildAt(1));
        // The handed-on text is both tables' two rows, each on its own line after a leading
        // newline.
        Screens.assertHandsOn(main, "\n" + rows.get(0) + "\n" + rows.get(1) + "\n" + t.get(0) + "\n" + t.get(1));
    }
}
