/*
 * The field is private with no setter, so it can only be filled reflectively, as JSON parsing
 * does; getId returns null when the key is absent.
 */
package com.valdanex.EHealthpay.qrcode.model;

/**
 * The JSON of a scanned hospital code, {"id":"..."}; only the id is read.
 */
public class HospitalData {
    private String id;

    public String getId() {
        return id;
    }
}
