package org.drareria.tpv.modifier;

import javax.swing.JOptionPane;

import org.drareria.hibernate.Product;
import org.drareria.resources.AppLocal;

/**
 * Tells that a product can no longer be sold (its timed availability is over) and, where it has a
 * replacement, asks whether to sell that instead.
 */
public class LockedProductDialog {

    /** The answer showDialog gives without asking, where no one can answer (tests); null asks. */
    private static Boolean s_answer;

    private LockedProductDialog() {
    }

    public static void setAnswer(Boolean answer) {
        s_answer = answer;
    }

    /**
     * @param replacement the product offered instead, or null when there is none
     * @return true to sell the replacement, false to remove the line
     */
    public static boolean showDialog(Product replacement) {
        AppLocal local = AppLocal.getInstance();
        if (replacement == null) {
            if (s_answer == null) {
                JOptionPane.showMessageDialog(null, local.getIntString("message.lockedproduct"),
                        local.getIntString("title.lockedproduct"), JOptionPane.WARNING_MESSAGE);
            }
            return false;
        }
        if (s_answer != null) {
            return s_answer;
        }
        Object[] options = {local.getIntString("button.replace"), local.getIntString("button.removeline")};
        int choice = JOptionPane.showOptionDialog(null, local.getIntString("message.lockedproductreplace", replacement.getName()),
                local.getIntString("title.lockedproduct"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[0]);
        return choice == 0;
    }
}
