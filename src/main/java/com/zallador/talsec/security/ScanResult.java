/*
 * Pairs a CertificateData result with an optional ProgressListener and declares callback
 * interfaces for completion, start and error, and progress. The one-argument constructor leaves
 * listener null, so callers of getListener must handle null.
 */
package com.zallador.talsec.security;

public class ScanResult {
    public final CertificateData result;
    public final ProgressListener listener;
    public interface CompletionListener { public void onComplete(); }

    public interface ResultListener { public void onStart(); public void onError(String msg); }

    public interface ProgressListener { public String getTitle(); public void setProgress(int progress); public String getSummary(); }
    public ScanResult(CertificateData result){
        this.result = result;
        listener = null;
    }
    public CertificateData getResult(){return result;}
    public ProgressListener getListener(){return listener;}

    public ScanResult(CertificateData result, ProgressListener listener){
        this.result = result;
        this.listener = listener;
    }
}
