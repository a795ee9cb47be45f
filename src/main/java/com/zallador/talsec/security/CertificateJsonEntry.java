/*
 * Writes one X.509 certificate into a JSON object under a fixed key, converted by the inherited
 * certificateToJson; JSONObject.put replaces any earlier value stored under that key.
 */
package com.zallador.talsec.security;

import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateJsonEntry extends CertificateReport {
    public final String jsonKey;
    public final X509Certificate certificate;

    public CertificateJsonEntry(String key, X509Certificate certificate) {
        this.jsonKey = key;
        this.certificate = certificate;
    }

    @Override
    public void accept(JSONObject o) throws JSONException {
        o.put(this.jsonKey, certificateToJson(this.certificate));
    }
}
