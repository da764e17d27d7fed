/*
 * Measures elapsed wall-clock time by appending System.currentTimeMillis() readings to a list.
 * start() adds the first reading, stop() adds the last, and record() can add readings at any
 * point. Start and end queries read the first and last entries, and the total is their difference.
 * Static helpers format a millisecond count as minutes:seconds:milliseconds, and the current date
 * with a SimpleDateFormat pattern.
 */
package com.evreza.debug;

import android.annotation.SuppressLint;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TimeRecoder {

	private LogManager LOG = null;
	private boolean isShowLog = true;
	
	/**
	 * Holds readings in call order: index 0 is the start reading once start() has run, and the
	 * last index is whatever record() or stop() appended most recently.
	 */
	private ArrayList<Long> times = new ArrayList<>();
	private boolean isStart = false;
	private boolean isStop = false;
	
	public TimeRecoder() {
		
		this(false);
	}
	
	public TimeRecoder(boolean isShowLog) {
		
		this.isShowLog = isShowLog;
		
		initLogManager();
	}
	
	private void initLogManager() {
		
		String className = getClass().getSimpleName();
		
		LOG = new LogManager(isShowLog, "MyLog: " + className);
	}
	
	public void record() {
		
		long record = System.currentTimeMillis();
		times.add(record);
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
	
	public long getStartTime() throws IllegalArgumentException {
		
		if(!isStart)
			throw new IllegalArgumentException("Not started yet!");
		
		return times.get(0);
	}
	
	public String getStartTimeString() throws IllegalArgumentException {
		
		return time2String( getStartTime() );
	}	
	
	public long getEndTime() throws IllegalArgumentException {
		
		if(!isStart)
			throw new IllegalArgumentException("Not started yet!");
		
		// There is no stop check here: before stop() this returns the latest record() reading, or
		// the start reading itself if nothing else was recorded.
		return times.get(times.size() -1);
	}
	
	public String getEndTimeString() throws IllegalArgumentException {
		
		return time2String( getEndTime() );
	}
	
	public long getTotalTime() throws IllegalArgumentException {
		
		if(!isStart)
			throw new IllegalArgumentException("Not started yet!");
		
		long totalTime = getEndTime() - getStartTime();
		
		// A zero span is reported as 1 ms, so callers never see 0; for example, a start and stop
		// in the same millisecond give 1.
		if(totalTime == 0)
			totalTime = 1;
		
		return totalTime;
	}
	
	public String getTotalTimeString() {
		
		return time2String( getTotalTime() );
	}
	
	public ArrayList<Long> getAllRecoder() {
		
		// Returns a new list, so callers cannot change the stored readings through it.
		return new ArrayList<Long>(times);
	}	
	
	public synchronized static String computeExpendTime(long startTime, long endTime) {
		
		long excuTime = endTime - startTime;
		return time2String(excuTime);
	}
	
	@SuppressLint("DefaultLocale")
	public synchronized static String time2String(long time) {
		
		// Example: 125500 ms gives 500 ms, 125 s mod 60 = 5 s and 2 min, written as 02:05:500.
		// Minutes are not wrapped into hours, so 3700000 ms gives 61:40:000.
		long milliseconds = time % 1000;
		long seconds = time / 1000 % 60;
		long minutes = time / 1000 / 60;
		
		String result = String.format(Locale.getDefault(), "%02d:%02d:%03d",minutes, seconds, milliseconds);
		
		return result;
	}
	
	public static long getCurrentTime() {
		
		return System.currentTimeMillis();
	}
	
	public static String getCurrentTimeString() {
		
		return time2String( getCurrentTime() );
	}	
	
	public static String getDateTimeString() {
		
		return getDateTimeString("yyyy-MM-dd HH:mm");
	}
	
	public static String getDateTimeString(String pattern) {
		
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
	    return sdf.format(new Date(System.currentTimeMillis()));
	}	

}
