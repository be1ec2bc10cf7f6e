/*
 * Decodes a byte stream into five-byte packets carrying SpO2, pulse rate, pulse wave, a signal
 * index and status flags, then reports each packet to a listener. Bytes enter through getNewWork
 * or addNewByte, which keeps a sliding window of the last five bytes. When the window's sync bits
 * line up, unPackage splits it into fields and checkDataUseful range-checks them. One of three
 * listener methods is then called. The getters return the fields of the most recently decoded
 * packet.
 */
package com.zalvadex.stresslocatorcommon.sensors;


public class DataUnpackage {
	private final static boolean SHOWLOG = false;
	public final static int DATA_PI_MAX = 20;
	public final static int DATA_PI_MIN = 0;
	public final static int DATA_SPO2_MAX = 100;
	public final static int DATA_SPO2_MIN = 35;
	public final static int DATA_PR_MAX = 250;
	public final static int DATA_PR_MIN = 25;
	public final static int DATA_SPO2_NONE = 127;
	public final static int DATA_PR_NONE = 255;
	public final static int DATA_PI_NONE = 15;
	//5字节一组
	
	private final static byte BIT_6 = 0x40;
	private final static byte BIT_5 = 0x20;
	private final static byte BIT_4 = 0x10;
	private final static byte BIT_3 = 0x08;
	private final static byte BIT_2 = 0x04;
	private final static byte BIT_1 = 0x02;
	private final static byte BIT_0 = 0x01;
	private int mRealPulseRate;
	private int mSpo2;
	private int mPulseWave;
	private int mPI;
	private int mSignal;
	private int mSearchTimeLong;
	private int mSpo2Low;
	private int mProbeError;
	private int mSearchPulse;
	
	private byte[] myWorks;
	private int nWorkLen;

	private byte oldestByte = 0;
	private byte secondOldestByte = 0;
	private byte middleByte = 0;
	private byte secondNewestByte = 0;
	private byte newestByte = 0;

	public DataFullCallback mListener;

	public interface DataFullCallback{
		void onDataFull();
		void onNewData();
		void onSearchTimeLong();
		void onSpo2Low();
		void onProbeError();
		void onSearchPulse();
	}
	
	public DataUnpackage(DataFullCallback listener)
	{
		mListener = listener;
	}
	
	//just fot test
	public void testSpo2Value(int value)
	{
		// Halves the value with a right shift, so 200 sets SpO2 to 100; no range check or callback
		// runs.
		mSpo2 = (value >> 1);
	}
	
	//收到新的字节缓冲
	public void getNewWork(byte[] work,int len){
		// Only the first len bytes are read, so len must not exceed work.length.
		myWorks=work;
		nWorkLen=len;
		doNewWork();
	}
	
	//处理新任务，可能包含一或多包数据
    private void doNewWork()
    {
        for (int i = 0; i < nWorkLen; i++)
        {
            addNewByte(myWorks[i]);
        }
    }


	//处理一包中的一个字节
	public void addNewByte(byte b) {
		// The window persists across calls, so a packet split between two buffers still decodes
		// once its fifth byte arrives.
		oldestByte = secondOldestByte;
		secondOldestByte = middleByte;
		middleByte = secondNewestByte;
		secondNewestByte = newestByte;
		newestByte = b;

		if (checkSyncBit() ){
			unPackage();
			// Exactly one callback fires per packet. onDataFull fires if every check passes,
			// otherwise onProbeError if that flag is set, otherwise onNewData; for example, a
			// pulse rate of 0 with no flags gives onNewData.
			if (checkDataUseful()) {
				notifyFullData();
			} else if( mProbeError == 1 ) {
				notifyProbeError();
			} else {
				notifyNewData();
			}			
		}

	}

	
	private boolean checkDataUseful(){
		if(mSearchTimeLong != 0){
			return false;
		}
		if(mProbeError != 0){
			return false;
		}
		if(mSearchPulse != 0){
			return false;
		}
        // The seven-bit mask allows 0 to 127, so 101 to 127 are rejected here.
        if(mPulseWave
                < 0 || mPulseWave > 100){
            return false;
        }
		if(mRealPulseRate< DataUnpackage.DATA_PR_MIN
                || mRealPulseRate> DataUnpackage.DATA_PR_MAX){
			return false;
		}
		// SpO2 equal to DATA_SPO2_NONE (127) exceeds the maximum of 100 and is rejected.
		if(mSpo2< DataUnpackage.DATA_SPO2_MIN
                || mSpo2> DataUnpackage.DATA_SPO2_MAX){
			return false;
		}
		if(mPI< DataUnpackage.DATA_PI_MIN
                || mPI> DataUnpackage.DATA_PI_MAX){
			return false;
		}
		return true;
	}
	
