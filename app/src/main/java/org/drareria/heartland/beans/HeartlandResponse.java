package org.drareria.heartland.beans;

/**
 * Base for gateway responses; the header stays null until setHeader is called.
 */
abstract public class HeartlandResponse {

    private HeartlandResponseHeader header;

    /**
     * @return the header
     */
    public HeartlandResponseHeader getHeader() {
        return header;
    }

    /**
     * @param header the header to set
     */
    public void setHeader(HeartlandResponseHeader header) {
        this.header = header;
    }
}
