package org.drareria.tpv.util;

import gnu.io.SerialPort;

import org.drareria.tpv.panelsales.TagReaderListener;

/**
 * A reader of member card tags on a serial port. It tells its listeners (on the event thread) of
 * each tag read; getId() is then the tag's id.
 */
public interface TagReader {

    /**
     * @return the serial port, null if it could not be opened
     */
    public SerialPort getPort();

    /**
     * @return the id of the tag read last
     */
    public String getId();

    public void close();

    public void addTagReaderListener(TagReaderListener l);

    public void removeTagReaderListener(TagReaderListener l);
}
