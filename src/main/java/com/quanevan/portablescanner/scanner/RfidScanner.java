package com.quanevan.portablescanner.scanner;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.rscja.deviceapi.RFIDWithLF;
import com.rscja.deviceapi.exception.ConfigurationException;

public class RfidScanner {

    private RFIDWithLF mRfid;
    private ToneGenerator mToneGenerator;
    private boolean mIsScanning=false;

    public RfidScanner(){
        try {
            // If this throws, mRfid stays null: init and free do nothing and scan reads nothing.
            mRfid=RFIDWithLF.getInstance();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }

        mToneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
    }

    public void init(){
        if(mRfid!=null){
            mRfid.initWithNeedleTag();
        }

    }
    public void free(){
        if(mRfid!=null){
            mRfid.free();
        }
    }

    public String scan(boolean enableSound){
        // Returns an empty string, not null, while a read is already running or the reader is
        // missing or powered off.
        if(mIsScanning || mRfid == null || !mRfid.isPowerOn())return "";
        mIsScanning=true;
        String epc=mRfid.readWithNeedleTag();
        // Played for 200 ms after a read
        if(enableSound)mToneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
        mIsScanning=false;
        return epc;
    }

}
