package com.norvevia.c2c;

/**
 *<p>視訊設備(IPTVD..etc)之聆聽者。</p>
 *
 */
public abstract class C2CListener {
	
	/**接收視訊事件
	 * @see C2CEvent
	 * @see C2CSubEvent
	 */
	protected void receiveMessage(C2CEvent event) {		
	}

	
	/**接收音訊訊框資料
	 * @see MediaFrame
	 */	
	protected void receiveAudio(MediaFrame frame) {
	}

	/**接收視訊訊框資料
	 * @see MediaFrame
	 */
	protected void receiveVideo(MediaFrame frame) {
	}

	/**接收IPTNET控制訊息或使用者自定之指令
	 * @see C2CCommand
	 * @see C2CChannel
	 */	
	protected void receiveCommand(C2CChannel channel, C2CCommand command) {
	}
}
