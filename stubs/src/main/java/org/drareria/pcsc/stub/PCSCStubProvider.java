/*
 * Stand-in for a PC/SC card reader holding the signature card of Austrian receipt signing
 * (fiscal.at.jws_module=PCSC), which can't be had here: a javax.smartcardio provider of the
 * terminal type "PC/SC" with one reader, in which one card (SignatureCardStub) is always inserted.
 * A run registers it with the security properties file stubs/pcsc/java.security (see README).
 */
package org.drareria.pcsc.stub;

import java.security.Provider;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class PCSCStubProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public PCSCStubProvider() {
        super("PCSCStub", 1.0, "Stand-in PC/SC card reader with a signature card");
        put("TerminalFactory.PC/SC", Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {

        /** TerminalFactory.getInstance hands its parameters (none here) to this constructor. */
        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    private static class Terminals extends CardTerminals {

        private final CardTerminal reader = new Reader();

        /** The card is in the reader from the start, so it also counts as inserted. */
        @Override
        public List<CardTerminal> list(State state) {
            if (state == State.CARD_ABSENT || state == State.CARD_REMOVAL) {
                return Collections.emptyList();
            }
            return Collections.singletonList(reader);
        }

        @Override
        public boolean waitForChange(long timeout) {
            throw new UnsupportedOperationException("not supported by the stand-in reader");
        }
    }

    private static class Reader extends CardTerminal {

        @Override
        public String getName() {
            return "drareria stand-in reader 0";
        }

        @Override
        public Card connect(String protocol) throws CardException {
            return new SignatureCardStub();
        }

        @Override
        public boolean isCardPresent() {
            return true;
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            throw new UnsupportedOperationException("not supported by the stand-in reader");
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            throw new UnsupportedOperationException("not supported by the stand-in reader");
        }
    }
}
