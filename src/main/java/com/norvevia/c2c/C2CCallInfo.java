/*
 * Carries the peer id, local id, auth level, custom text and bye code of a call as a mutable,
 * serializable holder. The string getters turn null into an empty string, while toString prints
 * the raw fields, so an unset id shows as null there.
 */
package com.norvevia.c2c;

import java.io.Serializable;

@Deprecated
public class C2CCallInfo implements Serializable {
	private static final long serialVersionUID = -623695839778216891L;
	
	private String peerId;
	private String localId;
	private int authLevel;
	private String customInfo;
	private int byeCode;

	
	/**
	 * Leaves the strings null and the ints 0 until setters are called.
	 */
	public C2CCallInfo() {
	}

	
	public C2CCallInfo(String peerId, String localId, int authLevel,
			String customInfo, int byeCode) {
		this.peerId = peerId;
		this.localId = localId;
		this.authLevel = authLevel;
		this.customInfo = customInfo;
		this.byeCode = byeCode;
	}

	
	public String getPeerId() {
		// Maps null to an empty string so callers need no null check; an id that was set to an
		// empty string looks the same.
		return (peerId == null)? "":peerId;
	}

	
	public void setPeerId(String peerId) {
		this.peerId = peerId;
	}

	
	public String getLocalId() {
		return (localId == null)? "":localId;
	}

	
	public void setLocalId(String localId) {
		this.localId = localId;
	}

	
	public int getAuthLevel() {
		return authLevel;
	}

	
	public void setAuthLevel(int authLevel) {
		this.authLevel = authLevel;
	}

	
	public String getCustomInfo() {
		return (customInfo == null)? "":customInfo;
	}

	
	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}
	
	
	public int getByeCode() {
		return byeCode;
	}

	
	public void setByeCode(int byeCode) {
		this.byeCode = byeCode;
	}

	
	public String toString() {
		String str = "Class : C2CCallInfo";
		str += "\n>> Peer ID = " + peerId;
		str += "\n>> Local ID = " + localId;
		str += "\n>> AuthLevel = " + authLevel;
		str += "\n>> Custom Info = " + customInfo;
		str += "\n>> Bye Code = " + byeCode;
		
		return str;
	}
}
