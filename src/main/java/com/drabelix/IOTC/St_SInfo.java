package com.drabelix.IOTC;

/**
 * Session information filled by AVAPIsWrapper.IOTC_Session_Check: the transmission mode
 * (0 P2P, 1 relay, 2 LAN).
 */
public class St_SInfo {
	/**
	 * Camera passes the same object to each once-a-second check and looks only at the call's
	 * result.
	 */
	public int Mode;
}
