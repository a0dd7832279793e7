package com.branovex.android.network;

/**
 * Internal interface allowing DataSources to support setting HTTP headers.
 */
interface HeaderModifier {
    /**
     * A header set here applies to later opens until it is cleared.
     */
    void setHeader(String name, String value);
    void clearHeader(String name);
    void clearAllHeaders();
}
