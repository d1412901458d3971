/*
 * Sends handset log packets to a log server and fetches logger policy from a policy server, both
 * through HttpSender with one shared timeout. sendLogEnvelope checks the packet, serializes it and
 * POSTs it with source and type headers from PacketCommon. getLoggerPolicy builds a query URL,
 * issues a GET and parses the JSON body into a PolicyResponse. Each request reads its server URL
 * from system properties at call time and then overwrites totalUploadSize and totalDownloadSize.
 */
package com.htc.studio.software.BDILogger.Loglib;

import com.htc.studio.pomelo.log.HandsetLogPKT;
import com.htc.studio.software.BDILogger.Log;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class LogLib {

    private static final String LOG_SERVER_HOST = "https://log-server.example:443";
    private static final String POLICY_SERVER_HOST = "http://policy-server.example:7000/api/appstatusdetail";
    /** JVM system properties that, when set, replace the two server URLs above (read on each request). */
    public static final String LOG_SERVER_PROPERTY = "bdilogger.logServerUrl";
    public static final String POLICY_SERVER_PROPERTY = "bdilogger.policyServerUrl";
    private String getServerHost() {
        return System.getProperty(LOG_SERVER_PROPERTY, LOG_SERVER_HOST);
    }
    
    private String getPolicyServerHost() {
        return System.getProperty(POLICY_SERVER_PROPERTY, POLICY_SERVER_HOST);
    }

    private int timeout = 30000;    
    
    /**
     * These are not accumulated: each request assigns both fields from its own HttpSender result.
     * After a failed validation they keep the previous request's values.
     */
    public int totalDownloadSize = 0;
    public int totalUploadSize = 0;
    
    /**
     * Holds the parsed result of getLoggerPolicy. Fields stay at their defaults (null strings,
     * logger enabled) for any step not reached, so a non-200 reply leaves only HttpStatusCode set.
     */
    public static class PolicyResponse{
        public int HttpStatusCode;
        public String policyStatusCode;
        public String policyVersion;
        public boolean policyEnableLogger = true;
        
        /**
         * UPDATE_FOUND, UP_TO_DATE and NOT_FOUND are normal answers, so NOT_FOUND is not an error
         * here, and any other text returns true. policyStatusCode must be non-null before this or
         * isUpdateToDate is called.
         */
        public boolean hasError(){
            return !policyStatusCode.equals(POLICY_STATUS_UPDATE_FOUND) &&
                   !policyStatusCode.equals(POLICY_STATUS_UP_TO_DATE) &&
                   !policyStatusCode.equals(POLICY_STATUS_NOT_FOUND);
        }
        
        public boolean isUpdateToDate(){
            return policyStatusCode.equals(POLICY_STATUS_UP_TO_DATE);
        }
        
        public static final String POLICY_STATUS_UPDATE_FOUND = "UPDATE_FOUND";
        public static final String POLICY_STATUS_UP_TO_DATE = "UP_TO_DATE";
        public static final String POLICY_STATUS_NOT_FOUND = "NOT_FOUND";
    }

    /**
     * Names the integer codes that sendLogEnvelope returns and getLoggerPolicy compares against.
     * Only SUCCESS and INVALIDPARAM are used in this class.
     */
    public enum SendResult {
        SUCCESS(200), NOTFOUND(404), CONNECTFAILED(-1), INNEREXCEPTION(-2), INVALIDPARAM(
                -3);

        private int value;

        private SendResult(int code) {
            value = code;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Returns the HTTP status of the POST, or -3 (INVALIDPARAM) with no network call when
     * validateEnvelope rejects the packet.
     */
    public int sendLogEnvelope(HandsetLogPKT _envelope) {
        if(_envelope != null)
            Log.vDebug("[Loglib] sendLogEnvelope start HandsetLogPKT version="+_envelope.version+
                    ", device_info="+String.valueOf(_envelope.device_info)+
                    ", lookup="+_envelope.lookup+", check_sum="+_envelope.check_sum);
        
        int rc = SendResult.INVALIDPARAM.getValue();

        if (validateEnvelope(_envelope)) {
            Log.vDebug("[Loglib] sendLogEnvelope envelope valid");
            byte[] contents = _envelope.toByteArray();
            HttpSender conn = new HttpSender(getServerHost(), timeout);
            Header[] headers = new Header[2];
            headers[0] = new BasicHeader(PacketCommon.PARAM_PACKET_SOURCE, PacketCommon.ParamPacketSource.PKT_SOURCE_HANDSET.getCode());// 6801
            headers[1] = new BasicHeader(PacketCommon.PARAM_PACKET_TYPE, PacketCommon.ParamPacketType.HANDSET_LOG_PKT.getCode());// 11001
            // The body is the packet's serialized bytes, and the two headers carry the handset
            // source code and the log packet type code.
            HttpSender.HttpSenderResult result = conn.connectByPost(contents, headers, true);
            this.totalUploadSize = result.uploadedSize;
            this.totalDownloadSize = result.downloadedSize;
            
            rc = result.statusCode;
        } else {
            Log.vDebug("[Loglib] sendLogEnvelope envelope invalid");
        }

        return rc;
    }

    /**
     * Rejects a null packet, or one whose device_info is null, and logs which check failed.
     */
    private boolean validateEnvelope(HandsetLogPKT _env) {
        if (getServerHost() == null) {
            Log.vDebug("[Loglib] validateEnvelope serverHost is null.");
            return false;
        }

        if (_env == null) {
            Log.vDebug("[Loglib] validateEnvelope HandsetLogPKT is null.");
            return false;
        } else if (_env.device_info == null) {
            Log.vDebug("[Loglib] validateEnvelope HandsetLogPKT.DeviceInfo is null.");

            return false;
        }

        return true;
    }

    /**
     * Never returns null, and an HTTP or JSON failure shows up only as unset fields, such as a
     * null policyStatusCode, and in the log.
     */
    public PolicyResponse getLoggerPolicy(String appid, String category, String version){
        Log.vDebug("[Loglib] getLoggerPolicy, appId="+appid+", cate="+category+", ver="+version);
        PolicyResponse result = new PolicyResponse();
        
        /* Format of the request URL:
         * <policy server host>?category=xxx&app=xxx&version=xxx
         */
        String fullURL = getPolicyServerHost() + 
                         "?" + "category=" + category + 
                         "&" + "app=" + appid +
                         "&" + "version=" + version;
        
        // With host H, category "c", appid "a" and version "1", the URL is
        // H?category=c&app=a&version=1, with the values appended as given.
        HttpSender conn = new HttpSender(fullURL, timeout);

        HttpSender.HttpSenderResult senderResult = conn.connectByGet(null);
        this.totalUploadSize = senderResult.uploadedSize;
        this.totalDownloadSize = senderResult.downloadedSize;
        
        result.HttpStatusCode = senderResult.statusCode;
        if(senderResult.statusCode != SendResult.SUCCESS.getValue()){
            Log.eDebug("[LogLib] getLoggerPolicy() get policy httpGet fail!!! statusCode="+senderResult.statusCode);
        }
        else{
            // Decodes the body with the platform default charset.
            String jsonStr = new String(senderResult.resultBytes);
            try {
                JSONObject jsonReader = new JSONObject(jsonStr);
                result.policyStatusCode = jsonReader.getString("status");
                
                // An unknown status means the policy server does not know this appId/category.
                if(result.hasError()){
                    Log.eDebug("[LogLib] getLoggerPolicy, Parsing policy status ERROR. "+
                            "Please check the appId and category is on policy server. "+
                            "policy status="+result.policyStatusCode+
                            ", appId="+appid+", cate="+category+", ver="+version);
                    Log.eDebug("[LogLib] getLoggerPolicy, policy json string="+jsonStr);
                    // Returns early, so policyVersion and settings are read only for a recognised
                    // status.
                    return result;
                }
                result.policyVersion = jsonReader.getString("version");
                JSONObject policySettingObj = jsonReader.getJSONObject("settings");
                String logEnable = policySettingObj.getString("log_enabled");
                // Only the exact string "false" turns logging off; any other value, including
                // "FALSE", leaves the default true.
                if(logEnable.equals("false")){
                    result.policyEnableLogger = false;
                }
            } catch (JSONException e) {
                // Fields parsed before the failing key keep their values, e.g. a missing
                // "settings" object leaves policyVersion set and policyEnableLogger true.
                Log.eDebug("[LogLib] getLoggerPolicy, parse policy JSON string error. Error Message:"+e.getMessage());
            }
            Log.vDebug("[LogLib] getLoggerPolicy, response: HttpStatusCode="+result.HttpStatusCode+
                    ", policyStatusCode="+result.policyStatusCode+
                    ", policyVersion="+result.policyVersion+", policyEnableLogger="+result.policyEnableLogger);
        }
        return result;
    }

}
