/*
 * Stand-in for the client of the EET client library, which can't be had here. It builds the
 * request for a sale with its control codes: PKP = RSA-SHA256 signature, with the client key, of
 * dic_popl|id_provoz|id_pokl|porad_cis|dat_trzby|celk_trzba (Base64), BKP = SHA-1 of the PKP
 * bytes as 40 upper-case hex digits in 5 groups of 8 joined by '-'. It sends the request as the
 * RequestSerializer text in an HTTP POST to the endpoint URL (see EndpointType) and takes the
 * answer body as the FIK.
 */
package cz.tomasdvorak.eet.client;

import cz.etrzby.xml.TrzbaDataType;
import cz.etrzby.xml.TrzbaType;
import cz.tomasdvorak.eet.client.config.CommunicationMode;
import cz.tomasdvorak.eet.client.config.EndpointType;
import cz.tomasdvorak.eet.client.dto.SubmitResult;
import cz.tomasdvorak.eet.client.exceptions.CommunicationException;
import cz.tomasdvorak.eet.client.exceptions.DataSigningException;
import cz.tomasdvorak.eet.client.persistence.RequestSerializer;
import cz.tomasdvorak.eet.client.security.ClientKey;
import cz.tomasdvorak.eet.client.security.ServerKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

public class EETClient {

    // EET expects an answer within 2 seconds.
    private static final int TIMEOUT_MS = 2000;

    private final ClientKey clientKey;
    /**
     * This stub stores the server key but never reads it, so the answer is taken as it comes. The
     * library uses the server key to check the signature of the EET answer.
     */
    private final ServerKey serverKey;

    EETClient(ClientKey clientKey, ServerKey serverKey) {
        this.clientKey = clientKey;
        this.serverKey = serverKey;
    }

    public TrzbaType prepareFirstRequest(TrzbaDataType data, CommunicationMode mode) throws DataSigningException {
        return prepare(data, true, mode == CommunicationMode.TEST);
    }

    public TrzbaType prepareRepeatedRequest(TrzbaType request) throws DataSigningException {
        return prepare(request.getData(), false, request.isOvereni());
    }

    public SubmitResult sendSync(TrzbaType request, EndpointType endpoint) throws CommunicationException {
        String url = endpoint.getWebserviceUrl();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            try {
                // The request goes out as RequestSerializer text in a form POST. The library sends
                // it instead as a signed SOAP message to the EET web service.
                out.write(RequestSerializer.toString(request).getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
            String body = in == null ? "" : read(in);
            if (status != HttpURLConnection.HTTP_OK) {
                throw new CommunicationException("EET service at " + url + " answered " + status + ": " + body, request, null);
            }
            return new SubmitResult(body.trim(), request.getBkp());
        } catch (IOException e) {
            throw new CommunicationException("Cannot send to EET service at " + url, request, e);
        }
    }

    private TrzbaType prepare(TrzbaDataType data, boolean first, boolean verification) throws DataSigningException {
        byte[] pkp = sign(data);
        return new TrzbaType()
                .withUuidZpravy(UUID.randomUUID().toString())
                .withDatOdesl(new Date())
                .withPrvniZaslani(first)
                .withOvereni(verification)
                .withData(data)
                .withPkp(Base64.getEncoder().encodeToString(pkp))
                .withBkp(bkp(pkp));
    }

    private byte[] sign(TrzbaDataType data) throws DataSigningException {
        if (data.getDicPopl() == null || data.getIdPokl() == null || data.getPoradCis() == null
                || data.getDatTrzby() == null || data.getCelkTrzba() == null) {
            throw new DataSigningException("Sale data lacks a field needed for the PKP");
        }
        String plain = data.getDicPopl()
                + "|" + data.getIdProvoz()
                + "|" + data.getIdPokl()
                + "|" + data.getPoradCis()
                + "|" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(data.getDatTrzby())
                + "|" + data.getCelkTrzba().setScale(2, RoundingMode.HALF_UP).toPlainString();
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(clientKey.getPrivateKey());
            signature.update(plain.getBytes(StandardCharsets.UTF_8));
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new DataSigningException("Cannot sign sale data", e);
        }
    }

    private static String bkp(byte[] pkp) throws DataSigningException {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-1").digest(pkp);
        } catch (GeneralSecurityException e) {
            throw new DataSigningException("Cannot compute BKP", e);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            if (i > 0 && i % 4 == 0) {
                sb.append('-');
            }
            sb.append(String.format("%02X", hash[i] & 0xff));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
