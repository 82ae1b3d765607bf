/*
 * Submits each closed ticket's sales data, split by tax category, to the fiscal service through an
 * EETClient, and writes the returned codes into the ticket's signature text. The constructor reads
 * all settings and builds the signing client before it publishes the instance, so a failed setup
 * leaves instance null and throws. makeSignature builds and sends the first request. When sending
 * fails, the serialized request is stored in the signature so that a Swing timer can later offer
 * to resend every ticket whose signature lacks a FIK code. The resend path reads the stored
 * request back through SignatureFormatterCZ.
 */
package org.drareria.fiscal.cz;

import cz.etrzby.xml.TrzbaDataType;
import cz.etrzby.xml.TrzbaType;
import cz.tomasdvorak.eet.client.EETClient;
import cz.tomasdvorak.eet.client.EETServiceFactory;
import cz.tomasdvorak.eet.client.config.CommunicationMode;
import cz.tomasdvorak.eet.client.config.EndpointType;
import cz.tomasdvorak.eet.client.dto.SubmitResult;
import cz.tomasdvorak.eet.client.exceptions.CommunicationException;
import cz.tomasdvorak.eet.client.exceptions.DataSigningException;
import cz.tomasdvorak.eet.client.exceptions.InvalidKeystoreException;
import cz.tomasdvorak.eet.client.persistence.RequestSerializer;
import cz.tomasdvorak.eet.client.security.ClientKey;
import cz.tomasdvorak.eet.client.security.ServerKey;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.basic.BasicException;
import org.drareria.fiscal.JSignatureGenerator;
import org.drareria.fiscal.exceptions.FiscalSignatureException;
import org.drareria.fiscal.exceptions.FiscalSignatureFatalException;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.Ticket;
import org.drareria.hibernate.formatters.TaxFormatter;
import org.drareria.hibernate.formatters.TicketFormatter;
import org.drareria.resources.AppConfig;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.util.AltEncrypter;

public class JSignatureGeneratorCZ extends JSignatureGenerator {

    protected final String taxID;
    protected final int premisesID;
    protected final String registerID = getRegister_id();
    /**
     * Set once in the constructor and used both for first submissions and for repeated requests
     * from the resend timer.
     */
    protected EETClient client;
    protected final EndpointType OPERATION_MODE;
    protected final CommunicationMode COMMUNICATION_MODE;
    /**
     * Maps a tax id, used as an array index, to a category name: "normal", "D2", "D3" or "null".
     * For example, with the default array, tax id 2 maps to "D3".
     */
    protected String[] fiscalTax;
    private Timer resendTimer;

    public JSignatureGeneratorCZ() throws BasicException {
        //read config values
        taxID = AppConfig.getInstance().getProperty("fiscal.cz.tax_id");
        // Any value other than a case-insensitive "true" selects the production endpoint.
        OPERATION_MODE = "true".equals(AppConfig.getInstance().getProperty("fiscal.cz.use_playground").toLowerCase()) ? EndpointType.PLAYGROUND : EndpointType.PRODUCTION;
        COMMUNICATION_MODE = "true".equals(AppConfig.getInstance().getProperty("fiscal.cz.verification_mode").toLowerCase()) ? CommunicationMode.TEST : CommunicationMode.REAL;
        fiscalTax = new String[]{"normal", "D2", "D3", "null"};
        String tax_assign = AppConfig.getInstance().getProperty("fiscal.cz.tax_assignment");
        if (!tax_assign.isEmpty()) {
            try {
                // A comma-separated setting replaces the default table in full, so its order must
                // follow the tax ids starting at 0.
                fiscalTax = tax_assign.split(",");
            } catch (Exception e) {
                Logger.getLogger(getClass()).warn("fiscal.cz.tax_assignment cannot be parsed, use default.");
            }

        }
        String clientCertificateFN = AppConfig.getInstance().getProperty("fiscal.cz.client_cert");
        String clientCertPassword = AppConfig.getInstance().getProperty("fiscal.cz.client_cert.password");
        if (clientCertificateFN != null && clientCertPassword != null) {
            // The text after the six-character "crypt:" prefix is decrypted with a key derived
            // from the certificate file name, so moving or renaming the certificate file changes
            // the key.
            if (clientCertPassword.startsWith("crypt:")) {
                //decrypt passphrase
                AltEncrypter cypher = new AltEncrypter("drareria" + clientCertificateFN);
                clientCertPassword = cypher.decrypt(clientCertPassword.substring(6));
            }
        }
        String rootCACertificateFN = AppConfig.getInstance().getProperty("fiscal.cz.root_ca");
        String responseCertificateFN = AppConfig.getInstance().getProperty("fiscal.cz.response_cert");
        // When no separate response certificate is configured, the root CA file is loaded twice,
        // once for each entry the ServerKey expects.
        if (responseCertificateFN.isEmpty()) {
            responseCertificateFN = rootCACertificateFN;
        }
        //initialize signing client
        try {
            premisesID = Integer.parseInt(AppConfig.getInstance().getProperty("fiscal.cz.premises_id"));
            ClientKey clientKey = ClientKey.fromFile(clientCertificateFN, clientCertPassword);
            ServerKey serverKey = ServerKey.fromInputStream(new InputStream[]{new FileInputStream(rootCACertificateFN), new FileInputStream(responseCertificateFN)});
            client = EETServiceFactory.getInstance(clientKey, serverKey);
        } catch (InvalidKeystoreException | NumberFormatException | FileNotFoundException | NullPointerException ex) {
            // Clears any previously published instance so that a failed setup leaves no usable
            // generator behind.
            instance = null;
            Logger.getLogger(this.getClass().getName()).log(Level.ERROR, "Cannot instantiate SignatureGenerator.CZ", ex);
            throw new FiscalSignatureFatalException("Cannot instantiate SignatureGenerator.CZ", ex);
        }
        // The timer starts only after the client exists, because resending uses it.
        startResendTimer();
        instance = this;
    }

