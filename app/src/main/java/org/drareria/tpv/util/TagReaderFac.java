package org.drareria.tpv.util;

/**
 * Gives the tag reader a setting (payment.membercardreader) names; its port is the setting
 * tagReaderPort.
 */
public class TagReaderFac {

    private TagReaderFac() {
    }

    /**
     * @param sReader
     *            starting with "PCR": the reader of ASCII protocol (ReadTag); starting with "MF":
     *            the Mifare reader (ReadMFTag)
     * @return the reader, opened on first use; null for other names
     */
    public static TagReader getTagReader(String sReader) {
        if (sReader.startsWith("PCR")) {
            return ReadTag.getInstance();
        } else if (sReader.startsWith("MF")) {
            return ReadMFTag.getInstance();
        }
        return null;
    }
}
