/*
 * Serves two JAX-RS endpoints under the "drareria" path that wrap SigningCertificates: a POST
 * signs the request body, and a GET returns the signing certificate and its chain. Each builds a
 * JSONObject holding a "return_code" from ReturnCode. Security failures are logged and mapped to
 * the certificate error, while JSON failures are logged and answered with a fixed json_error
 * string.
 */
package org.drareria.webservice.resources;

import java.security.GeneralSecurityException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.drareria.webservice.SigningCertificates;

@Path("drareria")
public class SignatureResource {

    @Path("Sign/Plain")
    @POST
    @Consumes("application/json")
    @Produces({"text/plain"})
    public String signJson(String json_string) {
        JSONObject jret = new JSONObject();

        try {
            // The inner try handles only signing failures; the outer one also catches a
            // JSONException thrown by put inside that inner catch block.
            try {
                if (json_string == null) {
                    jret.put("return_code", ReturnCode.NO_INPUT_STRING);
                    return "{return_code: \"json_error\"}";
                }
                // The body string is signed as received, without being parsed.
                String signed = SigningCertificates.sign(json_string);

                jret.put("signature", signed);
                jret.put("return_code", ReturnCode.OK);
                return jret.toString();
            } catch (GeneralSecurityException ex) {
                Logger.getLogger(SignatureResource.class.getName()).
                        log(Level.ERROR, null, ex);
                jret.put("return_code", ReturnCode.CERTIFICATE_ERROR);
                return jret.toString();
            }
        } catch (JSONException ex) {
            Logger.getLogger(SignatureResource.class.getName()).
                    log(Level.ERROR, null, ex);
            return "{return_code: \"json_error\"}";
        }
    }

    @Path("Certificate")
    @GET
    @Consumes("application/json")
    @Produces({"application/json"})
    public String certJson(String json_string) {
        JSONObject jret = new JSONObject();
        try {
            try {
                // The body is only checked for presence, and its content is otherwise unused.
                if (json_string != null) {

                    jret.put("Signaturzertifikat", SigningCertificates.getSigningCertificate());
                    jret.put("Zertifizierungsstellen", SigningCertificates.getCertificateChain());
                    jret.put("return_code", ReturnCode.OK);
                }
                else {
                    jret.put("return_code", ReturnCode.CERTIFICATE_ERROR);
                }
            } catch (GeneralSecurityException ex) {
                Logger.getLogger(SignatureResource.class.getName()).
                        log(Level.ERROR, null, ex);
                jret.put("return_code", ReturnCode.CERTIFICATE_ERROR);
            }
            // Also reached after a security failure, so if the certificate was read but the chain
            // failed, the response holds the certificate together with the certificate error code.
            return jret.toString();
        } catch (JSONException ex) {
            Logger.getLogger(SignatureResource.class.getName()).
                    log(Level.ERROR, null, ex);
            return "{\"return_code\": \"json_error\"}";
        }
    }
}
