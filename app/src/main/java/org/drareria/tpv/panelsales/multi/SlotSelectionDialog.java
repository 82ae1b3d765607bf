package org.drareria.tpv.panelsales.multi;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;

/**
 * Asks for the start of a reservation slot: a date and time, offered from the next slot start on
 * (slots are AppConfig.getReservationSlotLength() minutes long).
 */
public class SlotSelectionDialog {

    /** The answer showDialog gives without asking, where no one can answer (tests); null asks. */
    private static Date s_answer;

    private SlotSelectionDialog() {
    }

    public static void setAnswer(Date answer) {
        s_answer = answer;
    }

    /**
     * @return the chosen slot start, to the minute, or null when cancelled
     */
    public static Date showDialog(Component parent) {
        if (s_answer != null) {
            return s_answer;
        }
        int slotLength = AppConfig.getInstance().getReservationSlotLength();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int min = cal.get(Calendar.MINUTE);
        cal.set(Calendar.MINUTE, min + (slotLength - min % slotLength) % slotLength);

        JSpinner spinner = new JSpinner(new SpinnerDateModel(cal.getTime(), null, null, Calendar.MINUTE));
        spinner.setEditor(new JSpinner.DateEditor(spinner, "yyyy-MM-dd HH:mm"));
        JPanel panel = new JPanel();
        panel.add(new JLabel(AppLocal.getInstance().getIntString("label.slotstart")));
        panel.add(spinner);
        int choice = JOptionPane.showConfirmDialog(parent, panel, AppLocal.getInstance().getIntString("title.slotselection"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (choice != JOptionPane.OK_OPTION) {
            return null;
        }
        cal.setTime((Date) spinner.getValue());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
