package org.drareria.tpv.payment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.drareria.gui.AppView;
import org.drareria.hibernate.Customer;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.Payment;
import org.drareria.resources.AppLocal;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member account service, at the address of the setting membercardURL: GET
 * &lt;membercardURL&gt;/&lt;card number&gt; answers the card's account records as a JSON array,
 * newest first (only the newest without ?report=true); 404 for an unknown card.
 */
public class PaymentGatewayMemberCard implements PaymentGateway {

    private static final Logger logger = Logger.getLogger(PaymentGatewayMemberCard.class.getName());

    private static final int TIMEOUT = 10000;

    private final String m_sURL;

    public PaymentGatewayMemberCard(AppView app) {
        m_sURL = app.getProperty("membercardURL");
    }

    /**
     * Asks for the card's account. If it has records, the enquiry is OK: the records are the JSON
     * string, the holder is the customer of the newest one, the closing balance its balance.
     * Else the message says why.
     */
    @Override
    public void transmit(PaymentInfoMembercard payinfo) {
        payinfo.setEnquiryOK(false);
        payinfo.setJsonString(null);
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(m_sURL + "/" + URLEncoder.encode(payinfo.getCardNumber(), "UTF-8")
                    + (payinfo.isPrintReport() ? "?report=true" : "")).openConnection();
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                payinfo.setMessage(AppLocal.getInstance().getIntString("message.membercardunknown", payinfo.getCardNumber()));
                return;
            }
            String answer = readAll(con.getInputStream());
            JSONArray records = new JSONArray(answer);
            if (records.length() == 0) {
                payinfo.setMessage(AppLocal.getInstance().getIntString("message.membercardnorecords", payinfo.getCardNumber()));
                return;
            }
            JSONObject newest = records.getJSONObject(0);
            Customer customer = HibDAOFactory.getCustomerDAO().get(newest.getString("customer_id"));
            payinfo.setHolderName(customer == null ? null : customer.getName());
            payinfo.setClosingBalance(String.valueOf(newest.getDouble("balance")));
            payinfo.setJsonString(answer);
            payinfo.setMessage(null);
            payinfo.setEnquiryOK(true);
        } catch (IOException ex) {
            logger.warn("Member account service " + m_sURL + ": " + ex);
            payinfo.setMessage(AppLocal.getInstance().getIntString("message.membercardnoservice"));
        } catch (JSONException ex) {
            logger.warn("Member account service " + m_sURL + " answered no account records: " + ex.getMessage());
            payinfo.setMessage(AppLocal.getInstance().getIntString("message.membercardnoservice"));
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Member cards pay nothing through this gateway.
     */
    @Override
    public void execute(PaymentInfoMagcard payinfo) {
        payinfo.paymentError(AppLocal.getInstance().getIntString("message.paymenttypenotsupported",
                payinfo.getTransactionType().toString()));
    }

    @Override
    public Boolean cancelPayment(Payment payment) {
        return false;
    }

    @Override
    public boolean supportsReconciliation() {
        return false;
    }

    @Override
    public Boolean reconciliate() {
        return false;
    }

    @Override
    public Boolean reconciliateWithClosure() {
        return false;
    }

    /**
     * @return null: there is no payment panel for member cards
     */
    @Override
    public PaymentPanel getInfoMagcardFactory(JPaymentNotifier notifier) {
        return null;
    }
}
