/*
 * Measures network traffic over an interval by sampling the device-wide received and transmitted
 * byte counters from TrafficStats into two parallel lists. start() takes the first sample, stop()
 * takes the last, and record() may add more in between. Queries read the first and last entries of
 * a list, and the totals are their differences. start() must come before any query or stop(), and
 * each of start() and stop() may run only once.
 */
package com.evreza.debug;

import android.net.TrafficStats;

import java.util.ArrayList;

public class TrafficStatsRecoder {

	private LogManager LOG = null;
	private boolean isShowLog = false;
	
	/**
	 * Kept in step with the Rx list: record() appends to both, so the same index holds one
	 * sample's pair.
	 */
	private ArrayList<Long> m_TxBytes_ArryList = new ArrayList<>();
	private ArrayList<Long> m_RxBytes_ArryList = new ArrayList<>();
	
	private boolean isStart = false;
	private boolean isStop = false;
	
	public TrafficStatsRecoder() {
		
	
	}	
	
	public TrafficStatsRecoder(boolean isShowLog) {
		
		this.isShowLog = isShowLog;
		
		initLogManager();
	}
	
	private void initLogManager() {
		
		String className = getClass().getSimpleName();
		
		LOG = new LogManager(isShowLog, "MyLog: " + className);
	}
	

	public void record() {
		
		// These counters cover all traffic since boot across the device, so a difference also
		// includes other apps' traffic during the interval.
		long byte_Rx = TrafficStats.getTotalRxBytes();
		long byte_Tx = TrafficStats.getTotalTxBytes();
		
		m_RxBytes_ArryList.add(byte_Rx);
		m_TxBytes_ArryList.add(byte_Tx);
		
	}		
	

	public void start() throws IllegalArgumentException {
		
		if(isStart)
			throw new IllegalArgumentException("Already started!");
		
		isStart = true;
		
		record();
	}	

	public void stop() throws IllegalArgumentException {
		
		if(!isStart)
			throw new IllegalArgumentException("Not started yet!");
		
		if(isStop)
			throw new IllegalArgumentException("Already stoped!");
		
		isStop = true;
		
		record();
	}
	
	public long getStartRxBytes() throws IllegalArgumentException {
		
		if(!isStart)
			throw new IllegalArgumentException("Not started yet!");
		
		return m_RxBytes_ArryList.get(0);
	}	
	
	public long getStartTxBytes() throws IllegalArgumentException {
		
		if(!isStart)
			throw new IllegalArgumentException("Not started yet!");
		
		return m_TxBytes_ArryList.get(0);
	}		

	
	public long getEndRxBytes() throws IllegalArgumentException {
		
		if(!isStart)
			throw new IllegalArgumentException("Not started yet!");
		
		return m_RxBytes_ArryList.get(m_RxBytes_ArryList.size() - 1);
	}	
	
	public long getEndTxBytes() throws IllegalArgumentException {
		
		if(!isStart)
			throw new IllegalArgumentException("Not started yet!");
		
		return m_TxBytes_ArryList.get(m_TxBytes_ArryList.size() - 1);
	}		

	
	
	public long getTotalRxBytes() throws IllegalArgumentException {
		
		if(!isStart)
			throw new IllegalArgumentException("Not started yet!");
		
		long totalBytes = 0;
		
		// Example: a start sample of 10000 and an end sample of 14500 give 4500. Before stop(),
		// with no other record() call, both ends are the same sample and the result is 0.
		long byte_Rx = getEndRxBytes() - getStartRxBytes();
		
		if(byte_Rx == 0)
			totalBytes = 0;
		else
			totalBytes = byte_Rx;
		
		return totalBytes;
	}	
	
	public long getTotalTxBytes() throws IllegalArgumentException {
		
		if(!isStart)
			throw new IllegalArgumentException("Not started yet!");
		
		long totalBytes = 0;;
		
		long byte_Tx = getEndTxBytes() - getStartTxBytes();
		
		if(byte_Tx == 0)
			totalBytes = 0;
		else
			totalBytes = byte_Tx;		
		
		return totalBytes;
	}		
	
}
