/*
 * Holds one response header as a name and value pair, one per header line.
 */
package com.obdario.common.api;

import android.util.Pair;

public class ApiHeader {

    private Pair<String, String> header;

    public ApiHeader(String name, String value) {
        header = new Pair<>(name, value);
    }
}
