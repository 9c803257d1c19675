package com.normetor.sdk.android.execute;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Packs the joined request parameters for the data service: the query string that follows
 * "api?" and "initapi?" is "p=" and the URL-safe Base64 of the UTF-8 parameters, without padding.
 */
public final class LibJuheSDK {

    public static String Encrypt(String params) {
        // The URL-safe alphabet without padding leaves no '+', '/' or '=' in the value, so it
        // needs no URL escaping.
        return "p=" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(params.getBytes(StandardCharsets.UTF_8));
    }

}