	private void unPackage() {

		// Low nibble of the first byte is the signal index, bit 4 is the search-time flag and bit
		// 5 is the SpO2-low flag.
		mSignal = oldestByte & 0b00001111;
		mSearchTimeLong = ((oldestByte & BIT_4) == BIT_4) ? (1) : (0);
		mSpo2Low = ((oldestByte & BIT_5) == BIT_5) ? (1) : (0);

		mPulseWave = secondOldestByte & 0b01111111;

		mPI = middleByte & 0b00001111;
		mProbeError = ((middleByte & BIT_4) == BIT_4) ? (1) : (0);
		mSearchPulse = ((middleByte & BIT_5) == BIT_5) ? (1) : (0);
		// bit 6 of the third byte is bit 7 of the pulse rate
		byte tempByte = (byte) (secondNewestByte | ((middleByte & BIT_6) << 1));
		mRealPulseRate = getUnsignedByte(tempByte);
		mSpo2 = newestByte & 0b01111111;
	}

	public int getUnsignedByte(byte b) {
		// Masking undoes sign extension, so -84 becomes 172.
		return (((int) b & 0xff));
	}

	
	public int getSpo2(){
		return mSpo2;

	}
	
	public int getPulseRate(){
		return mRealPulseRate;
	}

	public int getPulseWave(){
		return mPulseWave;
	}

	public float getPI() {
		// Converts mSignal from the first byte through the lookup table, not mPI from the third
		// byte.
		return getValueSI2PI(mSignal);
	}

	public int getSignal() {
		return mSignal;
	}
	
	 private void  notifyNewData() {
	        if (mListener != null) {
	        	mListener.onNewData();
	        }    
	    }
	 
	 private void  notifyFullData() {
	        if (mListener != null) {
	        	mListener.onDataFull();
	        }    
	    }

	private void notifyProbeError() {
		if( mListener != null ) {
			mListener.onProbeError();
		}
	}
	 
	// a packet starts with a byte whose bit 7 is set; the following four bytes have bit 7 clear
	//oldestByte, secondOldestByte, middleByte, secondNewestByte, newestByte
	private boolean checkSyncBit() {
		// Only the oldest slot may have bit 7 set, so a window straddling two packets fails and
		// each packet matches exactly once.
		if ((oldestByte & 0x80) != 0x80)
			return (false);
		if ((secondOldestByte & 0x80) != 0)
			return (false);
		if ((middleByte & 0x80) != 0)
			return (false);
		if ((secondNewestByte & 0x80) != 0)
			return (false);
		if ((newestByte & 0x80) != 0)
			return (false);
		return (true);
		
	}
	
    @Override
    public String toString(){
    	return "mSpo2="+mSpo2+
    		",mRealPulseRate="+mRealPulseRate+
    		",mPulseWave="+mPulseWave+
    		",mPI="+mPI+
    		",mSignal="+mSignal+
    		",mSearchTimeLong="+mSearchTimeLong+
    		",mSpo2Low="+mSpo2Low+
    		",mProbeError="+mProbeError+
    		",mSearchPulse="+mSearchPulse;
    }

	private float getValueSI2PI(int SI) {
		float PI = 0.0f;
		// Indices 0 to 8 map to rising values, for example 3 gives 0.7; 9 to 15 fall to the
		// default of 0.0.
		switch (SI) {
		case 0:
			PI = (float) 0.1;
			break;
		case 1:
			PI = (float) 0.2;
			break;
		case 2:
			PI = (float) 0.4;
			break;
		case 3:
			PI = (float) 0.7;
			break;
		case 4:
			PI = (float) 1.4;
			break;
		case 5:
			PI = (float) 2.7;
			break;
		case 6:
			PI = (float) 5.3;
			break;
		case 7:
			PI = (float) 10.3;
			break;
		case 8:
			PI = (float) 20.0;
			break;
		default:
			PI = (float) 0.0;
			break;
		}
		return PI;
	}

}
