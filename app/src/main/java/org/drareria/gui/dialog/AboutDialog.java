/*
 * Modal About window that shows a bold centred version line above a label holding the small logo
 * with a description under it, plus a Close button. The constructor builds the components from the
 * message bundle and then replaces the title and both label texts with its arguments. Closing by
 * button or window control disposes the dialog.
 */
package org.drareria.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;

public class AboutDialog extends JDialog {

    /** Creates new form AboutDialog */
    public AboutDialog(String title, String version, String description) {
        super ((Frame) null, true);
        initComponents();
        pack();        
        setTitle(title);
        // This replaces the version placeholder from the bundle that initComponents set.
        jLabelVersion.setText(version);
        // The description shares jLabel1 with the logo icon; initComponents placed the text
        // centred beneath the image.
        jLabel1.setText(description);
        setSize(640, 480);
        setLocation(200, 200);
    }    

    private void initComponents() {
        jPanel1 = new JPanel();
        jLabelVersion = new JLabel();
        jLabel1 = new JLabel();
        jPanel2 = new JPanel();
        jButtonClose = new JButton();
        jPanel3 = new JPanel();
        jPanel4 = new JPanel();

        // Closing from the window frame disposes the dialog, the same result as the Close button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("org/drareria/tpv/i18n/messages");
        // This bundle title holds only until the constructor calls setTitle with its own argument.
        setTitle(bundle.getString("AboutDialog.title")); // NOI18N
        setResizable(false);

        jLabelVersion.setFont(new Font("Tahoma", Font.BOLD, 11));
        jLabelVersion.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelVersion.setText(bundle.getString("AboutDialog.jLabelVersion.text")); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The version label starts at 466 pixels but can stretch to any width, with standard
        // container gaps on both sides.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelVersion, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
                .addContainerGap())
        );
        // The trailing gap can grow without limit, so the label stays at the top of the panel.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jLabelVersion)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );


        getContentPane().add(jPanel1, BorderLayout .PAGE_START);

        jLabel1.setFont(new Font("DejaVu Sans", Font.PLAIN, 10));
        jLabel1.setHorizontalAlignment(SwingConstants .CENTER);
        // getResource looks this image up on the classpath under an absolute path.
        jLabel1.setIcon(new ImageIcon(getClass().getResource("/org/drareria/images/small_logo.png")));
        jLabel1.setFocusable(false);
        jLabel1.setHorizontalTextPosition(SwingConstants .CENTER);
        jLabel1.setInheritsPopupMenu(false);
        jLabel1.setMaximumSize(new Dimension(0, 0));
        jLabel1.setMinimumSize(new Dimension(0, 0));
        jLabel1.setOpaque(true);
        jLabel1.setVerticalTextPosition(SwingConstants .BOTTOM);
        getContentPane().add(jLabel1, BorderLayout .CENTER);


        jButtonClose.setText(bundle.getString("AboutDialog.jButtonClose.text")); // NOI18N
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCloseActionPerformed (evt);
            }
        });
        jPanel2.add(jButtonClose);
        getContentPane().add(jPanel2, BorderLayout .PAGE_END);

        // The empty panels on the right and on the left take their small preferred width, keeping
        // the logo label away from the side edges.
        getContentPane().add(jPanel3, BorderLayout .LINE_END);

        getContentPane().add(jPanel4, BorderLayout .LINE_START);
    }

    /**
     * dispose frees the window; the modal wait in the caller then ends.
     */
    private void jButtonCloseActionPerformed(ActionEvent evt) {
        dispose();
    }

    private JButton jButtonClose;
    private JLabel jLabel1;
    private JLabel jLabelVersion;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
}
