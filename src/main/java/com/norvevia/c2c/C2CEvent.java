/*
 * Lists the C2C event kinds, each with a fixed integer code from 1 to 73 and a display text. It
 * also lets extra data ride on an event: a line number, sub event, notification packet, resource
 * info, call info, extra info and IoT ack. Each constant is one shared instance for the whole JVM,
 * so these attached fields are shared state: a value set on a constant stays visible to every
 * holder of it until it is set again. The hasX methods report whether the matching field is
 * non-null before its getter is used.
 */
package com.norvevia.c2c;

public enum C2CEvent {
	/**
	 * The code is read with intValue(). The text is a fixed label whose wording can differ from
	 * the constant name; for example, C2C_REGISTER_FAIL reads Wait Server Response.
	 */
	C2C_REGISTERING(1, "Registering"),
	C2C_REGISTER_AGAIN(2, "Register Again"),				
	C2C_REGISTER_DONE(3, "Register Done"),				
	C2C_REGISTER_FAIL(4, "Wait Server Response"),				
	C2C_OUTGOING_STATE(5, "Connect Network"),				
	C2C_OUTGOING_ERROR(6, "Please Retry"),				
	C2C_INCOMING_STATE(7, "Incoming State"),				
	C2C_INCOMING_ERROR(8, "Incoming Error"),				
	C2C_REMOTE_RSP(9, "Search Best Route"),				
	C2C_P2P_MODE(10, "Remote Answered (P2P)"),				
	C2C_RELAY_MODE(11, "Remote Answered (Relay)"),			
	C2C_RECV_404(12, "Remote Offline"),				
	C2C_RECV_BUSY(13, "Remote Busy"),				
	C2C_NOANSWER(14, "No Response"),				
	C2C_PACKET_LOSS(15, "Packet Loss"),				
	C2C_CALL_TERMINATED(16, "Disconnect"),				
	C2C_CONNECT_TIMEOUT(17, "Connect Timeout"),			
	C2C_LAN_SCAN_TIMEOUT(18, "Lan Scan Timeout"),				
	C2C_LAN_SCAN_ERROR(19, "Lan Scan Error"),			
	C2C_COMMAND_MESSAGE(20, "Command Message"),			
	C2C_COMMAND_ERROR(21, "Command Error"),				
	C2C_COMMAND_ACK(22, "Command Ack"),			
	C2C_QOS_LEVEL_DOWN(23, "Qos Level Down"),				
	C2C_QOS_LEVEL_UP(24, "Qos Level Up"),				
	C2C_LOGOUT_BY_SVR(25, "Logout By Server"),				
	C2C_RELEASE_DONE(26, "Release Done"),				
	C2C_RELEASE_FAIL(27, "Release Fail"),				
	C2C_RECV_ALERT(28, "Recv Alert"),				
	C2C_SETUP_DONE(29, "Setup Done"),				
	C2C_SETUP_ERROR(30, "Setup Error"),				
	C2C_RECV_4XX(31, "Recv 4xx"),				
	C2C_ARDT_DONE(32, "ARDT Done"),				
	C2C_ARDT_FAIL(33, "ARDT Fail"),				
	C2C_RELEASE_REQ(34, "Release Request"),
	C2C_ARDT_REQ(35, "ARDT Request"),				
	C2C_REQ_CANCELED(36, "Request Canceled"),				
	C2C_INFO_MSG(37, "Information Message"),				
	C2C_INFO_ACK(38, "Information ACK"),				
	C2C_BYTE_MESSAGE(39, "Byte Message"),				
	C2C_BYTE_ERROR(40, "Byte Error"),				
	C2C_BYTE_ACK(41, "Byte ACK"),				
	C2C_CONNECT_STATE(42, "Connect State"),				
	C2C_CONNECT_ERROR(43, "Connect Error"),				
	C2C_CONNECT_P2P(44, "Connect P2P"),				
	C2C_CONNECT_RELAY(45, "Connect Relay"),				
	C2C_NOTIFY_DONE(46, "Notify Done"),				
	C2C_NOTIFY_ERROR(47, "Notify Error"),				
	C2C_SERVICE_READY(48, "Service Ready"),				
	C2C_COMMAND_PROCESS(49, "Command Process"),				
	C2C_BYTE_PROCESS(50, "Byte Process"),				
	C2C_LOGOUT_DONE(51, "Logout Done"),				
	C2C_LOGOUT_FAIL(52, "Logout Fail"),				
	C2C_INFO_ERROR(53, "Info Error"),				
	C2C_INCOMING_DETECTED(54, "Incoming Detected"),				
	C2C_RELAY_TO_P2P_DONE(55, "Relay to P2P Done"),				
	C2C_RELAY_TO_P2P_FAIL(56, "Relay to P2P Failed"),				
	C2C_ARTP_DONE(57, "ARTP Done"),				
	C2C_ARTP_FAIL(58, "ARTP Failed"),				
	C2C_ARTP_END(59, "ARTP End"),				
	C2C_SP_INFO_DONE(60, "SP Info Done"),				
	C2C_SP_INFO_UPDATE(61, "SP Info Update"),				
	C2C_SEND_IOT_DONE(62, "Send IoT Done"),				
	C2C_SEND_IOT_FAIL(63, "Send IoT Failed"),				
	C2C_SEND_ALERT_DONE(64, "Send Alert Done"),				
	C2C_SEND_ALERT_FAIL(65, "Send Alert Failed"),				
	C2C_RELAY_ALERT(66, "Relay Alert"),				
	C2C_MAIN_TASK_BLOCKING(67, "Main Task Blocking"),				
	C2C_RUNNING_CHECK(68, "Running Check"),				
	C2C_AUDIO_QOS_DOWN(69, "Audio QOS Down"),			
	C2C_AUDIO_QOS_UP(70, "Audio QOS Up"),				
	C2C_IOT_ACK_RECYCLED(71, "IoT Ack Recycled"),			
	C2C_CMD_ACK_RECYCLED(72, "Cmd Ack Recycled"),           
	C2C_P2P_MODE_CHANGING(73, "P2P Mode changing");

