package org.drareria.fiscal.at;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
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

/**
 * Signs through a smart card on a PC/SC reader. The card is chosen once in the constructor and
 * then used for every signature.
 */
public class PCSCJWSModule extends AbstractJWSModule {

    protected List<Certificate> certificateChain;
    protected X509Certificate signingCertificate;
    protected final String pin;

    private SmartCardCardOS cashRegisterSmartCard;

    /**
     * The steps run in a fixed order: the PIN is resolved first, then the first attached card is
     * checked, then certificate data is read from that card. Any card problem is rethrown as
     * GeneralSecurityException, so a constructed module always holds a card and a signing
     * certificate.
     */
    public PCSCJWSModule() throws GeneralSecurityException {
        String sRegisterId = AppConfig.getInstance().getProperty("fiscal.register_id");
        String sPCSCPin = AppConfig.getInstance().getProperty("fiscal.at.pcsc.pin");

        // A value starting with "crypt:" is decrypted with a key made from "drareria" plus the
        // register id, and substring(6) strips the prefix. Without a register id, the value is
        // used unchanged, prefix included.
        if(sRegisterId != null && sPCSCPin != null && sPCSCPin.startsWith("crypt:")) {
            AltEncrypter cypher = new AltEncrypter("drareria" + sRegisterId);
            sPCSCPin = cypher.decrypt(sPCSCPin.substring(6));
        }
        this.pin = sPCSCPin;
        try {
            List<Card> cards = getAttachedCards();
            if (cards.size() == 0) {
                throw new CardException("No cards found");
            }
            // Only the first card is used. With several readers, which card that is depends on the
            // order of the terminal list.
            Card myCard = cards.get(0);
            ATR atr = myCard.getATR();
            String atrHex = SmartCardUtil.byteArrayToHexString(atr.getBytes());
            // Only cards with one of the two known ATR prefixes are accepted
            if(atrHex.startsWith("3BDF18008131FE588031B05202046405C903AC73B7B1D422")) {
                cashRegisterSmartCard = new SmartCardCardOS(myCard);
            } else if(atrHex.startsWith("3BDF18008131FE588031905241016405C903AC73B7B1D444")) {
                cashRegisterSmartCard = new SmartCardCardOS(myCard);
            } else {
                throw new CardException("Wrong card");
            }
        } catch (CardException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.DEBUG, "Cannot initialize smart card", ex);
            throw new GeneralSecurityException("Cannot initialize smart card", ex);
        }
        initialiseCertificateInfo();
    }

    @Override
    public Certificate getSigningCertificate() {
        return this.signingCertificate;
    }

    @Override
    public List<Certificate> getCertificateChain() {
        return this.certificateChain;
    }

    private void initialiseCertificateInfo() throws GeneralSecurityException {
        String cin, certSerialDec;
        try {
            //Try to recover the full Certificate from Smartcard
            cin = cashRegisterSmartCard.getCIN();
            this.signingCertificate = cashRegisterSmartCard.getCertificate();
            certSerialDec = cashRegisterSmartCard.getCertificateSerialDecimal();
            cashRegisterSmartCard.getCertificateSerialHex();

            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Using certificate Card CIN: " + cin + " Certificate Subject: " + this.signingCertificate.getSubjectX500Principal().getName() + " SerNo: " + certSerialDec);
        } catch (CertificateException | CardException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.DEBUG, "Cannot initialize smart card", ex);
            throw new GeneralSecurityException("Cannot initialize smart card", ex);
        }
    }

    /**
     * The card receives the SHA-256 hash rather than the text, and the raw card result is encoded
     * with Base64.encodeUrl.
     */
    @Override
    protected String sign(String toBeSigned) throws GeneralSecurityException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(toBeSigned.getBytes());
            byte[] signatureResult = cashRegisterSmartCard.doSignatur(hash, this.pin);
            return Base64.encodeUrl(signatureResult);
        } catch (NoSuchAlgorithmException | CardException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARN, "Cannot sign");
            Logger.getLogger(this.getClass().getName()).log(Level.DEBUG, "Cannot sign", ex);
            throw new GeneralSecurityException(ex);
        }
    }

    /**
     * Returns one connected Card for each terminal that has a card inserted. A terminal that fails
     * to connect is logged and skipped. A failed terminal listing also yields a possibly empty
     * list instead of an exception. "*" lets the terminal use any available protocol.
     */
    private static List<Card> getAttachedCards() {
	TerminalFactory terminalFactory;
	try {
            // try to use the integral PC/SC library
            terminalFactory = TerminalFactory.getInstance("PC/SC", null);
	}
	catch (NoSuchAlgorithmException e) {
            // Used when no "PC/SC" terminal type is available under that name.
            terminalFactory = TerminalFactory.getDefault();
	}
	CardTerminals cardTerminals = terminalFactory.terminals();
	List<Card> cards = new ArrayList<>(5);
	try {
            for (CardTerminal terminal :
                            cardTerminals.list(CardTerminals.State.CARD_INSERTION)) {
                try {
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
