/*
 * Builds and signs the record for each receipt of a cash register. Each ticket's cash share, tax
 * bases and running turnover are packed into an underscore-separated string, chained to the
 * previous receipt by a truncated hash of its signature, and signed by a JWS module whose compact
 * result is stored as the ticket's QR-code form. The constructor reads the suite, register id,
 * turnover key, tax mapping and module choice from AppConfig and registers itself as the shared
 * instance. makeDataToBeSigned also moves the turnover counter for the ticket, so every call
 * changes persistent state. Start tickets use the register id as chain input and take their
 * initial turnover from configuration.
 */
package org.drareria.fiscal.at;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.basic.BasicException;
import org.drareria.fiscal.JSignatureGenerator;
import org.drareria.fiscal.JTurnoverCounter;
import org.drareria.fiscal.exceptions.FiscalException;
import org.drareria.fiscal.exceptions.FiscalSignatureException;
import org.drareria.fiscal.exceptions.FiscalSignatureFatalException;
import org.drareria.fiscal.exceptions.FiscalTurnoverException;
import org.drareria.format.Formats;
import org.drareria.hibernate.Payment;
import org.drareria.hibernate.Tax;
import org.drareria.hibernate.Ticket;
import org.drareria.hibernate.TicketLine;
import org.drareria.hibernate.formatters.TaxFormatter;
import org.drareria.hibernate.formatters.TicketFormatter;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.util.AESUtil;
import org.drareria.tpv.util.AltEncrypter;
import org.drareria.tpv.util.Base64;

public class JSignatureGeneratorAT extends JSignatureGenerator {

    /**
     * Chooses how the previous turnover is found: Normal asks the counter for the prior value and
     * adds the receipt to it, while Properties takes it from fiscal.at.initial_turnover and stores
     * that value as the counter.
     */
    public static enum TURNOVER {
        Normal,
        Properties
    }

    /**
     * Signature suite named by fiscal.at.signature_alg; it also supplies the hash algorithm and
     * truncation length used for chaining and for the turnover IV.
     */
    protected RKSuite rkSuite;
    protected SecretKey turnoverKey;
    protected String registerID;
    /**
     * Maps a tax id, used as array index, to one of five tax-base slots; an id at or past the
     * array length, or any other entry text, makes makeDataToBeSigned fail. A non-empty
     * fiscal.at.tax_assignment replaces it, e.g. "normal,E1,normal" sends ids 0 and 2 to the
     * normal base; entries are not trimmed, so " E1" is rejected.
     */
    protected String fiscalTax[] = {"normal", "E1", "E2", "null", "special"};
    protected JWSModule jwsModule;


