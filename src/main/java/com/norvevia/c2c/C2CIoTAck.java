/*
 * Holds a response code and message for an IoT acknowledgement as a mutable, serializable value.
 */
package com.norvevia.c2c;

import java.io.Serializable;

@Deprecated
public class C2CIoTAck implements Serializable {
	private static final long serialVersionUID = -428695839778216764L;
	
	private int responseCode;
	private String message;

	
	/**
	 * Leaves the code 0 and the message null.
	 */
	public C2CIoTAck() {
	}

	
	public C2CIoTAck(int responseCode, String message) {
		this.responseCode = responseCode;
		this.message = message;
	}
	
	
	public String getMessage() {
		// Returns an empty string for a null message, whereas toString prints null for it.
		return (message == null)? "":message;
	}

	
	public void setMessage(String message) {
		this.message = message;
	}

	
	public int getResponseCode() {
		return responseCode;
	}

	
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	
	public String toString() {
		String str = "Class : C2CIoTAck";
		str += "\n>> Response Code = " + responseCode;
		str += "\n>> Message = " + message;
		
		return str;
	}
}
