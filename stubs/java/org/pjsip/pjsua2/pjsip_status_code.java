// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A SIP status code. One instance a code, so instances compare with ==. */
public final class pjsip_status_code {
    private static final Map<Integer, pjsip_status_code> CODES = new ConcurrentHashMap<>();
    public static final pjsip_status_code PJSIP_SC_TRYING = named(100, "PJSIP_SC_TRYING");
    public static final pjsip_status_code PJSIP_SC_RINGING = named(180, "PJSIP_SC_RINGING");
    public static final pjsip_status_code PJSIP_SC_OK = named(200, "PJSIP_SC_OK");
    public static final pjsip_status_code PJSIP_SC_FORBIDDEN = named(403, "PJSIP_SC_FORBIDDEN");
    public static final pjsip_status_code PJSIP_SC_NOT_FOUND = named(404, "PJSIP_SC_NOT_FOUND");
    public static final pjsip_status_code PJSIP_SC_REQUEST_TIMEOUT = named(408, "PJSIP_SC_REQUEST_TIMEOUT");
    public static final pjsip_status_code PJSIP_SC_BUSY_HERE = named(486, "PJSIP_SC_BUSY_HERE");
    public static final pjsip_status_code PJSIP_SC_REQUEST_TERMINATED = named(487, "PJSIP_SC_REQUEST_TERMINATED");
    public static final pjsip_status_code PJSIP_SC_SERVICE_UNAVAILABLE = named(503, "PJSIP_SC_SERVICE_UNAVAILABLE");
    public static final pjsip_status_code PJSIP_SC_DECLINE = named(603, "PJSIP_SC_DECLINE");

    private final int value;
    private final String name;

    private pjsip_status_code(int value, String name) {
        this.value = value;
        this.name = name;
    }

    private static pjsip_status_code named(int value, String name) {
        pjsip_status_code code = new pjsip_status_code(value, name);
        CODES.put(value, code);
        return code;
    }

    public static pjsip_status_code swigToEnum(int value) {
        return CODES.computeIfAbsent(value, v -> new pjsip_status_code(v, "PJSIP_SC_" + v));
    }

    public int swigValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
