/*
 * Holds a device's descriptive strings as public fields; toString joins all of them except mPort,
 * separated by spaces.
 */
package com.quarero.carnet.mr.a.b;

public class DeviceBean
{
    public String mName;
    public String mIp;
    public String mPort;
    public String mSdk;
    public String mManu;
    public String mModel;
    public String mOther;

    public DeviceBean() {

    }

    @Override
    public String toString() {
        return mName + " " + mIp + " " + mSdk + " " + mManu + " " + mModel + " " + mOther;
    }
}
