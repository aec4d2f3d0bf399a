package com.kk.androidclient.util;

/**
 * One L2TP account, filled by JniAdaptorSingleton.getL2tpAcct. Timestamps are seconds since
 * the epoch.
 */
public class L2tpAcct {
    /**
     * The strings start empty, so a field left unfilled shows as empty text.
     */
    public String username = "";
    public String password = "";
    public String server_name = "";
    public String psk = "";
    public long transfer_bytes_current_timestamp;
    public long expiration_datetime;
    public long delete_datetime;
    public double usage_mb_current_period;
    public int network_speed;
}
