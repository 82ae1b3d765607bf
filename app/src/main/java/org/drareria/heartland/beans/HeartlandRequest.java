package org.drareria.heartland.beans;

/**
 * Base for gateway requests; the header stays null until setHeader is called.
 */
abstract public class HeartlandRequest {

    private HeartlandRequestHeader header;

    /**
     * @return the header
     */
    public HeartlandRequestHeader getHeader() {
        return header;
    }

    /**
     * @param header the header to set
     */
    public void setHeader(HeartlandRequestHeader header) {
        this.header = header;
    }
}
