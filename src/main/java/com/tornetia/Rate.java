/*
 * A mutable holder of one destination's name, along with a price and maximum duration for each of
 * four charge kinds: message, local, SMS and callback. Units are not set by this class.
 */
package com.tornetia;

public final class Rate
{
	/**
	 * A single shared instance with all rates and durations at zero and a null name. Its setters
	 * are public, so changes to it are seen by every holder.
	 */
	public static final Rate EMPTY_RATE = new Rate();

	private String destName;
	private double msgRate;
	private double localRate;
	private double smsRate;
	private double callbackRate;
	private int callbackRateMaxDur;
	private int localRateMaxDur;
	private int smsRateMaxDur;
	private int msgRateMaxDur;

	public double getLocalRate() { return localRate; }
	public void setLocalRate(double r) { localRate = r; }

	public double getMsgRate() { return msgRate; }
	public void setMsgRate(double r) { msgRate = r; }

	public double getSmsRate() { return smsRate; }
	public void setSmsRate(double r) { smsRate = r; }

	public double getCallbackRate() { return callbackRate; }
	public void setCallbackRate(double r) { callbackRate = r; }

	public int getLocalRateMaxDur() { return localRateMaxDur; }
	public void setLocalRateMaxDur(int m) { localRateMaxDur = m; }

	public int getCallbackRateMaxDur() { return callbackRateMaxDur; }
	public void setCallbackRateMaxDur(int m) { callbackRateMaxDur = m; }

	public int getSmsRateMaxDur() { return smsRateMaxDur; }
	public void setSmsRateMaxDur(int m) { smsRateMaxDur = m; }

	public int getMsgRateMaxDur() { return msgRateMaxDur; }
	public void setMsgRateMaxDur(int m) { msgRateMaxDur = m; }

	public void setDestName(String name) {
		destName = name;
	}

	public String getDestName() {
		return destName;
	}
}//class
