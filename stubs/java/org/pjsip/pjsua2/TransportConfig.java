// Part of the small working replacement for PJSIP's Java binding (pjsua2), which no registry serves:
// PJSIP's names as this project calls them; SIP itself is handed to JAIN-SIP (see Endpoint).
package org.pjsip.pjsua2;

/** A transport's local port (0: any free one) and QoS type. */
public class TransportConfig {
    private long port;
    private pj_qos_type qosType = pj_qos_type.PJ_QOS_TYPE_BEST_EFFORT;

    public void setPort(long port) { this.port = port; }
    public long getPort() { return port; }
    public void setQosType(pj_qos_type type) { qosType = type; }
    public pj_qos_type getQosType() { return qosType; }
}
