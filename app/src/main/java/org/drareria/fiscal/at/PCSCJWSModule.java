/*
 * Signs data for a JWS module with a smart card reached through PC/SC. The constructor reads the
 * register id and PIN from the app configuration and decrypts a PIN marked "crypt:". It then
 * connects to every reader that holds a card and uses only the first connection, which must have
 * an ATR starting with one of two accepted prefixes, before reading that card's certificate.
 * Signing hashes the input with SHA-256 and has the card sign the hash with the stored PIN, so it
 * relies on the constructor having finished. Any card or certificate failure during setup reaches
 * the caller as a GeneralSecurityException.
 */
package org.drareria.fiscal.at;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.AltEncrypter;
import org.drareria.tpv.util.Base64;

public class PCSCJWSModule extends AbstractJWSModule {

    protected List<java.security.cert.Certificate> certificateChain;
    protected java.security.cert.X509Certificate signingCertificate;
    /**
     * Handed to the card on every signature; null when the property is not set.
     */
    protected final String pin;
    /**
     * Assigned only when the ATR matches an accepted prefix; initialiseCertificateInfo and sign
     * both go through it.
     */
    private SmartCardCardOS cashRegisterSmartCard;

    public PCSCJWSModule() throws GeneralSecurityException {

        String sRegisterId = AppConfig.getInstance().getProperty("fiscal.register_id");
        String sPCSCPin = AppConfig.getInstance().getProperty("fiscal.at.pcsc.pin");
        // Decryption happens only when the register id and the PIN are both set and the PIN starts
        // with "crypt:". The six-character prefix is dropped and the rest is decrypted with a key
        // built from fixed text plus the register id, so a stored encrypted PIN belongs to one
        // register id. A PIN without the prefix is used as given.
        if (sRegisterId != null && sPCSCPin != null && sPCSCPin.startsWith("crypt:")) {
            AltEncrypter cypher = new AltEncrypter("drareria" + sRegisterId);
            sPCSCPin = cypher.decrypt(sPCSCPin.substring(6));
        }
        pin = sPCSCPin;
        try {
            // get card
            List<Card> cards = getAttachedCards();
            // An empty list also comes back when listing the terminals failed, because
            // getAttachedCards logs that error instead of throwing.
            if (cards.size() == 0) {
                throw new CardException("No cards found");
            }
            // Only the first card found is used, even when several readers hold cards; the others
            // are released.
            Card myCard = cards.get(0);
            for (Card other : cards.subList(1, cards.size())) {
                other.disconnect(false);
            }

            // identify the card by the beginning of its ATR
            ATR atr = myCard.getATR();
            String atrHex = SmartCardUtil.byteArrayToHexString(atr.getBytes());

            // Both accepted prefixes lead to the same card class; any other card is disconnected
            // before the failure is raised.
            if (atrHex.startsWith("3BDF18008131FE588031B05202046405C903AC73B7B1D422")) {
                cashRegisterSmartCard = new SmartCardCardOS(myCard);
            }
            else if (atrHex.startsWith("3BDF18008131FE588031905241016405C903AC73B7B1D444")) {
                cashRegisterSmartCard = new SmartCardCardOS(myCard);
            } else {
                myCard.disconnect(false);
                throw new CardException("Wrong card");
            }

        } catch (CardException ex) {
            // Logged only at DEBUG; the cause travels to the caller inside the wrapped exception.
            Logger.getLogger(this.getClass().getName()).log(Level.DEBUG, "Cannot initialize smart card", ex);
            throw new GeneralSecurityException("Cannot initialize smart card", ex);
        }

        // Must run after the card is chosen, since every read goes through cashRegisterSmartCard.
        initialiseCertificateInfo();
    }

    @Override
    public java.security.cert.Certificate getSigningCertificate() {
        return signingCertificate;
    }

    @Override
    public List<java.security.cert.Certificate> getCertificateChain() {
        return certificateChain;
    }

    /**
     * Reads the card identification number and the card's single certificate, and stores that
     * certificate both as the signing certificate and as a one-element chain. It logs the CIN, the
     * subject and the decimal serial number, and wraps certificate or card errors.
     */
    private void initialiseCertificateInfo() throws GeneralSecurityException {

        try {
            // get card identification number
            String cin = cashRegisterSmartCard.getCIN();

            // get certs
            this.signingCertificate = cashRegisterSmartCard.getCertificate();
            // the card holds no other certificate
            this.certificateChain = new ArrayList<java.security.cert.Certificate>();
            this.certificateChain.add(signingCertificate);

            // get certificate info
            String certSerialDec = cashRegisterSmartCard.getCertificateSerialDecimal();
            cashRegisterSmartCard.getCertificateSerialHex();

            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Using certificate " + "Card CIN: " + cin
                    + " Certificate Subject: " + signingCertificate.getSubjectX500Principal().getName() + " SerNo: "
                    + certSerialDec);

        } catch (java.security.cert.CertificateException | CardException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.DEBUG, "Cannot initialize smart card", ex);
            throw new GeneralSecurityException("Cannot initialize smart card", ex);
        }
    }

    @Override
    protected String sign(String toBeSigned) throws GeneralSecurityException {

        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            // getBytes() uses the platform default charset, so the hash of non-ASCII input depends
            // on that setting.
            byte[] hash = digest.digest(toBeSigned.getBytes());

            // The card signs the 32-byte digest with the PIN, and its result is Base64url-encoded
            // without conversion.
            byte[] signatureResult = this.cashRegisterSmartCard.doSignatur(hash, this.pin);

            return Base64.encodeUrl(signatureResult);

        } catch (NoSuchAlgorithmException | CardException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Cannot sign");
            Logger.getLogger(this.getClass().getName()).log(Level.DEBUG, "Cannot sign", ex);
            throw new GeneralSecurityException(ex);
        }
    }

    /**
     * Connects with any protocol to each terminal the listing returns and collects the
     * connections. A terminal that fails to connect is logged and skipped, and a failure while
     * listing terminals returns an empty list instead of an exception.
     */
    private static List<Card> getAttachedCards() {
        // open the PC/SC TerminalFactory, falling back to the default one
        TerminalFactory terminalFactory;
        try {
            terminalFactory = TerminalFactory.getInstance("PC/SC", null);
        } catch (NoSuchAlgorithmException e) {
            terminalFactory = TerminalFactory.getDefault();
        }

        CardTerminals cardTerminals = terminalFactory.terminals();
        List<javax.smartcardio.Card> cards = new ArrayList<Card>(5);

        try {
            Iterator<CardTerminal> it = cardTerminals.list(CardTerminals.State.CARD_INSERTION).iterator();
            while (it.hasNext()) {
                CardTerminal terminal = it.next();
                try {
                    // "*" lets the reader choose any available protocol.
                    Card card = terminal.connect("*");
                    cards.add(card);
                } catch (CardException e) {
                    Logger.getLogger(PCSCJWSModule.class.getName()).log(Level.ERROR, "Cannot connect to card", e);
                }
            }
        } catch (CardException e) {
            Logger.getLogger(PCSCJWSModule.class.getName()).log(Level.ERROR, "Cannot connect to card", e);
        }

        return cards;
    }
}
