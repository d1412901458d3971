/*
 * Computes an integer checksum over a handset log packet and returns a packet that carries it in
 * check_sum. The sum adds byte sums of three device_info strings to a Fibonacci-index XOR hash of
 * each payload's data and attachment, with strings encoded as UTF-8.
 */
package com.htc.studio.software.BDILogger.Loglib;

import com.htc.studio.software.BDILogger.Log;

public class PacketUtil {

    private static final String CHARSET_UTF8 = "UTF-8";
    private static final int SHIFT_BITS = 5;

    /**
     * Builds a packet from logPkt through its Builder with check_sum set to the computed sum, and
     * returns that packet.
     */
    public static com.htc.studio.pomelo.log.HandsetLogPKT calcLogPacketCheckSum(
            com.htc.studio.pomelo.log.HandsetLogPKT logPkt) {
        int chkSum = getLogPacketCheckSumForLookup1(logPkt);
        com.htc.studio.pomelo.log.HandsetLogPKT.Builder pktBuilder = new com.htc.studio.pomelo.log.HandsetLogPKT.Builder(
                logPkt);
        pktBuilder.check_sum(chkSum);
        return pktBuilder.build();
    }

	/**
	 * Requires a non-null payload list. Null entries, null data and null attachments are skipped,
	 * and int addition wraps on overflow.
	 */
	protected static int getLogPacketCheckSumForLookup1(
			com.htc.studio.pomelo.log.HandsetLogPKT logPkt) {
		int chkSum = 0;

		if (logPkt.device_info != null) {
			chkSum += calcString(logPkt.device_info.device_id);
			chkSum += calcString(logPkt.device_info.device_SN);
			chkSum += calcString(logPkt.device_info.rom_version);
		}
		int count = logPkt.payload.size();

		for (int i = 0; i < count; i++) {
			com.htc.studio.pomelo.log.LogPayload logPayload = logPkt.payload
					.get(i);
			if (logPayload != null) {
				byte[] arr;
				if (logPayload.data != null) {
					arr = getBytesUTF8(logPayload.data);
					if (arr != null) {
						chkSum += calcBinary(arr);
					}
				}
				if (logPayload.attachment != null) {
					chkSum += calcBinary(logPayload.attachment.toByteArray());
				}
			}
		}
		return chkSum;
	}

    /**
     * Adds signed bytes, so "AB" gives 65+66=131, while UTF-8 bytes above 0x7F count as negative;
     * null gives 0.
     */
    protected static int calcString(String data) {
        int rc = 0;
        if (data != null) {
            byte[] byteData = getBytesUTF8(data);
            if (byteData != null) {
                for (int i = 0; i < byteData.length; i++)
                    rc += byteData[i];
            }
        }
        return rc;
    }

    /*
     * XOR of the bytes at Fibonacci indexes, shifting after every second step.
     */
    protected static int calcBinary(byte[] byteData) {
        int rc = 0;
        int idx1 = 0, idx2 = 1;

        if (byteData.length > idx1)
            rc ^= byteData[idx1];
        if (byteData.length > idx2)
            rc = (rc << SHIFT_BITS) ^ byteData[idx2];

        int count = 0;
        // For five bytes the reads are indexes 0 and 1, then in the loop 1, 2 and 3, stopping
        // because 5 is not below the length. rc is shifted only before index 2, the loop's second
        // read, and bytes are sign-extended.
        while (byteData.length > idx1 + idx2) {
            int tmpIdx = idx1 + idx2;
            idx1 = idx2;
            idx2 = tmpIdx;
            if (count++ % 2 == 1)
                rc <<= SHIFT_BITS;
            rc ^= byteData[idx2];
        }
        return rc;
    }

    /**
     * Returns null for null input or when encoding fails, after logging; both callers skip a null
     * result.
     */
    protected static byte[] getBytesUTF8(String str) {
        try {
            if (str != null)
                return str.getBytes(CHARSET_UTF8);
        } catch (Exception ex) {
            Log.eDebug("[PackUtil] Exception: getBytesUTF8(). " + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }
}
