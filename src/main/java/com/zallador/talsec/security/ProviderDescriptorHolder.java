package com.zallador.talsec.security;

public class ProviderDescriptorHolder {
    public final String[] labels;
    public final String[] entries;
    public final String[] extras;
    public final String path;
    public final String name;
    public final String firstEntry;
    public final String value;

    public ProviderDescriptorHolder(String name, DebugFlags.ScanOptions config, String value, String path) {
        this.name = name;
        this.labels = config.getCertificateHashes();
        this.value = value;
        this.entries = config.getPackageNames();
        this.extras = config.getAlternativeStores() != null ? config.getAlternativeStores() : new String[0];
        this.path = path;
        this.firstEntry = entries.length > 0 ? entries[0] : null;
    }

    public String[] getLabels() {
        return labels;
    }

    public String[] getEntries() {
        return entries;
    }

    public String[] getExtras() {
        return extras;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getFirstEntry() {
        return firstEntry;
    }

    public String getValue() {
        return value;
    }
}
