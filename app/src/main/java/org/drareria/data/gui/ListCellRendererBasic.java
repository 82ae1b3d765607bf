package org.drareria.data.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.drareria.data.loader.IRenderString;

/**
 * Shows each row of a list as the text its IRenderString gives.
 */
@SuppressWarnings("serial")
public class ListCellRendererBasic extends DefaultListCellRenderer {

    private final IRenderString m_renderer;

    public ListCellRendererBasic(IRenderString renderer) {
        m_renderer = renderer;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
        String text = m_renderer.getRenderString(value);
        // an empty text would make the row as low as its border
        setText(text.isEmpty() ? " " : text);
        return this;
    }
}
