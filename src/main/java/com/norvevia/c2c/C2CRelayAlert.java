/*
 * Holds two integer counters, a remaining time and a remaining traffic, which are set through the
 * constructor or the setters and rendered as text by toString.
 */
package com.norvevia.c2c;

import java.io.Serializable;

public class C2CRelayAlert implements Serializable {
    private int remainTime;
    private int remainTraffic;

    public C2CRelayAlert() {
    }

    public C2CRelayAlert(int remainTime, int remainTraffic) {
        this.remainTime = remainTime;
        this.remainTraffic = remainTraffic;
    }

    public int setRemainTime() {
        return remainTime;
    }

    public void setRemainTime(int remainTime) {
        this.remainTime = remainTime;
    }

    public int getRemainTraffic() {
        return remainTraffic;
    }

    public void setRemainTraffic(int remainTraffic) {
        this.remainTraffic = remainTraffic;
    }

    /**
     * Builds three lines joined by newlines: for example, values 30 and 500 give "Class :
     * C2CRelayAlert", ">> Remain Time = 30" and ">> Remain Traffic = 500".
     */
    public String toString() {
        String str = "Class : C2CRelayAlert\n";
        str += ">> Remain Time = " + remainTime;
        str += "\n>> Remain Traffic = " + remainTraffic;
        return str;
    }
}
