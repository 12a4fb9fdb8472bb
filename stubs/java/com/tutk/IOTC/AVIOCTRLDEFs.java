/*
 * Stand-in for com.tutk.IOTC.AVIOCTRLDEFs of the TUTK IOTC library (IO control definitions): only the
 * Wi-Fi set request, in TUTK's layout: 32-byte SSID, 32-byte password, mode, enctype, 10 reserved
 * bytes.
 */
package com.tutk.IOTC;

public class AVIOCTRLDEFs {

	public static class SMsgAVIoctrlSetWifiReq {

		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
			byte[] result = new byte[76];
			System.arraycopy(ssid, 0, result, 0, Math.min(ssid.length, 32));
			System.arraycopy(password, 0, result, 32, Math.min(password.length, 32));
			result[64] = mode;
			result[65] = enctype;
			return result;
		}
	}
}
