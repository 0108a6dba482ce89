package com.quarero.carnet.vt.app.main.control.transfer.protocol;

/**
 * One message of the transfer link: a type (see ConnectConfig) and its content, mostly JSON.
 */
public class CommunicationData {
    public String type;
    public String content;

    public CommunicationData() {
    }

    public CommunicationData(String type, String content) {
        this.type = type;
        this.content = content;
    }

    @Override
    public String toString() {
        return "CommunicationData{type='" + type + "', content='" + content + "'}";
    }
}
