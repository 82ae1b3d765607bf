package org.drareria.tpv.panelsales;

import java.awt.event.ActionEvent;

/**
 * Is told when a tag reader has read a tag.
 */
public interface TagReaderListener {

    public void readTagReceived(ActionEvent evt);
}
