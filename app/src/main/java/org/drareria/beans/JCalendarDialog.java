package org.drareria.beans;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;

import org.drareria.resources.AppLocal;

/**
 * A modal dialog to pick a date.
 */
@SuppressWarnings("serial")
public class JCalendarDialog extends JDialog {

    private final JSpinner m_date;
    private Date m_result;

    private JCalendarDialog(Window owner, Date date, String title) {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        m_date = new JSpinner(new SpinnerDateModel(date, null, null, java.util.Calendar.DAY_OF_MONTH));
        m_date.setEditor(new JSpinner.DateEditor(m_date, "yyyy-MM-dd"));

        JButton ok = new JButton(AppLocal.getInstance().getIntString("Button.OK"));
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_result = (Date) m_date.getValue();
                dispose();
            }
        });
        JButton cancel = new JButton(AppLocal.getInstance().getIntString("Button.Cancel"));
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel center = new JPanel();
        center.add(new JLabel(title));
        center.add(m_date);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Shows the dialog and waits until it is closed.
     *
     * @param parent the component the dialog belongs to
     * @param date the date shown first; its time of day is kept
     * @param title the dialog's title
     * @return the date picked, or null if the dialog was cancelled or closed
     */
    public static Date showCalendar(Component parent, Date date, String title) {
        JCalendarDialog dialog = new JCalendarDialog(
                parent == null ? null : SwingUtilities.getWindowAncestor(parent), date, title);
        dialog.setVisible(true);
        return dialog.m_result;
    }
}
