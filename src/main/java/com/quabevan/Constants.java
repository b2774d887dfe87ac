package com.quabevan;

import java.nio.charset.StandardCharsets;

/**
 * Constants — service endpoint accessor.
 *
 * Values are stored as XOR-encoded byte arrays and decoded on access.
 */
public final class Constants {

    private Constants() {}

    private static final byte[] XOR_KEY = {77, 67, 83, 76};

    private static final byte[] API_URL_DATA = {37, 55, 39, 60, 62, 121, 124, 99, 33, 44, 52, 63, 99, 48, 54, 62,
            59, 42, 48, 41, 99, 38, 43, 45, 32, 51, 63, 41};

    private static final byte[] API_KEY_DATA = {};

    /** The system property mcsl.api-url where it is set (a HasteLog on this machine), else the endpoint. */
    public static String apiUrl()    { return System.getProperty("mcsl.api-url", decode(API_URL_DATA)); }
    public static String apiKey()      { return decode(API_KEY_DATA); }

    private static String decode(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ XOR_KEY[i & 3]);
        }
        return new String(out, StandardCharsets.UTF_8);
    }
}