    /**
     * Creates a new instance of JSignatureGeneratorAT
     * @throws org.drareria.basic.BasicException
     */
    public JSignatureGeneratorAT() throws BasicException{
        String tax_assign = AppConfig.getInstance().getProperty("fiscal.at.tax_assignment");
        if(!tax_assign.isEmpty()) {
            try{ 
                this.fiscalTax = tax_assign.split(",");
            }
            catch (Exception e) {
                Logger.getLogger(this.getClass()).warn(
                        "fiscal.at.tax_assignment cannot be parsed, use default.");
            }
        }
        try {
            // valueOf throws IllegalArgumentException for an unknown suite name, which the catch
            // below turns into a fatal exception.
            rkSuite = RKSuite.valueOf(AppConfig.getInstance().getProperty("fiscal.at.signature_alg"));
            registerID = getRegister_id();
            String sTurnoverKey = AppConfig.getInstance().getProperty("fiscal.at.turnover_key");
            if( registerID != null && sTurnoverKey != null) {
                // A "crypt:" prefix marks a value encrypted with a key built from "drareria" plus
                // the register id. The 6 prefix characters are removed before decrypting.
                if(sTurnoverKey.startsWith("crypt:")) {
                    AltEncrypter cypher = new AltEncrypter("drareria" + registerID);
                    sTurnoverKey = cypher.decrypt(sTurnoverKey.substring(6));
                }
            }
            // The key text is Base64 of the raw AES key bytes; encryptTurnover uses this key for
            // CTR encryption of the turnover.
            this.turnoverKey = new SecretKeySpec(Base64.decodeBasic(sTurnoverKey), "AES");
            
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.ERROR, "Cannot instantiate SignatureGenerator.AT", ex);
            throw new FiscalSignatureFatalException("Cannot instantiate SignatureGenerator.AT", ex);
        }
        try {
            // The module is chosen only after suite and key setup succeed, so a bad suite or key
            // stops construction before any module is opened.
            switch (AppConfig.getInstance().getProperty("fiscal.at.jws_module")) {
                case "Mobile":
                    jwsModule = new MobileJWSModule();
                    break;
                case "PKCS11":
                    jwsModule = new PKCS11JWSModule();
                    break;
                case "PCSC":
                    jwsModule = newModuleByName("org.drareria.fiscal.at.PCSCJWSModule");
                    break;
                case "fake":
                    jwsModule = new SoftwareFakeJWSModule(RKSuite.R1_AT0, "1");
                    break;
                default:
                    // Clearing the shared instance leaves no generator registered when no module
                    // is configured.
                    instance = null;
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, "No valid JWS Module defined in fiscal.at.jws");
                    throw new FiscalSignatureFatalException("No valid JWS Module configured");
            }
        } catch (GeneralSecurityException ex) {
            // A module that fails to open is replaced by FailingJWSModule, and this object is
            // still registered as the instance before the exception is thrown, so later signing
            // goes through FailingJWSModule; if that constructor also fails, jwsModule stays null.
            Logger.getLogger(this.getClass().getName()).log(Level.ERROR, "Error initialising JWS Module, using stopgap", ex);
            try{
                jwsModule = new FailingJWSModule();
            } catch (GeneralSecurityException ex1) {
            }
            instance = this;
            throw new FiscalSignatureException(ex.getMessage());
        }
        instance = this;
    }

    /**
     * Makes a module by its class name, so the signer compiles without the classes that module
     * needs (the PC/SC module needs the card classes). Its GeneralSecurityException passes through.
     */
    private static JWSModule newModuleByName(String className) throws GeneralSecurityException {
        try {
            return (JWSModule) Class.forName(className).getConstructor().newInstance();
        } catch (InvocationTargetException ex) {
            // Rethrowing the constructor's own GeneralSecurityException lets the main constructor
            // handle PCSC failures in the same catch as the other modules.
            if (ex.getCause() instanceof GeneralSecurityException) {
                throw (GeneralSecurityException) ex.getCause();
            }
            throw new GeneralSecurityException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new GeneralSecurityException("Cannot make " + className, ex);
        }
    }

    @Override
    public String getMaintenancePanel(){
        return JPanelCryptoAT.class.getName();
    }
    
    @Override
    public String getConfigPanel(){
        return JPanelConfigCryptoAT.class.getName();
    }

    /**
     * Counts the cash portion of payments for counting the turnover
     *
     * @param oTicket the ticket to count
     * @return the cash payments
     */
    @Override
    public BigDecimal calculateTurnoverForCounter(Ticket oTicket) {
        // Goes through double and rounds half up to cents, e.g. 12.345 becomes 12.35.
        return BigDecimal.valueOf(calculateTurnoverDouble(oTicket).doubleValue())
                .setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    public Double calculateTurnoverDouble(Ticket oTicket) {
        // Training tickets and ticket number 0 count nothing; otherwise the amounts of payments
        // accepted by isCashPayment are added as they are, so the sign of a refund amount decides
        // whether it lowers the sum.
        if (!oTicket.hasStatus(Ticket.TRAINING) && oTicket.getNumber() != 0){
            double sumCashPayments = 0d;
            for (Payment payment : oTicket.getPayments()) {
                if (isCashPayment(payment)){
                    sumCashPayments += payment.getAmount();
                }
            }
            return sumCashPayments;
        }
        return 0d;
    }
    
    public Certificate getSigningCertificate() throws GeneralSecurityException{
        return jwsModule.getSigningCertificate();
    }

    public List<Certificate> getCertificateChain() throws GeneralSecurityException{
        return jwsModule.getCertificateChain();
    }
    
    public void populateNullTicket(Ticket oTicket) throws BasicException, FiscalException{
        // Fills a no-sale ticket with one zero-price line under the null tax, dates it now, gives
        // it a visible id, then validates and saves it; open and close dates come from separate
        // Date objects.
        Tax tax = Tax.getNullTax();
        oTicket.setDateOpen(new Date());
        TicketLine ticketLine = new TicketLine(tax, 0.0, 0d);
        ticketLine.setDescription(AppLocal.getInstance().getIntString("JPanelCryptoAT.nosale"));
        oTicket.addLine(ticketLine);
        oTicket.setHost(AppConfig.getInstance().getHost());
        oTicket.setComment(AppLocal.getInstance().getIntString("ticketcomment.nosale"));
        oTicket.setDateClose(new Date());
        oTicket.setVisibleId(oTicket.newVisibleId());
        oTicket.validate();
        oTicket.save();
    }
    
    public void populateStartTicket(Ticket oTicket) throws BasicException, FiscalException{
        Tax tax = Tax.getNullTax();
        oTicket.setDateOpen(new Date());
        TicketLine ticketLine = new TicketLine(tax, 0.0, 0d);
        ticketLine.setDescription(AppLocal.getInstance().getIntString("JPanelCryptoAT.init"));
        oTicket.addLine(ticketLine);
        // The second line carries the signing certificate's serial in decimal, whereas the signed
        // string carries it in hexadecimal.
        ticketLine = new TicketLine(tax, 0d, 0d);
        try {
            ticketLine.setDescription(((X509Certificate)getSigningCertificate()).getSerialNumber().toString());
        } catch (GeneralSecurityException ex) {
            throw new FiscalSignatureFatalException(ex);
        }
        oTicket.addLine(ticketLine);
        oTicket.setHost(AppConfig.getInstance().getHost());
        oTicket.setComment(AppLocal.getInstance().getIntString("ticketcomment.starttticket"));
        oTicket.setDateClose(new Date());
        oTicket.setVisibleId(oTicket.newVisibleId());
        // A placeholder signature is set before validate; makeStartSignature then builds the real
        // value, which replaces it before save.
        oTicket.setSignature("Start ticket to be signed");
        oTicket.validate();
        StringBuilder signature = new StringBuilder();
        try {
            makeStartSignature(oTicket, signature);
        } catch (GeneralSecurityException ex) {
            throw new FiscalSignatureFatalException(ex);
        }
        oTicket.setSignature(signature.toString());
        oTicket.save();
    }
    
    /**
     * If the module throws, stopgapSignMachineCodeRepOfReceipt is called and the finally block
     * still appends its QR form to sSignature before FiscalSignatureException propagates, so the
     * caller's buffer holds a signature even when the call fails.
     */
    @Override
    protected void makeSignature(Ticket oTicket, StringBuilder sSignature) throws FiscalSignatureException, FiscalSignatureFatalException, GeneralSecurityException {
        String jwsCompactRepresentation = null;
        String toBeSigned = makeDataToBeSigned(oTicket);
        try {
            jwsCompactRepresentation = jwsModule.signMachineCodeRepOfReceipt(toBeSigned, rkSuite);
        } catch (Exception ex) {
            jwsCompactRepresentation = jwsModule.stopgapSignMachineCodeRepOfReceipt(toBeSigned, rkSuite);
            throw new FiscalSignatureException(ex);
        } finally {
            sSignature.append(CashBoxUtils.getQRCodeRepresentationFromJWSCompactRepresentation(jwsCompactRepresentation));
        }
    }

    /**
     * Like makeSignature but chained to the register id and with Properties retrieval; here only
     * GeneralSecurityException leads to the fallback signature, and other exceptions skip it.
     */
    protected void makeStartSignature(Ticket oTicket, StringBuilder sSignature) throws FiscalSignatureException, FiscalSignatureFatalException, GeneralSecurityException {
        String jwsCompactRepresentation = null;
        String toBeSigned = makeDataToBeSigned(oTicket, calculateSignatureValuePreviousReceipt(null), TURNOVER.Properties);
        try {
            jwsCompactRepresentation = jwsModule.signMachineCodeRepOfReceipt(toBeSigned, rkSuite);
        } catch (GeneralSecurityException ex) {
            jwsCompactRepresentation = jwsModule.stopgapSignMachineCodeRepOfReceipt(toBeSigned, rkSuite);
            throw new FiscalSignatureException(ex);
        } finally {
            sSignature.append(CashBoxUtils.getQRCodeRepresentationFromJWSCompactRepresentation(jwsCompactRepresentation));
        }
    }

    protected String makeDataToBeSigned(Ticket ticket) throws GeneralSecurityException, FiscalSignatureFatalException {
        // Chains to the ticket numbered one lower; when that lookup yields null or a ticket
        // without signature, the register id is hashed as for a start receipt.
        Ticket previousTicket = Ticket.getTicketByNumber(ticket.getNumber() - 1);
        String chainValue = calculateSignatureValuePreviousReceipt(previousTicket);
        return makeDataToBeSigned(ticket, chainValue, TURNOVER.Normal);
    }
    
    protected String makeDataToBeSigned(Ticket ticket, String chainValue, TURNOVER retrieval) throws GeneralSecurityException, FiscalSignatureFatalException {
        TicketFormatter ticketFormatter = new TicketFormatter(ticket);
        
        //count everything about the ticket
        double sumCashPayments = calculateTurnoverDouble(ticket);
        // Share of the total paid in cash, e.g. 5.00 cash of 20.00 gives 0.25. A zero total gives
        // NaN with no cash, which becomes 0, or infinity with cash, where the proportion becomes
        // the cash sum itself, e.g. 5.0.
        Double cashProportion = sumCashPayments / ticket.calculateTotal();
        if (cashProportion.isNaN()){
            cashProportion = 0d;
        } else if (cashProportion.isInfinite()) {
            cashProportion = sumCashPayments;
        }
        double taxBaseNormal = 0d, taxBaseE1 = 0d, taxBaseE2 = 0d, taxBaseNull = 0d, taxBaseSpecial = 0d;
        long taxable_sum = 0L;
        
        try {
            // Each tax's total goes to the slot that fiscalTax names for its id; an index error
            // from a short mapping becomes a fatal exception.
            for (TaxFormatter taxFormatter : ticketFormatter.getTaxes()){
                switch(fiscalTax[taxFormatter.getTaxId()]){
                    case "normal":
                        taxBaseNormal += ticketFormatter.getTotalByTax(taxFormatter);
                        break;
                    case "E1":
                        taxBaseE1 += ticketFormatter.getTotalByTax(taxFormatter);
                        break;
                    case "E2":
                        taxBaseE2 += ticketFormatter.getTotalByTax(taxFormatter);
                        break;
                    case "null":
                        taxBaseNull += ticketFormatter.getTotalByTax(taxFormatter);
                        break;
                    case "special":
                        taxBaseSpecial += ticketFormatter.getTotalByTax(taxFormatter);
                        break;
                    default:
                        throw new FiscalSignatureFatalException("fiscal.at.tax_assignment contains invalid entries");
                }
                // The compound assignment narrows the double product to long by truncation, so a
                // product of 1233.9999 adds 1233.
                taxable_sum += ticketFormatter.getTotalByTax(taxFormatter) * 100d;
            }
        } catch (IndexOutOfBoundsException e) {
            throw new FiscalSignatureFatalException("Too few tax entries in fiscal.at.tax_assignment");
        }
        // Both sums are in cents scaled by the cash share, for example 20.00 at 0.25 gives 500. A
        // mismatch is only logged; receiptTurnover is the value that feeds the turnover.
        taxable_sum = Math.round(taxable_sum * cashProportion);
        long receiptTurnover = Math.round(ticket.calculateTotal()*100d * cashProportion);
        if("true".equals(AppConfig.getInstance().getProperty("fiscal.at.log_rounding_deltas"))
            && receiptTurnover != taxable_sum) {
            Logger.getLogger(this.getClass().getName()).warn(
                "Fiscal total tax (" + receiptTurnover + ") does not match sum of taxes (" + 
                taxable_sum + "), Ticket number: " + ticket.getNumber()
            );
        }

        X509Certificate signingCertificate = (X509Certificate) jwsModule.getSigningCertificate();
        // A null certificate gives "0"; otherwise the serial is written in hexadecimal.
        String certSerialNumber = signingCertificate == null ? "0" : signingCertificate.getSerialNumber().toString(16);
        String turnoverField;
        try {
            // The counter is tied to this ticket number; each branch that completes reaches
            // commitAndClose, and a FiscalTurnoverException from any of them becomes a fatal
            // signature exception.
            JTurnoverCounter tc = new JTurnoverCounterAT(ticket.getNumber());

            // Training receipts carry the Base64 of "TRA" instead of an encrypted turnover and add
            // 0 to the counter; voided receipts carry "STO" yet still add their turnover.
            if (ticket.hasStatus(Ticket.TRAINING)){
                turnoverField = Base64.encodeBasic( "TRA".getBytes(Charset.forName("UTF-8")) );
                tc.incrementTurnover(0L);
            } else if (ticket.hasStatus(Ticket.VOIDING)){
                turnoverField = Base64.encodeBasic( "STO".getBytes(Charset.forName("UTF-8")) );
                tc.incrementTurnover(receiptTurnover);
            } else {
                Long previous_turnover = getPreviousTurnover(tc, retrieval);
                if (previous_turnover == null){
                    // closes the counter's session; its row is left unchanged
                    tc.commitAndClose();
                    throw new FiscalTurnoverException("Previous turnover is null for ticket nr: " + ticket.getNumber());
                }
                // The encrypted field holds the running total including this receipt, e.g.
                // previous 10000 plus 500 encrypts 10500. Start receipts set the counter to the
                // previous value alone, while normal receipts add this receipt to it.
                turnoverField = encryptTurnover(ticket.getNumber(), previous_turnover + receiptTurnover);
                if(retrieval != TURNOVER.Normal) {
                    tc.setTurnover(previous_turnover);
                } else {
                    tc.incrementTurnover(receiptTurnover);
                }
            }
            tc.commitAndClose();
        } catch (FiscalTurnoverException ex) {
            throw new FiscalSignatureFatalException("Could not increment turnover", ex);
        }
        // Fields are joined by underscores after a leading empty field: suite id, register id,
        // ticket number, close date as yyyy-MM-ddTHH:mm:ss, the five tax bases times the cash
        // share, turnover field, certificate serial and chain value.
        return "_"
                + rkSuite.getSuiteID() + "_"
                + getRegister_id() + "_"
                + ticketFormatter.getNumber() + "_"
                + ticketFormatter.printDateClose("yyyy-MM-dd'T'HH:mm:ss", "de", "AT") + "_"
                + Formats.DOUBLE2.formatValue(cashProportion * taxBaseNormal) + "_"
                + Formats.DOUBLE2.formatValue(cashProportion * taxBaseE1) + "_"
                + Formats.DOUBLE2.formatValue(cashProportion * taxBaseE2) + "_"
                + Formats.DOUBLE2.formatValue(cashProportion * taxBaseNull) + "_"
                + Formats.DOUBLE2.formatValue(cashProportion * taxBaseSpecial) + "_"
                + turnoverField + "_"
                + certSerialNumber + "_"
                + chainValue;
    }

    /**
     * The IV is the first 16 bytes of the suite's hash over the register id followed by the
     * decimal ticket number, e.g. register "K1" and ticket 42 hash "K142", so the same pair always
     * gives the same IV; the listed crypto exceptions are wrapped in GeneralSecurityException.
     */
    protected String encryptTurnover(long ticketNumber, long turnover) throws GeneralSecurityException {
        try{
            String IVUTF8StringRepresentation = registerID + ticketNumber;
            MessageDigest messageDigest = MessageDigest.getInstance(rkSuite.getHashAlgorithmForPreviousSignatureValue());
            byte[] hashValue = messageDigest.digest(IVUTF8StringRepresentation.getBytes(Charset.forName("UTF-8")));
            byte[] iv = new byte[16];
            System.arraycopy(hashValue, 0, iv, 0, 16);
            return AESUtil.encryptCTR(iv, turnover, turnoverKey);
        }catch (NoSuchProviderException | IllegalBlockSizeException | 
                NoSuchPaddingException | InvalidKeyException | 
                NoSuchAlgorithmException | InvalidAlgorithmParameterException | BadPaddingException e){
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * Hashes the previous receipt's JWS compact form, rebuilt from its stored QR representation,
     * or the register id when there is none. It returns Base64 of the first
     * getNumberOfBytesExtractedFromPrevSigHash bytes of that digest.
     */
    protected String calculateSignatureValuePreviousReceipt(Ticket ticket) throws GeneralSecurityException, FiscalSignatureFatalException{
        try{
            String inputForChainCalculation;
            if(ticket != null && ticket.getSignature() != null){//SignatureValuePreviousReceipt
                try {
                    inputForChainCalculation = CashBoxUtils.getJWSCompactRepresentationFromQRMachineCodeRepresentation(ticket.getSignature());
                } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
                    throw new FiscalSignatureFatalException("cannot chain ticket " + ticket.getNumber(), e);
                }
            }else{//it is a start receipt
                inputForChainCalculation = registerID;
            }
            MessageDigest md = MessageDigest.getInstance(rkSuite.getHashAlgorithmForPreviousSignatureValue());
            md.update(inputForChainCalculation.getBytes(Charset.forName("UTF-8")));
            byte[] digest = md.digest();
            int bytesToExtract = rkSuite.getNumberOfBytesExtractedFromPrevSigHash();
            byte[] truncatedDigest = new byte[bytesToExtract];
            System.arraycopy(digest, 0, truncatedDigest, 0, bytesToExtract);
            return Base64.encodeBasic(truncatedDigest);
        }catch(NoSuchAlgorithmException e){
            throw new GeneralSecurityException(e);
        }
    }

    protected boolean isCashPayment(Payment payment){
        // Methods counted as cash are matched exactly and case-sensitively; a null method matches
        // none.
        return Arrays.asList("cash", "cashrefund", "ticket").contains(payment.getMethod());
    }

    private Long getPreviousTurnover(JTurnoverCounter tc, TURNOVER retrieval) throws FiscalSignatureFatalException {
        switch (retrieval){
            case Normal:
                return tc.getPreviousTurnover();
            case Properties:
                // For Properties, an empty setting gives 0, ALL or HOST sums turnover through the
                // counter, other text is read as a whole number in the same cent units as
                // receiptTurnover, and unparsable text is logged and gives 0.
                String method = AppConfig.getInstance().getProperty("fiscal.at.initial_turnover");
                switch ( method ) {
                    case "":
                        return 0L;
                    case "ALL":
                    case "HOST":
                        return tc.getTurnoverFromTicketlines(method);
                    default:
                        try {
                            return Long.parseLong(method);
                        } catch (NumberFormatException numberFormatException) {
                            Logger.getLogger(this.getClass()).warn(
                                    "fiscal.at.tax_assignment cannot be parsed");
                            return 0L;
                        }
                }
            default:
                // Reached only if TURNOVER gains a constant that is not handled above.
                Logger.getLogger(this.getClass()).error("Internal error: no turnover retrieval method");
                throw new FiscalSignatureFatalException();
        }
    }

}
