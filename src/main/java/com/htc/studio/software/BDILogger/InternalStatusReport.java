/*
 * Keeps a process-wide record of delivery problems (counts of token-unavailable events, hits
 * deleted when the database is full and failed dispatches) plus the details of the latest
 * dispatch. It persists them in SharedPreferences and appends them as a status-report event to an
 * outgoing HandsetLogPKT envelope. The single instance is created by the first getInstance call,
 * which reloads the saved counts and last dispatch report, so the values survive restarts. Each
 * save method updates the in-memory value and writes it back at once. A dispatch with result 200
 * clears all counters and stored keys before the new report is written. DispatchReport.toString
 * produces the JSON text that readSharedPreference parses back.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.studio.bdi.log.BDIPayload;
import com.htc.studio.bdi.log.Timestamp;
import com.htc.studio.pomelo.log.HandsetLogPKT;

import org.json.JSONException;
import org.json.JSONObject;

class InternalStatusReport {
    private static InternalStatusReport sInstance = null;

    /**
     * Attribute names used in the sent status report; they differ from the SharedPreferences keys
     * such as "CountTokenNotAvailable" used for storage.
     */
    private static final String ATTR_COUNT_TOKENNOTAVAILABLE = "TokenNotAvailableCount";    
    private static final String ATTR_COUNT_DELETEHITIFFULL = "DeleteHitIfDatabaseFullCount";
    private static final String ATTR_COUNT_DISPATCHFAIL = "DispatchFailCount";
    private static final String ATTR_DISP_SN = "DispatchSerialNumber";
    private static final String ATTR_DISP_SENDTIME = "DispatchSendTime";
    private static final String ATTR_DISP_ENDTIME = "DispatchEndTime";
    private static final String ATTR_DISP_RESULT = "DispatchResult";
    private static final String ATTR_DISP_MINSN = "DispatchMinSn";
    private static final String ATTR_DISP_MAXSN = "DispatchMaxSn";
    private static final String ATTR_DISP_LOGCOUNT = "DispatchLogCount";

    private SharedPreferences mPreferences;
    private int mCount_TokenNotAvailable = 0;
    private int mCount_DeleteHitIfFull = 0;
    private int mCount_DispatchFail = 0;
    private DispatchReport mDispatchReport;
    private SerialNumber mDispatchSN;


    ////////////////////////////////////////////Interface Methods/////////////////////////////////////////
    private InternalStatusReport(Context context) {
        // With a context, saved values are loaded before the serial number source is set up;
        // without one, mPreferences stays null and every read and write below does nothing.
        if (context != null) {
            mPreferences = context.getSharedPreferences("BDILoggerInternalStatusReport", Context.MODE_PRIVATE);
            readSharedPreference();
            mDispatchSN = new SerialNumber();
            mDispatchSN.init(context, "BDILoggerDispatchReportSN");
        } else {//BDILoggerAPPUsageError
            Log.throwException("InternalStatusReport Error, init with null context! BDILogger should init InternalStatusReport with the application context.");
            mPreferences = null;
        }
    }

    /**
     * The first call fixes the context; later calls return the same instance and ignore the
     * argument.
     */
    synchronized public static InternalStatusReport getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InternalStatusReport(context);
        }
        return sInstance;
    }

    /**
     * Passes null, so it yields a context-backed instance only if getInstance(Context) ran first;
     * if called first, it builds the instance with no context.
     */
    public static InternalStatusReport getInstance() {
        return getInstance(null);
    }

    public void saveCountTokenNotAvailable() {
        mCount_TokenNotAvailable += 1;
        Log.vDebug("InternalStatusReport, count of TokenNotAvailable = "+mCount_TokenNotAvailable);
        // apply() updates the stored value in memory at once and writes it to disk in the
        // background.
        writeSharedPreference("CountTokenNotAvailable", mCount_TokenNotAvailable);
    }

    public void saveCountDeleteHitIfFull(int deletedHitsNumber) {
        // Adds the number deleted, so reports of 3 and then 5 give a total of 8.
        mCount_DeleteHitIfFull += deletedHitsNumber;
        Log.vDebug("InternalStatusReport, deletedHitsNumber="+deletedHitsNumber+", current total count of DeleteHitIfFull="+mCount_DeleteHitIfFull);
        writeSharedPreference("CountDeleteHitIfFull", mCount_DeleteHitIfFull);
    }

    public void saveDispatchReport(long sendtime, long endtime, int result, long minsn, long maxsn, int logcount ) {
        // Result 200 counts as success: clearReport zeroes all three counters and removes every
        // stored key, including the previous report. The new report is written afterwards, so it
        // survives the clear; any other result only increments the failure count.
        if (result == 200) {
            clearReport();//on success, the failure counters are reset.
        } else {
            mCount_DispatchFail += 1;
            writeSharedPreference("CountDispatchFail", mCount_DispatchFail);
        }
        // Each report is numbered from the persistent serial number kept under
        // "BDILoggerDispatchReportSN".
        long sn = mDispatchSN.get();
        
        mDispatchReport = new DispatchReport(sn, sendtime, endtime, result, minsn, maxsn, logcount);
        
        String dispatchReportJSON = mDispatchReport.toString();
        Log.vDebug("InternalStatusReport, Dispatch Report save to SharedPreference:"+dispatchReportJSON);
        // Overwrites the previously stored report, so only the latest one is kept.
        writeSharedPreference("DispatchReport", dispatchReportJSON);        
    }


    /**
     * The in-memory mDispatchReport is not cleared here; saveDispatchReport replaces it right
     * after.
     */
    private void clearReport() {
        mCount_TokenNotAvailable = 0;
        mCount_DeleteHitIfFull = 0;
        mCount_DispatchFail = 0;
        clearSharedPreference();
    }

    public void appendStatusReportToEnvelope(HandsetLogPKT.Builder envelope, String appId, long sendReportTime) {
        // Event category "_StatusReport" with the app id as label; the three counters are always
        // added, even when 0.
        BDILogBuilder reportBuilder = BDILogBuilder.createEvent("_StatusReport", "StatusReport", appId, null);
        
        reportBuilder.addAttribute(ATTR_COUNT_TOKENNOTAVAILABLE, String.valueOf(mCount_TokenNotAvailable));
        reportBuilder.addAttribute(ATTR_COUNT_DELETEHITIFFULL, String.valueOf(mCount_DeleteHitIfFull));
        reportBuilder.addAttribute(ATTR_COUNT_DISPATCHFAIL, String.valueOf(mCount_DispatchFail));
        // Null until a dispatch has been saved or a stored report has been parsed at startup.
        if (mDispatchReport != null) {
            reportBuilder.addAttribute(ATTR_DISP_SN, String.valueOf(mDispatchReport.mDispatch_sn));
            reportBuilder.addAttribute(ATTR_DISP_SENDTIME, String.valueOf(mDispatchReport.mDispatch_sendtime));
            reportBuilder.addAttribute(ATTR_DISP_ENDTIME, String.valueOf(mDispatchReport.mDispatch_endtime));
            reportBuilder.addAttribute(ATTR_DISP_RESULT, String.valueOf(mDispatchReport.mDispatch_result));
            reportBuilder.addAttribute(ATTR_DISP_MINSN, String.valueOf(mDispatchReport.mDispatch_minsn));
            reportBuilder.addAttribute(ATTR_DISP_MAXSN, String.valueOf(mDispatchReport.mDispatch_maxsn));
            reportBuilder.addAttribute(ATTR_DISP_LOGCOUNT, String.valueOf(mDispatchReport.mDispatch_logcount));
        }
        
        appendToEnvelop(envelope, appId, sendReportTime, reportBuilder);
        
    }

    private void appendToEnvelop(HandsetLogPKT.Builder envelope, String appId, long sendReportTime, BDILogBuilder reportBuilder) {
        // Builds the log, then takes its payload builder so the timestamps can be set before the
        // final build.
        BDIPayload.Builder bdipayloadBuilder = reportBuilder.build().getPayload();

        Timestamp.Builder timestampInfo = BDILogFillingHelper.fillTimestamp(sendReportTime);
        // Send and record timestamps both come from sendReportTime, as two separate messages built
        // from the same builder.
        bdipayloadBuilder.send(timestampInfo.build()).record(timestampInfo.build());

        BDIPayload bdipayload = bdipayloadBuilder.build();
        Log.vDebug("InternalStatusReport, payload: "+bdipayload.toString());
        
        // The record timestamp is passed alongside the serialized payload bytes.
        BDILogFillingHelper.appendPayload(envelope, appId, bdipayload.record.ts, bdipayload.toByteArray());
    }



    ////////////////////////////////////////////Internal Methods/////////////////////////////////////////
    

    private void writeSharedPreference(String key, int value) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt(key, value);
            editor.apply();
        }//null only when constructed without a context. BDILoggerAPPUsageError
    }

    private void writeSharedPreference(String key, String value) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        }//null only when constructed without a context. BDILoggerAPPUsageError
    }
    
    /**
     * Removes exactly the four keys the write methods use; any other entries stay.
     */
    private void clearSharedPreference() {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.remove("CountTokenNotAvailable");
            editor.remove("CountDeleteHitIfFull");
            editor.remove("CountDispatchFail");
            editor.remove("DispatchReport");
            editor.apply();
        }
    }


    private void readSharedPreference() {
        if (mPreferences != null) {
            mCount_TokenNotAvailable = mPreferences.getInt("CountTokenNotAvailable", 0) ;
            mCount_DeleteHitIfFull = mPreferences.getInt("CountDeleteHitIfFull", 0);
            mCount_DispatchFail = mPreferences.getInt("CountDispatchFail", 0);

            // Null when no report was saved; missing counters default to 0 above.
            String dispatchReportJSON = mPreferences.getString("DispatchReport", null);
            Log.vDebug("InternalStatusReport, readSharedPreference(). TokenNotAvailable="+mCount_TokenNotAvailable+", DeleteHitIfFull="+mCount_DeleteHitIfFull+", DispatchFail="+mCount_DispatchFail+", dispatchReport="+dispatchReportJSON);
            try {
                if (dispatchReportJSON != null) {
                    // Expects the text from DispatchReport.toString; a missing key or a
                    // non-numeric value raises JSONException.
                    JSONObject reportjson = new JSONObject(dispatchReportJSON);
                    long sn = reportjson.getLong(DispatchReport.key_sn);
                    long sendtime = reportjson.getLong(DispatchReport.key_sendtime);
                    long endtime = reportjson.getLong(DispatchReport.key_endtime);
                    int result = reportjson.getInt(DispatchReport.key_result);
                    long minsn = reportjson.getLong(DispatchReport.key_minsn);
                    long maxsn = reportjson.getLong(DispatchReport.key_maxsn);
                    int logcount = reportjson.getInt(DispatchReport.key_logcount);
                    mDispatchReport = new DispatchReport(sn, sendtime, endtime, result, minsn, maxsn, logcount);
                    Log.vDebug("InternalStatusReport, readSharedPreference(). parse dispatch report json succeesss.");
                } else {
                    Log.vDebug("InternalStatusReport, readSharedPreference(). dispatch report is null. nothing to read.");
                }//end if dispatchReportJSON
            } catch (JSONException e) {
                // If throwException throws, the removal below is skipped. Otherwise the unreadable
                // entry is removed so it is not parsed again on the next start, and
                // mDispatchReport stays null.
                Log.throwException("InternalStatusReport Error. Can't parse dispatch report from SharedPreference. json string="+dispatchReportJSON);
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.remove("DispatchReport");
                editor.apply();
            }//end try catch JSONException            
        }
    }//end

    
    /**
     * Fixed values of one dispatch; the key_ names tie toString to the parsing in
     * readSharedPreference.
     */
    class DispatchReport {
        public static final String key_sn = "sn";
        public static final String key_sendtime = "sendtime";
        public static final String key_endtime = "endtime";
        public static final String key_result = "result";
        public static final String key_minsn = "minsn";
        public static final String key_maxsn = "maxsn";
        public static final String key_logcount = "logcount";
        public final long mDispatch_sn;
        public final long mDispatch_sendtime;
        public final long mDispatch_endtime;
        public final int mDispatch_result;
        public final long mDispatch_minsn;
        public final long mDispatch_maxsn;
        public final int mDispatch_logcount;
        
        DispatchReport(long sn, long sendtime, long endtime, int result, long minsn, long maxsn, int logcount) {
            mDispatch_sn = sn;
            mDispatch_sendtime = sendtime;
            mDispatch_endtime = endtime;
            mDispatch_result = result;
            mDispatch_minsn = minsn;
            mDispatch_maxsn = maxsn;
            mDispatch_logcount = logcount;
            Log.dDebug("InternalStatusReport, new Dispatch Report:"+toString());
        }

        @Override
        public String toString() {
            // Hand-built JSON such as {"sn" : 5, "sendtime" : 1000, … "logcount" : 20 }; all
            // values are numbers, so no escaping is needed, and the key names must match those
            // read back.
            return "{\""+key_sn+"\" : "+mDispatch_sn+", \""+key_sendtime+"\" : "+mDispatch_sendtime+", \""+key_endtime+"\" : "+mDispatch_endtime+", \""+key_result+"\" : "+mDispatch_result+", \""+key_minsn+"\" : "+mDispatch_minsn+", \""+key_maxsn+"\" : "+mDispatch_maxsn+", \""+key_logcount+"\" : "+mDispatch_logcount+" }";
        }

    }//end class DispatchReport

}
