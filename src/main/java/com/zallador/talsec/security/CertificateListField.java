/*
 * Turns a list of X.509 certificates into one JSON array field: each certificate becomes JSON
 * through the inherited certificateToJson, and the array is written into a caller-supplied object
 * under fieldName.
 */
package com.zallador.talsec.security;

import java.security.cert.X509Certificate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificateListField extends CertificateReport {
    public final List<X509Certificate> certificates;
    public final String fieldName;

    public CertificateListField(String fieldName, List<X509Certificate> certificates) {
        this.fieldName = fieldName;
        this.certificates = certificates;
    }

    /**
     * Null entries are skipped, not written as null. An empty list still puts an empty array under
     * fieldName, and any earlier value under that name is replaced.
     */
    @Override
    public void accept(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        for (X509Certificate certificate : this.certificates) {
            if (certificate != null) {
                array.put(certificateToJson(certificate));
            }
        }
        json.put(this.fieldName, array);
    }
}
