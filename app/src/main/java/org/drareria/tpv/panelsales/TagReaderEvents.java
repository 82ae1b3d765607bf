/*
 * Keeps the listeners of a tag reader and hands each tag-read event to every listener registered
 * when fireReadTag starts.
 */
package org.drareria.tpv.panelsales;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of a tag reader.
 */
public class TagReaderEvents {

    /**
     * Being copy-on-write, the list lets a listener add or remove listeners while fireReadTag is
     * looping, without breaking that loop.
     */
    private final List<TagReaderListener> m_listeners = new CopyOnWriteArrayList<TagReaderListener>();

    public void addTagReaderListener(TagReaderListener l) {
        m_listeners.add(l);
    }

    public void removeTagReaderListener(TagReaderListener l) {
        m_listeners.remove(l);
    }

    /**
     * Tells every listener of a tag read.
     */
    protected void fireReadTag(ActionEvent evt) {
        for (TagReaderListener l : m_listeners) {
            l.readTagReceived(evt);
        }
    }
}
