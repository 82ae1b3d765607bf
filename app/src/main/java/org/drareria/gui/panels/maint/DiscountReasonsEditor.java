/*
 * Edits the single reason text of one DiscountReason record for a maintenance screen. The
 * writeValue methods load a record or a blank form and set whether the field can be typed in;
 * writeValueUpdate and createValue copy the field text back into an entity. The given DirtyManager
 * listens to the field, so edits made here reach whoever owns that manager.
 */
package org.drareria.gui.panels.maint;

import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.drareria.basic.BasicException;
import org.drareria.data.user.DirtyManager;
import org.drareria.data.user.EditorRecord;
import org.drareria.hibernate.DiscountReason;
import org.drareria.resources.AppLocal;

@SuppressWarnings("serial")
public class DiscountReasonsEditor extends JPanel implements EditorRecord<DiscountReason> {

    private JTextField jReasonField;
    private JLabel jReasonLabel;

    public DiscountReasonsEditor(DirtyManager dirty) {
        initComponents();
        // Attaching the listener to the field's document means every text change in the field is
        // reported to the DirtyManager.
        jReasonField.getDocument().addDocumentListener(dirty);
        // Starts in the no-record state, empty and disabled, until a record or insert is
        // requested.
        writeValueEOF();
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public void writeValueEOF() {
        jReasonField.setText(null);
        jReasonField.setEnabled(false);
    }

    @Override
    public void writeValueDelete(DiscountReason value) {
        // In delete mode the reason is shown but the field is disabled, so the user sees what will
        // be removed without being able to change it.
        jReasonField.setText(value.getReason());
        jReasonField.setEnabled(false);
    }

    @Override
    public void writeValueEdit(DiscountReason value) {
        jReasonField.setText(value.getReason());
        jReasonField.setEnabled(true);
    }

    @Override
    public void writeValueInsert() {
        // Insert clears any text left from the previous record and enables the field for a fresh
        // entry.
        jReasonField.setText(null);
        jReasonField.setEnabled(true);
    }

    @Override
    public DiscountReason createValue() throws BasicException {
        DiscountReason reason = new DiscountReason();
        // writeValueUpdate returns true in every case here, so a new entity holding the current
        // field text is returned.
        return writeValueUpdate(reason) ? reason : null;
    }

    @Override
    public boolean writeValueUpdate(DiscountReason value) throws BasicException {
        // The text is stored as typed, with no trimming or emptiness check; an empty field gives
        // an empty reason.
        value.setReason(jReasonField.getText());
        return true;
    }

    private void initComponents() {

        jReasonLabel = new JLabel();
        jReasonField = new JTextField();

        jReasonLabel.setText(AppLocal.getInstance().getIntString("Label.Reason"));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally the label is followed by a related gap, then the field at 140 px, then a
        // trailing gap of at least 87 px that takes any extra width.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup().addContainerGap()
                .addComponent(jReasonLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jReasonField, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(87, Short.MAX_VALUE)));

        // Vertically the label and field share a baseline, with a trailing gap of at least 38 px
        // that can grow.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup().addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jReasonLabel)
                    .addComponent(jReasonField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(38, Short.MAX_VALUE)));
    }
}
