package org.drareria.tpv.payment;

import org.drareria.tpv.util.TagReader;

/**
 * A tag reader as card reader: the tag reader tells its listeners of each tag it reads, which
 * hand a '?' (end of card) to appendChar; the card number is then the tag's id.
 */
public class MagCardReaderTag implements MagCardReader {

    private final TagReader m_tagreader;
    private boolean m_bComplete;

    public MagCardReaderTag(TagReader tagreader) {
        m_tagreader = tagreader;
    }

    @Override
    public void appendChar(char c) {
        if (c == '?') {
            m_bComplete = true;
        }
    }

    @Override
    public boolean isComplete() {
        return m_bComplete;
    }

    @Override
    public String getCardNumber() {
        return m_tagreader.getId();
    }

    @Override
    public void reset() {
        m_bComplete = false;
    }
}
