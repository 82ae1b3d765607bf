package org.drareria.backoffice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.drareria.basic.BasicException;

/**
 * Requests to the backoffice server over HTTP. Vouchers: POST &lt;uri&gt;/activate with the form
 * fields code and user; the answer's body is "OK" or the reason the voucher can't be activated
 * (e.g. "unknown", "used").
 */
public class JBackofficeRequests {

    private final String m_uri;

    public JBackofficeRequests(String uri) {
        m_uri = uri;
    }

    /**
     * @return "OK", or the backoffice's reason for refusing the voucher
     * @throws BasicException when the backoffice can't be reached or fails
     */
    public String activateVoucher(String code, String userId) throws BasicException {
        try {
            String body = "code=" + URLEncoder.encode(code, "UTF-8") + "&user="
                    + URLEncoder.encode(String.valueOf(userId), "UTF-8");
            HttpURLConnection con = (HttpURLConnection) new URL(m_uri + "/activate").openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new BasicException("Backoffice answered " + con.getResponseCode() + " " + con.getResponseMessage());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    answer.write(buf, 0, n);
                }
            }
            return answer.toString("UTF-8").trim();
        } catch (IOException e) {
            throw new BasicException(e);
        }
    }
}
