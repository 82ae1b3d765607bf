/*
 * Reads the signing certificate and its authority chain from a remote JSON signing service once,
 * at construction, and then signs each data string by posting it to the same service. Both calls
 * go through request, and the address, certificate and chain stay fixed for the module's life. If
 * the service cannot be reached or gives a bad answer, construction fails with
 * GeneralSecurityException, and the generator then falls back to its stopgap module.
 */
package org.drareria.fiscal.at;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.Base64;
import org.drareria.webservice.resources.ReturnCode;

/**
 * Signs through a remote signing service, the program's own web service (SignatureResource):
 * "GET drareria/Certificate" gives the certificate, "POST drareria/Sign/Plain" the signature.
 * The service's address is the setting fiscal.at.mobile.url, e.g. http://127.0.0.1:8080/.
 */
public class MobileJWSModule extends AbstractJWSModule {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String serviceUrl;
    private final X509Certificate signingCertificate;
    private final List<Certificate> certificateChain = new ArrayList<Certificate>();

    public MobileJWSModule() throws GeneralSecurityException {
        String url = AppConfig.getInstance().getProperty("fiscal.at.mobile.url");
        // A value without a trailing slash gets one, so the relative paths below join into one
        // address.
        serviceUrl = url.endsWith("/") ? url : url + "/";
        try {
            JSONObject answer = new JSONObject(request("drareria/Certificate", null));
            // optString yields an empty string when return_code is missing, so a missing code
            // fails the same way as a wrong one.
            if (!ReturnCode.OK.equals(answer.optString("return_code"))) {
                throw new GeneralSecurityException("Signing service gives no certificate: " + answer.optString("return_code"));
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            signingCertificate = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(Base64.decodeBasic(answer.getString("Signaturzertifikat"))));
            // The chain holds the signing certificate first, then the authorities in the order the
            // answer lists them.
            certificateChain.add(signingCertificate);
            JSONArray authorities = answer.getJSONArray("Zertifizierungsstellen");
            for (int i = 0; i < authorities.length(); i++) {
                certificateChain.add(factory.generateCertificate(
                        new ByteArrayInputStream(Base64.decodeBasic(authorities.getString(i)))));
            }
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            // JSON, I/O and decoding errors are wrapped here; certificate parsing errors are
            // already GeneralSecurityException subclasses and pass through unchanged.
            throw new GeneralSecurityException("Cannot get the certificate from the signing service " + serviceUrl, ex);
        }
        Logger.getLogger(getClass().getName()).info("Signing through " + serviceUrl + ", certificate "
                + signingCertificate.getSubjectX500Principal().getName() + " SerNo: " + signingCertificate.getSerialNumber());
    }

    @Override
    public Certificate getSigningCertificate() {
        return signingCertificate;
    }

    @Override
    public List<Certificate> getCertificateChain() {
        // Hands out a copy, so callers cannot change the module's own chain.
        return new ArrayList<Certificate>(certificateChain);
    }

    @Override
    protected String sign(String toBeSigned) throws GeneralSecurityException {
        try {
            JSONObject answer = new JSONObject(request("drareria/Sign/Plain", toBeSigned));
            // A non-OK code becomes an exception; in the generator's makeSignature any exception
            // leads to the stopgap signature.
            if (!ReturnCode.OK.equals(answer.optString("return_code"))) {
                throw new GeneralSecurityException("Signing service failed: " + answer.optString("return_code"));
            }
            return answer.getString("signature");
        } catch (IOException | JSONException ex) {
            throw new GeneralSecurityException("Cannot sign through " + serviceUrl, ex);
        }
    }

    /**
     * GET without a body, POST with one.
     */
    private String request(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(serviceUrl + path).openConnection();
        // Connecting and reading each give up after 10 seconds with an IOException, so a hung
        // service cannot block signing for longer.
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        c.setRequestProperty("Content-Type", "application/json");
        // Without a body the connection keeps its default method, GET.
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(UTF8));
            }
        }
        // The "\A" delimiter reads the whole response as one token. An empty response returns "",
        // which the JSONObject parse rejects. An error HTTP status makes getInputStream throw an
        // IOException.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
