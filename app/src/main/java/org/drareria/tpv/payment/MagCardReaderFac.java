package org.drareria.tpv.payment;

import org.drareria.tpv.util.TagReader;
import org.drareria.tpv.util.TagReaderFac;

/**
 * Makes the card reader a setting names.
 */
public class MagCardReaderFac {

    private MagCardReaderFac() {
    }

    /**
     * @param sReader
     *            "LINE": a reader that types the card number as keys, ended by Enter; a tag
     *            reader's name (see TagReaderFac): that tag reader
     * @return the reader, or null for none or an unknown name
     */
    public static MagCardReader getMagCardReader(String sReader) {
        if ("LINE".equals(sReader)) {
            return new LineReader();
        }
        TagReader tagreader = TagReaderFac.getTagReader(sReader);
        return tagreader == null ? null : new MagCardReaderTag(tagreader);
    }

    /**
     * The card number is the line typed before Enter; the next key starts the next card.
     */
    private static class LineReader implements MagCardReader {

        private final StringBuilder m_line = new StringBuilder();
        private String m_sCardNumber;

        @Override
        public void appendChar(char c) {
            m_sCardNumber = null;
            if (c == '\n' || c == '\r') {
                if (m_line.length() > 0) {
                    m_sCardNumber = m_line.toString();
                    m_line.setLength(0);
                }
            } else {
                m_line.append(c);
            }
        }

        @Override
        public boolean isComplete() {
            return m_sCardNumber != null;
        }

        @Override
        public String getCardNumber() {
            return m_sCardNumber;
        }

        @Override
        public void reset() {
            m_line.setLength(0);
            m_sCardNumber = null;
        }
    }
}