    @Override
    public String getMaintenancePanel() {
        return null;
    }

    @Override
    public String getConfigPanel() {
        return JPanelConfigCryptoCZ.class.getName();
    }

    @Override
    protected void makeSignature(Ticket oTicket, StringBuilder sSignature) throws FiscalSignatureException, FiscalSignatureFatalException, GeneralSecurityException {
        TicketFormatter ticketFormatter = new TicketFormatter(oTicket);
        double taxNormal = 0.0;
        double taxD2 = 0.0;
        double taxD3 = 0.0;
        double taxBaseNormal = 0.0;
        double taxBaseD2 = 0.0;
        double taxBaseD3 = 0.0;
        double taxBaseNull = 0.0;
        double taxable_sum = 0.0;
        try {
            for (TaxFormatter taxFormatter : ticketFormatter.getTaxes()) {
                switch (fiscalTax[taxFormatter.getTaxId()]) {
                    case "normal":
                        taxBaseNormal += ticketFormatter.getTotalByTax(taxFormatter);
                        taxNormal += ticketFormatter.getTaxSum(taxFormatter);
                        break;
                    case "D2":
                        taxBaseD2 += ticketFormatter.getTotalByTax(taxFormatter);
                        taxD2 += ticketFormatter.getTaxSum(taxFormatter);
                        break;
                    case "D3":
                        taxBaseD3 += ticketFormatter.getTotalByTax(taxFormatter);
                        taxD3 += ticketFormatter.getTaxSum(taxFormatter);
                        break;
                    case "null":
                        taxBaseNull += ticketFormatter.getTotalByTax(taxFormatter);
                        break;
                    default:
                        throw new FiscalSignatureFatalException("fiscal.cz.tax_assignment contains invalid entries");
                }
                // Adds every category, including "null", to the sum that is checked against the
                // ticket total.
                taxable_sum += ticketFormatter.getTotalByTax(taxFormatter);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new FiscalSignatureFatalException("Too few tax entries in fiscal.cz.tax_assignment");
        }

        //check aggregation
        double ticketTotal = oTicket.calculateTotal();
        // A mismatch is only logged; the ticket total is still sent as the overall amount.
        if (ticketTotal != taxable_sum) {
            Logger.getLogger(getClass().getName()).warn("Fiscal total tax (" + ticketTotal
                    + ") does not match sum of taxes (" + taxable_sum
                    + "), Ticket number: " + oTicket.getNumber());
        }
        TrzbaDataType data = new TrzbaDataType()
                .withDicPopl(taxID)
                .withIdProvoz(premisesID)
                .withIdPokl(registerID)
                .withPoradCis(String.valueOf(oTicket.getNumber()))
                .withDatTrzby(oTicket.getDateClose())
                .withCelkTrzba(BigDecimal.valueOf(oTicket.calculateTotal()).setScale(2, BigDecimal.ROUND_HALF_UP));
        
        //add available taxes
        if (taxBaseNormal != 0.0) {
            data = data
                    .withDan1(BigDecimal.valueOf(taxNormal).setScale(2, BigDecimal.ROUND_HALF_UP))
                    .withZaklDan1(BigDecimal.valueOf(taxBaseNormal).setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        if (taxBaseD2 != 0.0) {
            data = data
                    .withDan2(BigDecimal.valueOf(taxD2).setScale(2, BigDecimal.ROUND_HALF_UP))
                    .withZaklDan2(BigDecimal.valueOf(taxBaseD2).setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        if (taxBaseD3 != 0.0) {
            data = data.withDan3(BigDecimal.valueOf(taxD3).setScale(2, BigDecimal.ROUND_HALF_UP))
                    .withZaklDan3(BigDecimal.valueOf(taxBaseD3).setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        if (taxBaseNull != 0.0) {
            data = data.withZaklNepodlDph(BigDecimal.valueOf(taxBaseNull).setScale(2, BigDecimal.ROUND_HALF_UP));
        }

        //sign data
        TrzbaType request;
        try {
            request = client.prepareFirstRequest(data, COMMUNICATION_MODE);
        } catch (DataSigningException e) {
            // A signing failure is fatal because no request exists that could be stored for a
            // later resend.
            throw new FiscalSignatureFatalException(e);
        }
        SubmitResult result;
        try {
            result = client.sendSync(request, OPERATION_MODE);
            // Each line starts with a three-letter code and a colon, which is the layout
            // SignatureFormatterCZ splits on.
            sSignature.append("FIK:").append(result.getFik());
            sSignature.append('\n');
            sSignature.append("BKP:").append(result.getBKP());
        } catch (CommunicationException e) {
            sSignature.append("PKP:").append(e.getPKP());
            sSignature.append('\n');
            sSignature.append("BKP:").append(e.getBKP());
            sSignature.append('\n');
            sSignature.append("SER:");
            // The whole signed request is kept so that resendTickets can send it again without
            // rebuilding it from the ticket.
            sSignature.append(RequestSerializer.toString(request));
            throw new FiscalSignatureException(e);
        }
    }

    private List<Ticket> getTicketsToResend() {
        // Selects every ticket whose signature does not start with FIK, which covers tickets whose
        // first send failed.
        String queryString = "from Ticket where signature not like 'FIK%'";
        return HibernateUtil.getSession().createQuery(queryString).list();
    }

    private long countTicketsToResend() {
        String queryString = "select count(*) from Ticket where signature not like 'FIK%'";
        return (Long) HibernateUtil.getSession().createQuery(queryString).uniqueResult();
    }

    private void resendTickets() {
        // Tickets are handled one at a time, so one failure does not stop the rest.
        List<Ticket> resendables = getTicketsToResend();
        for (int i = 0; i < resendables.size(); i++) {
            Ticket t = resendables.get(i);
            StringBuilder sSignature = new StringBuilder();
            SignatureFormatterCZ sf = new SignatureFormatterCZ(t);
            TrzbaType request_data;
            try {
                request_data = RequestSerializer.fromString(sf.getSER());
            } catch (Exception e) {
                //no (valid) serialized data available
                continue;
            }
            try {
                // Reuses the stored request as a repeated submission rather than signing the
                // ticket data again.
                TrzbaType request = client.prepareRepeatedRequest(request_data);
                SubmitResult result = client.sendSync(request, OPERATION_MODE);
                sSignature.append("FIK:").append(result.getFik());
                sSignature.append('\n');
                sSignature.append("BKP:").append(result.getBKP());
                // Overwriting the signature with a FIK line removes the ticket from the next
                // resend query.
                t.setSignature(sSignature.toString());
                t.save();
            } catch (CommunicationException | BasicException e) {
                // On failure the ticket keeps its old signature and stays queued for the next
                // timer round.
                Logger.getLogger(JSignatureGeneratorCZ.class.getName()).log(Level.WARN, "Resending ticket failed. ReceiptNr: " + t.getVisibleId());
            } catch (DataSigningException ex) {
                Logger.getLogger(JSignatureGeneratorCZ.class.getName()).log(Level.WARN, "Resending ticket failed. ReceiptNr: " + t.getVisibleId(), ex);
            }
        }
    }

    private void startResendTimer() {
        String resend = AppConfig.getInstance().getProperty("fiscal.cz.resend_interval");
        // A value starting with "cron:" turns off the built-in timer.
        if (!resend.startsWith("cron:")) {
            int resend_interval;
            try {
                resend_interval = Integer.parseInt(resend);
            } catch (NumberFormatException numberFormatException) {
                // If the value cannot be parsed, the interval falls back to 120 minutes, which is
                // 7,200,000 ms.
                resend_interval = 120;
            }
            resendTimer = new Timer(resend_interval * 60 * 1000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    //check if tickets need to be resent, show number
                    long nr_tickets = countTicketsToResend();
                    int answer = JOptionPane.NO_OPTION;
                    // The dialog appears only when at least one ticket is pending, and resending
                    // happens only after the user confirms.
                    if (nr_tickets > 0) {
                        answer = JOptionPane.showConfirmDialog(null, AppLocal.getInstance().getIntString("message.resendtickets", nr_tickets), null, JOptionPane.YES_NO_OPTION);
                    }
                    if (answer == JOptionPane.YES_OPTION) {
                        resendTickets();
                    }
                }
            });
            // The first check runs 20 seconds after startup, and later checks follow the
            // configured interval.
            resendTimer.setInitialDelay(20000);
            resendTimer.start();
        }
    }

    @Override
    public Double calculateTurnoverDouble(Ticket oTicket) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
