package com.htc.studio.software.BDILogger;

import android.content.Context;

import com.htc.studio.bdi.log.BDIPayload;
import com.htc.studio.bdi.log.Timestamp;
import com.htc.studio.pomelo.log.HandsetLogPKT;
import com.htc.studio.software.BDILogger.Loglib.LogLib;
import com.htc.studio.software.BDILogger.Loglib.PacketUtil;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Packs stored hits into one envelope, stamps each payload with the send time and reports which
 * hit ids can be deleted.
 */
class SimpleNetworkDispatcher implements Dispatcher {
	
	private final Context mContext;
	private static String mAppId;
	private static final LogLib mLogLib = new LogLib();


	SimpleNetworkDispatcher(Context context) {
		mContext = context.getApplicationContext();
		mAppId = BDILogger.getAppId();
		
	}

	/**
	 * Sends a batch of hits to the server. 
	 * 
	 * @param hits is a list of Hits to send
	 * @return the Hit Ids that can be deleted: the sent hits and those whose payload could not be parsed,
	 *         or an empty collection if sending failed.
	 */
	@Override
	public Collection<String> dispatchHits(final List<Hit> hits) {
		
		// At most 40 hits go into one envelope. Hits beyond that are neither sent nor returned, so
		// they stay stored.
		final int maxHit= Math.min(hits.size(), ULoggerConstants.MAX_REQUESTS_PER_DISPATCH);
		
		final List<String> hitIdsDispatched = new ArrayList<String>(maxHit);
		
		final HandsetLogPKT.Builder builder =
				BDILogFillingHelper.makeEnvelop(mContext);
		Log.vDebug("log envelop = \n" + builder.build().toString());
		
		// prepare BDIPayload(s) to send
		long sendTimestamp = System.currentTimeMillis(); // log send time, in milliseconds epoch time
 		long minsn = -1, maxsn = -1;
		int logcount = 0;
		for (int i = 0; i < maxHit; i++) {
			Hit hit = hits.get(i);

			Wire wire = new Wire();
			BDIPayload bdipayload;
			try {
				bdipayload = wire.parseFrom(hit.getHitPayload(), BDIPayload.class);
			} catch (IOException e) {
				Log.eDebug("Error: dispatchHits(). Can't parse from hit in database. skip this hit.");
				// An unparsable hit is reported as dispatched so that it gets deleted, but only if
				// the send succeeds.
				hitIdsDispatched.add(Long.toString(hit.getHitId()));
				continue;
			}
			
			// add the send timestamp to the payload
			BDIPayload.Builder bdipayloadBuilder = new BDIPayload.Builder(bdipayload);
			// Every payload in a batch gets the same send timestamp.
			fillSendTimestamp(bdipayloadBuilder, sendTimestamp);
			bdipayload = bdipayloadBuilder.build();
			Log.vDebug(bdipayload.toString());
			
			BDILogFillingHelper.appendPayload(builder, mAppId, bdipayload.record.ts, bdipayload.toByteArray());
			
			Log.vDebug("[size] BDIPayload size=" + bdipayload.getSerializedSize());
			Log.vDebug("[size] Envelope size=" + builder.build().getSerializedSize());
			hitIdsDispatched.add(Long.toString(hit.getHitId()));
			
			// update minsn/maxsn (for status report)
			if (minsn < 0 || bdipayload.sn < minsn) minsn = bdipayload.sn;
			if (maxsn < 0 || bdipayload.sn > maxsn) maxsn = bdipayload.sn;
			logcount++;
		}


		// fill status report snapshot into log envelope if needed
		InternalStatusReport.getInstance().appendStatusReportToEnvelope(builder, mAppId, sendTimestamp);
		
		
		HandsetLogPKT log = PacketUtil.calcLogPacketCheckSum(builder.build()); // calculate packet checksum
		int sendRet = 0;
		// Only one attempt is made. A higher bound would retry, and each attempt saves its own
		// dispatch report.
		for (int i = 0; i < 1; i++) {
			sendRet = mLogLib.sendLogEnvelope(log);
			Log.dDebug("Dispatcher, Loglib return=" + sendRet);

			//Save dispatch status report to internal storage
			long sendCompletedTime = System.currentTimeMillis();
			InternalStatusReport
					.getInstance()
					.saveDispatchReport(sendTimestamp, sendCompletedTime, sendRet, minsn,
							maxsn, logcount);

			// Only a return value of 200 counts as success.
			if (sendRet == 200) break;
			Log.wDebug("Dispatcher, Loglib send log Fail !!! ");
		}

		if (sendRet != 200) {
			// sending failed, keep all hits
			hitIdsDispatched.clear();
		}
		
		return hitIdsDispatched;
	}

	/**
	 * Fill the send timestamp into the BDI payload.
	 */
	private void fillSendTimestamp(BDIPayload.Builder payloadBuilder, final long sendTime) {
		Timestamp.Builder sendTsBuilder = BDILogFillingHelper.fillTimestamp(sendTime);
		payloadBuilder.send(sendTsBuilder.build());
	}

}
