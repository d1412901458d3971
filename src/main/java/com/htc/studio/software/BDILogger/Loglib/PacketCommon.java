/*
 * Holds the HTTP header names and code strings that identify a packet's source and type. LogLib
 * sends PKT_SOURCE_HANDSET under packetSource and HANDSET_LOG_PKT under packetType with each log
 * upload.
 */
package com.htc.studio.software.BDILogger.Loglib;

class PacketCommon {

    public static final String PARAM_PACKET_SOURCE = "packetSource";
    public static final String PARAM_PACKET_TYPE = "packetType";

    /**
     * Each constant carries the fixed string that getCode returns for use as a header value.
     */
    public static enum ParamPacketSource {
        PKT_SOURCE_HANDSET("6801"), PKT_SOURCE_WEB("6802"), PKT_SOURCE_DESKTOP(
                "6803");

        String code;

        public String getCode() {
            return code;
        }

        ParamPacketSource(String code) {
            this.code = code;
        }
    }

    /**
     * Follows the same pattern as ParamPacketSource: getCode returns the string given to the
     * constructor.
     */
    public static enum ParamPacketType {
        HANDSET_LOG_PKT("11001"),
        HANDSET_POLICY_REQUEST_PKT("12011"),
        HANDSET_POLICY_RESOPONSE_PKT("12012"),
        HANDSET_POLICY_ACKNOWLEDGE_PKT("12021"),
        MGMT_POLICY_READ_REQUEST_PKT("12031"),
        MGMT_POLICY_READ_RESPONSE_PKT("12032"),
        MGMT_POLICY_DETAIL_READ_REQUEST_PKT("12041"),
        MGMT_POLICY_DETAIL_READ_RESPONSE_PKT("12042"),
        MGMT_POLICY_WRITE_REQUEST_PKT("12051"),
        MGMT_POLICY_WRITE_RESPONSE_PKT("12052");

        String code;

        public String getCode() {
            return code;
        }

        ParamPacketType(String code) {
            this.code = code;
        }
    }
}
