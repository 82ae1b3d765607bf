package org.drareria.fiscal.at;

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

/**
 * Creates the receipt signatures for &Ouml;sterreich.
 */
public class JSignatureGeneratorAT extends JSignatureGenerator {

    /**
     * Signature suite; it sets the hash algorithm and the number of chain bytes, and its ID opens
     * the signed data.
     */
    protected RKSuite   rkSuite;
    protected SecretKey turnoverKey;
    protected String    registerID;
    /**
     * Maps each tax ID, used as the array index, to its signed tax-base field. Allowed values are
     * exactly "normal", "E1", "E2", "null" and "special".
     */
    protected String[]  fiscalTax = {"normal", "E1", "E2", "null", "special"};
    protected JWSModule jwsModule;

    /**
     * Standard constructor
     * @throws BasicException
     */
    public JSignatureGeneratorAT () throws BasicException
    {
        // TODO: Kontrollieren ob registrierte Kasse oder ob Trainingmodus
        // aktiviert. Sonst kann nicht signiert werden aber Nullbeleg ist
        // erlaubt

        String tax_assign = AppConfig.getInstance().getProperty("fiscal.at.tax_assignment");
        // An empty property keeps the default mapping. Otherwise position N in the comma list is
        // the field for tax ID N, and entries are not trimmed.
        if(!tax_assign.isEmpty())
        {
            try
            {
                fiscalTax = tax_assign.split(",");
            }
            catch (Exception e)
            {
                Logger.getLogger(this.getClass()).warn("fiscal.at.tax_assignment cannot be parsed, use default.");
            }
        }

        try
        {
            rkSuite = RKSuite.valueOf(
                    AppConfig.getInstance().getProperty("fiscal.at.signature_alg"));


            registerID = getRegister_id();
            String sTurnoverKey = AppConfig.getInstance().getProperty("fiscal.at.turnover_key" );

            // Decrypt turnover key if it is encrypted
            if(registerID != null && sTurnoverKey != null && sTurnoverKey.startsWith("crypt:")) {
                AltEncrypter cypher = new AltEncrypter("drareria" + registerID );
                sTurnoverKey = cypher.decrypt(sTurnoverKey.substring(6));
            }

            turnoverKey = new SecretKeySpec(Base64.decodeBasic(sTurnoverKey),"AES");
        }
        catch (IllegalArgumentException ex)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.ERROR, "Cannot instantiate SignatureGenerator.AT", ex);
            throw new FiscalSignatureFatalException("Cannot instantiate SignatureGenerator.AT", ex);
        }

        try
        {
            switch (AppConfig.getInstance().getProperty("fiscal.at.jws_module"))
            {
                case "Mobile":
                    jwsModule = new MobileJWSModule();
                    break;
                case "PKCS11":
                    jwsModule = new PKCS11JWSModule();
                    break;
                case "PCSC":
                    jwsModule = new PCSCJWSModule();
                    break;
                case "fake":
                    jwsModule = new SoftwareFakeJWSModule(RKSuite.R1_AT0, "1");
                    break;
                // Clears the shared instance so no generator is left registered without a module.
                default:
                    instance = null;
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, "No valid JWS Module defined in fiscal.at.jws");
                    throw new FiscalSignatureFatalException("No valid JWS Module configured");
            }
        }
        catch (GeneralSecurityException ex)
        {
            // Falls back to a stopgap module and still registers this instance, so receipts can be
            // produced after the constructor reports the failure.
            Logger.getLogger(this.getClass().getName()).log(Level.ERROR, "Error initialising JWS Module, using stopgap", ex);
            
            try
            {
                jwsModule = new FailingJWSModule();
            }
            catch (GeneralSecurityException e)
            {
            }
            instance = this;
            throw new FiscalSignatureException(ex.getMessage());
        }
        instance = this;
    }
    
    @Override
    public String getMaintenancePanel()
    {
        return null;
    }
    
    @Override
    public String getConfigPanel()
    {
        return null;
    }
    
    @Override
    public Long calculateTurnoverForCounter(Ticket t)
    {
        // Converts euros to whole cents. For example, 12.34 becomes 1234.
        return  Math.round(calculateTurnoverDouble(t) * 100);
    }

    public enum TURNOVER { Normal, Properties };

    private Double calculateTurnoverDouble(Ticket oTicket)
    {
        // If ticket is either a start ticket or a training ticket, we return
        // zero.
        if (oTicket.hasStatus(Ticket.TRAINING) || oTicket.getNumber()==0) {
            return 0.0;
        }
        else {

            // Calculate turnover sum, ie. sum of cash payments
            double sumCashPayments = 0.0;
            for (Payment payment : oTicket.getPayments()) {
                if (isCashPayment(payment)) {
                    sumCashPayments += payment.getAmount();
                }
            }

            return sumCashPayments;
        }
    }

    public Certificate getSigningCertificate() throws GeneralSecurityException
    {
        return jwsModule.getSigningCertificate();
    }
    
    public void populateNullTicket(Ticket oTicket) throws BasicException, FiscalException {
        Tax tax = Tax.getNullTax();

        oTicket.setDateOpen(new Date());
        TicketLine oLine = new TicketLine(tax, 0.0, 0.0);
        oLine.setDescription(AppLocal.getInstance().getIntString("JPanelCryptoAT.nosale"));
        oTicket.addLine(oLine);

        oTicket.setHost(AppConfig.getInstance().getHost());
        oTicket.setComment(AppLocal.getInstance().getIntString("ticketcomment.nosale"));
        oTicket.setDateClose(new Date());
        oTicket.setVisibleId(oTicket.newVisibleId());

        oTicket.validate();

        oTicket.save();
    }
    
    public void populateStartTicket(Ticket oTicket) throws BasicException, FiscalException {
        Tax tax = Tax.getNullTax();

        oTicket.setDateOpen(new Date());
        TicketLine oLine = new TicketLine(tax, 0.0, 0.0);
        oLine.setDescription(AppLocal.getInstance().getIntString("JPanelCryptoAT.init"));
        oTicket.addLine(oLine);
        oLine = new TicketLine(tax, 0.0, 0.0);
        try
        {
            // The start ticket prints the certificate serial in decimal, but the signed data
            // carries it in hex.
            oLine.setDescription(((X509Certificate) getSigningCertificate()).getSerialNumber().toString());
        }
        catch (GeneralSecurityException ex)
        {
            throw new FiscalSignatureFatalException(ex);
        }
        oTicket.addLine(oLine);

        oTicket.setHost(AppConfig.getInstance().getHost());
        oTicket.setComment(AppLocal.getInstance().getIntString("ticketcomment.starttticket"));
        oTicket.setDateClose(new Date());
        oTicket.setVisibleId(oTicket.newVisibleId());
        // A placeholder signature is set before validate(). The real one replaces it after
        // signing.
        oTicket.setSignature("Start ticket to be signed");

        oTicket.validate();

        StringBuilder signature = new StringBuilder();

        try
        {
            // Signing here may commit the turnover counter before save(), so a failed save leaves
            // the counter already advanced.
            makeStartSignature ( oTicket, signature );
        }
        catch (GeneralSecurityException ex)
        {
            throw new FiscalSignatureFatalException(ex);
        }
        oTicket.setSignature(signature.toString());

        oTicket.save();
    }

    @Override
    protected void makeSignature (
            Ticket oTicket,
            StringBuilder sSignature )
            throws  FiscalSignatureException,
                    FiscalSignatureFatalException,
                    GeneralSecurityException
    {
        String qrString = null;
        String dataToBeSigned = makeDataToBeSigned(oTicket);
        // Any exception falls back to the stopgap signature. Because of finally, the stopgap
        // result is appended to sSignature before FiscalSignatureException reaches the caller.
        try
        {
            qrString = jwsModule.signMachineCodeRepOfReceipt(dataToBeSigned, rkSuite);
        }
        catch (Exception ex)
        {
            qrString = jwsModule.stopgapSignMachineCodeRepOfReceipt(dataToBeSigned, rkSuite);
            throw new FiscalSignatureException(ex);
        }
        finally
        {
            sSignature.append(CashBoxUtils.getQRCodeRepresentationFromJWSCompactRepresentation(qrString));
        }
    }

    protected void makeStartSignature (
            Ticket oTicket,
            StringBuilder sSignature )
            throws  FiscalSignatureException,
                    FiscalSignatureFatalException,
                    GeneralSecurityException
    {
        // TODO: Es muss geregelt werden, dass beim drucken des Startbelegs
        // eine richtige QR_Code-Version erstellt wird.

        String qrString = null;
        // A null previous ticket chains the start receipt to the register ID. The Properties mode
        // seeds the counter from configuration.
        String dataToBeSigned = makeDataToBeSigned(
                oTicket,
                calculateSignatureValuePreviousReceipt(null),
                TURNOVER.Properties);
        try
        {
            qrString = jwsModule.signMachineCodeRepOfReceipt(dataToBeSigned, rkSuite);
        }
        catch (GeneralSecurityException ex)
        {
            qrString = jwsModule.stopgapSignMachineCodeRepOfReceipt(dataToBeSigned, rkSuite);
            throw new FiscalSignatureException(ex);
        }
        finally
        {
            sSignature.append(CashBoxUtils.getQRCodeRepresentationFromJWSCompactRepresentation(qrString));
        }
    }

    protected String makeDataToBeSigned(Ticket t )
            throws  GeneralSecurityException, FiscalSignatureFatalException
    {
        // Chains to the ticket numbered one lower. If that ticket has no signature, the chain
        // value is derived from the register ID instead.
        Ticket previousTicket = Ticket.getTicketByNumber( t.getNumber() - 1 );
        String chainValue = calculateSignatureValuePreviousReceipt(previousTicket);

        return makeDataToBeSigned(t, chainValue, TURNOVER.Normal);
    }

    protected String makeDataToBeSigned(Ticket t, String chainValue, TURNOVER how_to_get_previous_turnover)
            throws  GeneralSecurityException, FiscalSignatureFatalException
    {
        TicketFormatter ticketFormatter = new TicketFormatter(t);

        // proportion of the cash payments in the ticket total
        double sumCashPayments = calculateTurnoverDouble(t);
        // Signed tax bases and turnover are scaled to the cash share. For example, a 20.00 total
        // with 15.00 cash gives 0.75.
        Double cashProportion = sumCashPayments/t.calculateTotal();

        // Both the cash sum and the total are zero
        if (cashProportion.isNaN()) {
            cashProportion=0.0;
        }
        // t.calculateTotal might be zero
        else if (cashProportion.isInfinite()) {
            // A zero total with non-zero cash yields an infinite ratio, so the cash sum itself is
            // used as the factor.
            cashProportion=sumCashPayments;
        }

        double taxBaseNormal  = 0;
        double taxBaseE1      = 0;
        double taxBaseE2      = 0;
        double taxBaseNull    = 0;
        double taxBaseSpecial = 0;
        long taxable_sum = 0;
        try {
            for (TaxFormatter tf: ticketFormatter.getTaxes())
            {
                // A tax ID beyond the mapping length throws IndexOutOfBoundsException, which
                // becomes a fatal error below.
                switch (fiscalTax[tf.getTaxId()]) {
                    case "normal":
                        taxBaseNormal  += ticketFormatter.getTotalByTax(tf);
                        break;
                    case "E1":
                        taxBaseE1      += ticketFormatter.getTotalByTax(tf);
                        break;
                    case "E2":
                        taxBaseE2      += ticketFormatter.getTotalByTax(tf);
                        break;
                    case "null":
                        taxBaseNull    += ticketFormatter.getTotalByTax(tf);
                        break;
                    case "special":
                        taxBaseSpecial += ticketFormatter.getTotalByTax(tf);
                        break;
                    default:
                        throw new FiscalSignatureFatalException("fiscal.at.tax_assignment contains invalid entries");
                }
                // The compound assignment truncates each tax total to whole cents. Rounding
                // happens only after scaling.
                taxable_sum += ticketFormatter.getTotalByTax(tf) * 100;

            }
        } catch (IndexOutOfBoundsException e) {
            throw new FiscalSignatureFatalException("Too few tax entries in fiscal.at.tax_assignment");
        }
        // taxable_sum feeds only the rounding-delta log. The turnover uses tempSum.
        taxable_sum = Math.round(taxable_sum*cashProportion);

        // the total sum from the DB is the more correct value, as the tax entries
        // are rounded before
        long tempSum = Math.round(t.calculateTotal()*100 * cashProportion);
        // Logs only when the property is exactly "true".
        if("true".equals(AppConfig.getInstance().getProperty("fiscal.at.log_rounding_deltas"))
            && tempSum != taxable_sum)
        {
            Logger.getLogger(this.getClass().getName()).warn(
                    "Fiscal total tax (" + tempSum + ") does not match sum of taxes (" + taxable_sum
                    + "), Ticket number: " + t.getNumber());
        }

        // if there is no signing certificate, use default 0
        // Take hex version of encoded cert serial number
        X509Certificate signingCertificate = (X509Certificate) jwsModule.getSigningCertificate();
        String cert_sn;
        // Without a signing certificate the serial field is "0".
        if(signingCertificate==null){
            cert_sn = "0";
         }
         else {
            cert_sn = signingCertificate.getSerialNumber().toString(16);
        }

        String turnover_field;
        try
        {
            // Every branch below leaves the counter updated for this ticket number, and
            // commitAndClose persists it.
            JTurnoverCounter tc = new JTurnoverCounterAT(t.getNumber());
            if (t.hasStatus(Ticket.TRAINING))
            {
                // Training receipts carry the "TRA" marker in place of the encrypted turnover, and
                // the counter does not grow.
                turnover_field = Base64.encodeBasic( "TRA".getBytes(Charset.forName("UTF-8")) );
                tc.incrementTurnover( 0L );
            }
            // TODO This will lead to problems, after a re-signature, because
            // previous turnover will be correct, but the remembered turnovers
            // not
            else if(t.hasStatus(Ticket.VOIDING))
            {
                // Voided receipts carry "STO", but their cash amount is still added to the
                // counter.
                turnover_field = Base64.encodeBasic( "STO".getBytes(Charset.forName("UTF-8")) );
                tc.incrementTurnover( tempSum );
            }
            else {
                Long previous_turnover;
                previous_turnover = getPreviousTurnover(tc, how_to_get_previous_turnover);
                // The encrypted value is the running total in cents including this ticket.
                turnover_field =  encryptTurnover(t.getNumber(), previous_turnover + tempSum);

                // In Properties mode the counter is set to the configured starting value, not
                // incremented by this ticket's amount.
                if ( how_to_get_previous_turnover != TURNOVER.Normal ) {
                    tc.setTurnover(previous_turnover);
                }
                else {
                    // In Normal mode a missing previous turnover is fatal, so the chain of totals
                    // cannot restart from zero unnoticed.
                    if ( tc.getPreviousTurnover() == null )
                    {
                        throw new FiscalTurnoverException (
                                "Previous turnover is null for ticket nr: " + t.getNumber());
                    }

                    tc.incrementTurnover( tempSum );
                }
            }
            tc.commitAndClose();
        }
        catch (FiscalTurnoverException ex)
        {
            throw new FiscalSignatureFatalException("Could not increment turnover",ex);
        }

        // Field order and the leading "_" before each field form the signed data; reordering
        // changes every signature.
        String sAddInfo =
                "_" + rkSuite.getSuiteID()
                + "_" + getRegister_id()
                + "_" + ticketFormatter.getNumber()
                + "_" + ticketFormatter.printDateClose("yyyy-MM-dd'T'HH:mm:ss","de","AT")
                + "_" + Formats.DOUBLE2.formatValue(cashProportion*taxBaseNormal)
                + "_" + Formats.DOUBLE2.formatValue(cashProportion*taxBaseE1)
                + "_" + Formats.DOUBLE2.formatValue(cashProportion*taxBaseE2)
                + "_" + Formats.DOUBLE2.formatValue(cashProportion*taxBaseNull)
                + "_" + Formats.DOUBLE2.formatValue(cashProportion*taxBaseSpecial)
                + "_" + turnover_field
                + "_" + cert_sn
                + "_" + chainValue;

        return sAddInfo;
    }

    protected String encryptTurnover(long ticketNumber, long turnover) throws GeneralSecurityException
    {
        try {
            // The IV source string is the register ID directly followed by the ticket number. For
            // example, "K1" and 42 give "K142".
            String IVUTF8StringRepresentation = registerID + ticketNumber;
            MessageDigest messageDigest = MessageDigest.getInstance(rkSuite.getHashAlgorithmForPreviousSignatureValue());
            byte[] hashValue = messageDigest.digest(IVUTF8StringRepresentation.getBytes(Charset.forName("UTF-8")));
            // The IV is the first 16 bytes of the hash of register id and ticket number
            byte[] concatenatedHashValue = new byte[16];
            // The hash must be at least 16 bytes long, otherwise arraycopy throws.
            System.arraycopy(hashValue, 0, concatenatedHashValue, 0, 16);
            return AESUtil.encryptCTR(concatenatedHashValue, turnover, turnoverKey);
        } catch (NoSuchProviderException | IllegalBlockSizeException | NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | BadPaddingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * Calculates the signature value of the previous receipt.
     * @param ticket The previous receipt
     * @return The Base64 encoded leading bytes of the hash of the previous
     * receipt's JWS representation, or of the register id if there is no
     * signed previous receipt.
     */
    protected String calculateSignatureValuePreviousReceipt(Ticket ticket) throws GeneralSecurityException, FiscalSignatureFatalException
    {
        try {
            String inputForChainCalculation;

            // The first receipt, or one whose predecessor is unsigned, chains to the register ID.
            if ( ticket == null || ticket.getSignature() == null) {
                inputForChainCalculation = registerID;
            }
            else {
                try {
                    // The stored QR signature is converted back to its JWS form before hashing;
                    // malformed values are fatal.
                    inputForChainCalculation = CashBoxUtils.getJWSCompactRepresentationFromQRMachineCodeRepresentation(ticket.getSignature());
                } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
                    throw new FiscalSignatureFatalException("cannot chain ticket " + ticket.getNumber(), e);
                }
            }

            MessageDigest md = MessageDigest.getInstance(rkSuite.getHashAlgorithmForPreviousSignatureValue());
            md.update(inputForChainCalculation.getBytes(Charset.forName("UTF-8")));
            byte[] digest = md.digest();

            int bytesToExtract = rkSuite.getNumberOfBytesExtractedFromPrevSigHash();
            byte[] conDigest = new byte[bytesToExtract];
            // Only the suite's leading digest bytes are chained, so the digest must be at least
            // that long.
            System.arraycopy(digest, 0, conDigest, 0, bytesToExtract);

            return Base64.encodeBasic(conDigest);
        }
        catch ( NoSuchAlgorithmException e) {
            throw new GeneralSecurityException(e);
        }
    }

    // TODO: Kann ersetzt werden mit einer rayonsweiten Cash Methode
    /**
     * Checks whether the given payment shall be added to the revenue
     * @param p Payment
     * @return boolean
     */
    protected boolean isCashPayment(Payment p)
    {
        // Vouchers ("ticket") and cash refunds count as cash. A payment with an unlisted or null
        // method is ignored.
        return Arrays.asList("cash", "cashrefund", "ticket").contains(p.getMethod());
    }

    private Long getPreviousTurnover(JTurnoverCounter tc, TURNOVER how_to_get_previous_turnover) throws FiscalSignatureFatalException {
        Long turnover;
        switch(how_to_get_previous_turnover) {
            case Normal:
                turnover = tc.getPreviousTurnover();
                break;
            case Properties:
                // Initial turnover is in cents. An empty value means 0; "ALL" or "HOST" sums
                // existing tickets; any other value must parse as a long.
                String method = AppConfig.getInstance().getProperty("fiscal.at.initial_turnover");
                switch ( method ) {
                    case "":
                        turnover = 0L;
                        break;
                    case "ALL":
                    case "HOST":
                        turnover = tc.getTurnoverFromTicketlines(method);
                        break;
                    default:
                        try {
                            turnover = Long.parseLong(method);
                        } catch (NumberFormatException numberFormatException) {
                            Logger.getLogger(this.getClass()).warn(
                                    "fiscal.at.tax_assignment cannot be parsed");
                            // An unparsable value starts the counter at 0 instead of aborting the
                            // start receipt.
                            turnover = 0L;
                        }
                        
                }
                break;
            default:
                Logger.getLogger(this.getClass()).error(
                        "Internal error: no turnover retrieval method");
                throw new FiscalSignatureFatalException();
        }
        return turnover;

    }
}