	/**
	 * Starts at -1 and keeps any value set by setLine until it is changed, because the enum
	 * constant is never recreated.
	 */
	private int line = -1;
	private int code;
	private String info;
	/**
	 * These attachment fields start null and change only through their setters, which also accept
	 * null to clear them.
	 */
	private C2CSubEvent subEvent;
	private NotificationPacket notificationPacket;
	private C2CResourceInfo resourceInfo;
	private C2CCallInfo callInfo;
	private C2CExtraInfo extraInfo;
	private C2CIoTAck iotAck;
	

	/**
	 * Runs once per constant when the enum class loads, so code and info stay fixed for the
	 * program's life.
	 */
	private C2CEvent(int code, String info) {
		this.code = code;
		this.info = info;
	}
	
	
	public int intValue() {
		return code;
	}
	
	
	/**
	 * Returns the same value as intValue().
	 */
	@Deprecated
	public int getCode() {
		return code;
	}

	
	public String getInfo() {
		return info;
	}

	
	public int getLine() {
		return line;
	}

	
	/**
	 * Writes to the shared constant, so a later event of the same kind sees this line unless it is
	 * set again.
	 */
	public void setLine(int line) {
		this.line = line;
	}

	
	public boolean hasSubEvent() {
		// True when a sub event has been set and not cleared; the getter returns null otherwise.
		return (subEvent != null)? true:false;
	}
	
	
	public C2CSubEvent getSubEvent() {
		return subEvent;
	}

	
	/**
	 * Replaces any sub event left from an earlier use of this constant; passing null makes
	 * hasSubEvent false.
	 */
	public void setSubEvent(C2CSubEvent subEvent) {
		this.subEvent = subEvent;
	}
	
	
	public boolean hasNotificationPacket() {
		return (notificationPacket != null)? true:false;
	}
	
	
	public NotificationPacket getNotificationPacket() {
		return notificationPacket;
	}
	

	public void setNotificationPacket(NotificationPacket notificationPacket) {
		this.notificationPacket = notificationPacket;
	}
	
	
	public boolean hasResourceInfo() {
		return (resourceInfo != null)? true:false;
	}

	
	public C2CResourceInfo getResourceInfo() {
		return resourceInfo;
	}
	
	
	public void setResourceInfo(C2CResourceInfo resourceInfo) {
		this.resourceInfo = resourceInfo;
	}
	
	
	public boolean hasCallInfo() {
		return (callInfo != null)? true:false;
	}
	
	
	public C2CCallInfo getCallInfo() {	
		return callInfo;
	}
	
	
	public void setCallInfo(C2CCallInfo callInfo) {	
		this.callInfo = callInfo;
	}
	
	
	public boolean hasExtraInfo() {
		return (extraInfo != null)? true:false;
	}
	
	
	public C2CExtraInfo getExtraInfo() {	
		return extraInfo;
	}
	
	
	public void setExtraInfo(C2CExtraInfo extraInfo) {	
		this.extraInfo = extraInfo;
	}
	
	
	/**
	 * Uses the same non-null test as the other hasX methods, here for the IoT ack.
	 */
	public boolean hasIoTAck() {
		return (iotAck != null)? true:false;
	}
	
	
	public C2CIoTAck getIoTAck() {	
		return iotAck;
	}	
	

	public void setIoTAck(C2CIoTAck iotAck) {	
		this.iotAck = iotAck;
	}	
}
