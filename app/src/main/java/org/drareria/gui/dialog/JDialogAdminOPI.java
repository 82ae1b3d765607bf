/*
 * Modal dialog offering three administrative actions on the shared PaymentGatewayOPI instance:
 * initialise, diagnosis and logoff, plus a cancel button. The constructor fetches the gateway,
 * builds the buttons, and then shows itself. Because the dialog is modal, showDialog does not
 * return until a button disposes the window. Each action button runs its gateway call first and
 * disposes the dialog afterwards.
 */
package org.drareria.gui.dialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;

import org.drareria.tpv.payment.PaymentGatewayOPI;

public class JDialogAdminOPI extends JDialog {

    /**
     * The gateway comes from PaymentGatewayOPI.getInstance() in the constructor, so every action
     * button works on that one shared object.
     */
    private PaymentGatewayOPI pg;

    /** Creates new form JDialogAdminOPI */
    public JDialogAdminOPI() {
        // A null Frame owner gives the dialog no parent; true makes it modal.
        super((Frame) null, true);
        // The gateway is fetched before initComponents so it is already set by the time any button
        // listener can fire.
        pg = PaymentGatewayOPI.getInstance();

        initComponents();

        setTitle(null);
        pack();
        setLocationRelativeTo(null);
        // On a modal dialog, setVisible(true) blocks here until dispose is called. Any caller code
        // placed after the constructor therefore runs only once the user has closed the dialog.
        setVisible(true);
    }

    private void initComponents() {
        jButtonInitialise = new JButton();
        jButtonDiagnosis = new JButton();
        jButtonLogoff = new JButton();
        jButtonCancel = new JButton();

        // The window close control does nothing, so the dialog closes only through one of its four
        // buttons.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("org/drareria/tpv/i18n/messages");
        jButtonInitialise.setText(bundle.getString("JPanelConfigPayment.jButtonOPIInit.text")); // NOI18N
        jButtonInitialise.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonInitialiseActionPerformed (evt);
            }
        });

        jButtonDiagnosis.setText(bundle.getString("JPanelConfigPayment.jButtonOPIDiag.text")); // NOI18N
        jButtonDiagnosis.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDiagnosisActionPerformed (evt);
            }
        });

        jButtonLogoff.setText(bundle.getString("JPanelConfigPayment.jButtonOPILogoff.text")); // NOI18N
        jButtonLogoff.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonLogoffActionPerformed (evt);
            }
        });

        jButtonCancel.setText(bundle.getString("Button.Cancel")); // NOI18N
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed (evt);
            }
        });

        // The buttons sit in a parallel group that cannot resize (false) and each can stretch, so
        // all four take the width of the widest one. Diagnosis asks for 145 pixels, with a
        // 38-pixel left gap and at least 60 pixels on the right.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(38, 38, 38)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonInitialise, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonDiagnosis, GroupLayout.DEFAULT_SIZE, 145, Short.MAX_VALUE)
                    .addComponent(jButtonLogoff, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonCancel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(60, Short.MAX_VALUE))
        );
        // The buttons stack with 33 pixels above the first, 18 between each pair and at least 29
        // below the last.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(33, 33, 33)
                .addComponent(jButtonInitialise)
                .addGap(18, 18, 18)
                .addComponent(jButtonDiagnosis)
                .addGap(18, 18, 18)
                .addComponent(jButtonLogoff)
                .addGap(18, 18, 18)
                .addComponent(jButtonCancel)
                .addContainerGap(29, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Dispose runs only after the gateway call returns. If that call throws, the dialog stays
     * open.
     */
    private void jButtonDiagnosisActionPerformed(ActionEvent evt) {
        pg.Diagnosis();
        dispose();
    }

    private void jButtonInitialiseActionPerformed(ActionEvent evt) {
        pg.Initialise();
        dispose();
    }

    private void jButtonLogoffActionPerformed(ActionEvent evt) {
        pg.Logoff();
        dispose();
    }

    private void jButtonCancelActionPerformed(ActionEvent evt) {
        dispose();
    }

    private JButton jButtonCancel;
    private JButton jButtonDiagnosis;
    private JButton jButtonInitialise;
    private JButton jButtonLogoff;


    /**
     * This call returns only after the modal dialog has been dismissed, because the constructor
     * blocks in setVisible.
     */
    public static void showDialog () {
        new JDialogAdminOPI();
    }

}
