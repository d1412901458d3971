/*
 * Lets Calibration report each collection or fit outcome to its host.
 */
package com.htc.ml.gsensorcalibration;

public interface ICallback {
   public enum statusCode{ STATUS_UNKNOWN, STATUS_ONE_SIDE_SUCCESS, STATUS_ALL_SUCCESS, STATUS_WRONG_SIDE, STATUS_NOT_STILL};
   
   public void callback(statusCode code);
}
