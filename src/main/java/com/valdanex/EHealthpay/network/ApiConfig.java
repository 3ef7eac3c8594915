package com.valdanex.EHealthpay.network;

import com.valdanex.EHealthpay.utils.AesCrypto;

import app.config.BuildConfig;

/**
 * 伺服器網址與驗證參數。伺服器根網址取自系統屬性 ROOT_PROPERTY，未設定時指向本機。
 */
public class ApiConfig {
    public static final String ROOT_PROPERTY = "ehealthpay.api.root";
    // 測試模式：畫面顯示驗證碼
    public static boolean enabled = BuildConfig.ENABLE_TEST_MODE;
    // 最近一次取得的時間戳，createSignature 以它簽章
    private static String timestamp = "";

    public static String getRootUrl() {
        return System.getProperty(ROOT_PROPERTY, "http://127.0.0.1:8080/");
    }

    public static String getPathPairUrl() {
        return getRootUrl() + "%s/%s";
    }

    public static String getActionUrlTemplate() {
        return getRootUrl() + "%s/?action=%s";
    }

    public static String getFileUrl() {
        return getRootUrl() + "%s";
    }

    // 首頁橫幅
    public static String getOriginUrl() {
        return getRootUrl() + "banner/";
    }

    // 掃碼付款等候頁，%s 為訂單編號
    public static String getQrWaitUrl() {
        return getRootUrl() + "payment/?action=wait&order=%s";
    }

    public static String getCurrentTimestamp() {
        timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        return timestamp;
    }

    // 簽章：以協定金鑰加密時間戳，伺服器解開後須與時間戳相同
    public static String createSignature() throws Exception {
        return AesCrypto.encrypt(timestamp);
    }
}
