/*
 * Points the RTC engine at a private deployment: its access point addresses and the domain name
 * their certificates are verified against.
 */
package com.evdedex.meeting.agroameetinglibrary;

import java.util.ArrayList;

public class AgoraMeetingAgoraParams {
    private ArrayList<String> ipList = new ArrayList<>();
    private String verifyDomainName = "";

    public ArrayList<String> getIpList() {
        return ipList;
    }

    public void setIpList(ArrayList<String> ipList) {
        this.ipList = ipList;
    }

    public String getVerifyDomainName() {
        return verifyDomainName;
    }

    public void setVerifyDomainName(String verifyDomainName) {
        this.verifyDomainName = verifyDomainName;
    }
}
