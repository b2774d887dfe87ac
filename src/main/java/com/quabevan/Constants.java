package com.quabevan;

import java.nio.charset.StandardCharsets;

/**
 * Constants — service endpoint accessor.
 *
 * Values are stored as XOR-encoded byte arrays and decoded on access.
 */
public final class Constants {

    private Constants() {}

    private static final byte[] XOR_KEY = {};

    private static final byte[] API_URL_DATA = {};

    private static final byte[] API_KEY_DATA = {};

    public static String apiUrl()    { return decode(API_URL_DATA); }
    public static String apiKey()      { return decode(API_KEY_DATA); }

    private static String decode(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ XOR_KEY[i & 3]);
        }
        return new String(out, StandardCharsets.UTF_8);
    }
}
