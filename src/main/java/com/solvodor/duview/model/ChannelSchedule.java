package com.solvodor.duview.model;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

/**
 * One channel's programs for a single day. setDay() reshapes the list to run from day start to day
 * end, using placeholder programs to fill gaps.
 */
public class ChannelSchedule implements JsonPersistable {
	
	public static boolean debug = DebugLog.featureFlags;
	public final static String TAG = ChannelSchedule.class.getSimpleName();
	
	public static String defaultLabel = "";

	public final boolean strictMode;


	private ItemList<ProgramInfo> programs;
	private int[] durations;
	private long dayEndMillis = 0;
	private long dayStartMillis = 0;
	private TimeZone timeZone = Calendar.getInstance().getTimeZone();

	public ChannelSchedule() {
		this(false);
	}
	
	public ChannelSchedule(boolean strictMode) {
		this.programs  = new ItemList<ProgramInfo>(ProgramInfo.class);
		this.strictMode = strictMode;
		
	}

	@Override
	public void readJson(JSONObject jsonObj, String suffix)
			throws JSONException, InstantiationException, IllegalAccessException {
		// getJSONObject throws JSONException when "Channel" is missing.
		JSONObject jsChannel = jsonObj.getJSONObject("Channel");
		if(jsChannel != null) {
			programs.readJson(jsChannel,"Program");
		}
	}

	@Override
	public void writeJson(JSONObject jsonObj, String suffix)
			throws JSONException, InstantiationException, IllegalAccessException {
		JSONObject jsChannel = new JSONObject();
		programs.writeJson(jsChannel, "Program");
		jsonObj.put("Channel",jsChannel);
	}

	/**
	 * return the number of programs scheduled for this channel
	 * 
	 * @return the number of programs
	 */
	public int getProgramCount() {
		return programs.size();
	}

	/**
	 * return an instance of Program representing the program at the specified index
	 * 
	 * @param index - the index (zero-based) in the program array
	 * @return a Program representing the program at the specified index, or null if out of range
	 */
	public ProgramInfo getProgram(int index) {
		return (index < 0 || index >= programs.size()) ? null : programs.getItem(index);
	}

	public void addProgram(ProgramInfo programInfo){
		programs.add(programInfo);
	}


	@Override
	public String toJsonString() {
		JSONObject jsonObj = new JSONObject();
        String jsonStr = "{error}";
        try {
			writeJson(jsonObj,null);
		} catch (Exception e1) {
			return jsonStr;
		}
        jsonStr = jsonObj.toString();
        return jsonStr;
	}
	
	public int getDuration(int index) {
		// Before computeDurations() runs, every program has width 1.
		return (durations == null) ? 1 : durations[index];
	}

	/**
	 * Shifts each program's times in place by its zone offset, so a second call shifts them again.
	 * end is the width given to a full 24 hours.
	 */
	public void computeDurations(Date now, long end) {
		int n = getProgramCount();
		durations = new int[n];
		if (debug) DebugLog.logDebug(TAG," timeline="+end);
		for (int i = 0; i < n; i++) {
			ProgramInfo program = getProgram(i);

			int offset = timeZone.getOffset(program.getPublishedStart());

			program.setPublishedStart(program.getPublishedStart()+    offset);
			program.setPublishedEnd(program.getPublishedEnd()+     offset);
			program.setDisplayStart(program.getDisplayStart()+  offset);
			program.setDisplayEnd(program.getDisplayEnd()+    offset);

            Double w = 0.0;
			long t = (program.getDisplayEnd() - program.getDisplayStart()) / 1000;
			// A zero or negative display length gives width 0.
			if (t > 0) {
				// With end = 1440, a 30-minute program (t = 1800) gets 1800 * 1440 / 86400 = 30.
				w =  t * end / (24.0 * 3600);
			}
			durations[i] = AppUtils.roundToInt(w);
			if (debug) {
				DebugLog.logDebug(TAG, "i= " + i + " w=" + w + "(" + durations[i]
						+ ") sec=" + t + "  title = " + program.getTitle()   + " " + program.getTimeRangeText());
			}
		}
	}

	/**
	 * Day bounds run from local 00:00:00 to 23:59:59, minus the current zone and DST offset.
	 */
	public void setDay(Date day) {
		Calendar start = Calendar.getInstance();
		start.setTime(day);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);

		Calendar end = Calendar.getInstance();
		end.setTime(day);
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 0);


		// At UTC+4 without DST the offset is 14400000 ms, so both bounds move four hours earlier.
		// The offset is the one in force on that day, as in EpgProgramsTask's request.
		int offset = TimeZone.getDefault().getOffset(day.getTime());

		dayEndMillis  = end.getTimeInMillis() - offset;
		dayStartMillis = start.getTimeInMillis() - offset;

		if (debug) DebugLog.logDebug(TAG,"day startTime: "+AppUtils.formatTime(dayStartMillis,AppUtils.DATE_TIME_FORMAT));
		if (debug) DebugLog.logDebug(TAG,"day endTime: "+AppUtils.formatTime(dayEndMillis,AppUtils.DATE_TIME_FORMAT));


		// An empty schedule gets one placeholder spanning the whole day, so index 0 always exists
		// afterwards.
		if (getProgramCount() == 0) {
			// When schedule is empty
			ProgramInfo programInfo = new ProgramInfo();
			addProgram(programInfo);

			programInfo.setPublishedStart(dayStartMillis);
			programInfo.setPublishedEnd(dayEndMillis);
			programInfo.setDisplayStart(dayStartMillis);
			programInfo.setDisplayEnd(dayEndMillis);
		} else {
			// Trim overlaps.
			removeOverlaps();
            // Check and fill gaps at the beginning and at the end
			// of the day.
			clipFirst();
			clipLast();
		}
	}


	/**
	 * When the difference is non-zero, the first entry's display start is moved to day start. Its
	 * published times stay unchanged.
	 */
	private void clipFirst() {
		ProgramInfo programInfo = getProgram(0);
		// Measured in whole seconds, so differences under one second count as none.
		long d = (programInfo.getPublishedStart() - this.dayStartMillis)/1000;
		if (d != 0) {
			if (d > 0 && programInfo.getProgramId() != null) {
				// Add placeholder program to fill gap at the beginning.
				long tt = programInfo.getPublishedStart();
				ProgramInfo programInfo1 = new ProgramInfo(programInfo.getChannelId());
                programInfo1.setPublishedStart(this.dayStartMillis);
                programInfo1.setPublishedEnd(tt);
				programInfo1.setDisplayEnd(tt);
				programs.add(0, programInfo1);
				programInfo = programInfo1;
			}
			programInfo.setDisplayStart(this.dayStartMillis); //clip it
		}
	}


	/**
	 * If the last real program ends before day end, a placeholder runs from its end to day end.
	 * Either way the last entry's display end becomes day end.
	 */
	private void clipLast() {
		// Check last program for valid end.
        ProgramInfo program = getProgram(getProgramCount() - 1);
		long d = ( program.getPublishedEnd() - this.dayEndMillis ) / 1000;
		if (d != 0) {
			if (d < 0 && program.getProgramId() != null) {
				// Add placeholder program to fill the gap.
				long t  = program.getPublishedEnd();
				ProgramInfo programInfo2 = new ProgramInfo(program.getChannelId());
				programInfo2.setPublishedStart(t);
				programInfo2.setPublishedEnd(this.dayEndMillis);
				programInfo2.setDisplayStart(t);
				addProgram(programInfo2);
				program = programInfo2;
			}
			program.setDisplayEnd(this.dayEndMillis); //clip it
		}
	}


	/**
	 * Returns true to keep. Entries with start and end both 0 are stretched over the whole day and
	 * kept. Zero-length entries, entries starting at or after day end, and entries ending at or
	 * before day start are dropped.
	 */
	private boolean shouldKeep(ProgramInfo program) {
		boolean del = true;
		long ts = program.getPublishedEnd() - program.getPublishedStart();

		if (program.getPublishedStart() == 0 && program.getPublishedEnd() == 0) {
			if (debug) DebugLog.logDebug(TAG,"Adjusted the start and end time to the day limits "+program.getTitle()+"   "+program.getProgramId());
            program.setPublishedStart(this.dayStartMillis);
            program.setPublishedEnd(this.dayEndMillis);
			program.setDisplayStart(this.dayStartMillis);
            program.setDisplayEnd(this.dayEndMillis);
		} else if (ts == 0) {
			if (debug) DebugLog.logDebug(TAG,"removed (duration 0): "+program.getTitle()+"   "+program.getProgramId());
			del = false;
		} else if (program.getPublishedStart() >= this.dayEndMillis) {
			if (debug) DebugLog.logDebug(TAG,"removed (next day): "+program.getTitle()+"   "+program.getProgramId());
			del = false;
		} else if (program.getPublishedEnd() <= this.dayStartMillis) {
			if (debug) DebugLog.logDebug(TAG,"removed (prev day): "+program.getTitle()+"   "+program.getProgramId());
			del = false;
		}

		return del;
	}


	/**
	 * Walks backwards, comparing each kept entry with the nearest kept entry before it.
	 */
	private void removeOverlaps() {

		for (int i = getProgramCount()-1; i >=0 ; i--) {


			ProgramInfo current = getProgram(i); // current program
			if(current == null) continue;
			if (debug) DebugLog.logDebug(TAG,"current program:  "+current.getTitle()+"   "+ current.getTimeRangeText());
			ProgramInfo prev;

			if (shouldKeep(current)) {
				// Check that previous is valid.
				int j = (i - 1);
				prev = getProgram(j);
				while (prev != null) {
					if (debug) DebugLog.logDebug(TAG,"previous program:  "+prev.getTitle()+"   "+ prev.getProgramId());
					// Dropped predecessors are removed until a kept one is found, so prev is
					// always a kept entry.
					if (!shouldKeep(prev)) {
						programs.remove(j);
					} else {
						break;
					}
					prev = getProgram(j);
				}
			} else {
				// Current program shouldn't be inserted into schedule.
				programs.remove(i);
				// Cancels the loop's decrement, so the next pass checks index i again, which now
				// holds the entry that followed the removed one.
				i++;
				continue;
			}
			// Reached the first entry, so there is nothing earlier to compare.
			if(prev == null) break;

			// If there is a gap, add a placeholder program; if the programs
			// overlap, truncate or remove the previous one.
			long y = current.getPublishedStart() - prev.getPublishedEnd();
			// y is the gap (positive) or overlap (negative) in ms. If prev ends at 10:30 and
			// current starts at 10:00, y is minus 30 minutes.
			if (y != 0) {

				if ( y < 0) {
					// Overlap of -y milliseconds. Close it.

					long z = current.getPublishedStart()-prev.getPublishedStart();

					// A prev starting at 09:00 is cut to end at 10:00. A prev starting at 10:00 or
					// later lies entirely inside current and is removed.
					if ( z > 0) {
						prev.setPublishedEnd(current.getPublishedStart());
						prev.setDisplayEnd(current.getPublishedStart());
						if (debug) DebugLog.logDebug(TAG,"truncted prev: "+prev.getTitle()+"   "+ prev.getProgramId());
					} else if (z <= 0) {
						// Previous program is fully eclipsed, so get rid of it.
						if (debug) DebugLog.logDebug(TAG,"removed prev(eclipsed): "+prev.getTitle()+"   "+ prev.getProgramId());
						programs.remove( i - 1);
						// Current has moved down to i - 1. After the loop's decrement, the next
						// pass checks index i again.
						i = i + 1;
					}

				} else {
					// Gap of y milliseconds. Fill it with a placeholder program.
					if (debug) DebugLog.logDebug(TAG,"added gap before "+current.getTitle()+"   "+current.getProgramId());
					ProgramInfo tt  = new ProgramInfo(current.getChannelId());
					tt.setPublishedStart(prev.getPublishedEnd());
					tt.setPublishedEnd(current.getPublishedStart());
					tt.setDisplayStart(prev.getPublishedEnd());
					tt.setDisplayEnd(current.getPublishedStart());
					// Inserting at i pushes current to i + 1. The next pass then reaches prev and
					// skips the placeholder.
					programs.add(i, tt);
				}
			}

		}
	}

	public ProgramInfo getCurrentProgram(){
		long currTime = System.currentTimeMillis();
		if(programs != null){
			for(int i=0;i<programs.size();i++){
				ProgramInfo tempPI = programs.getItem(i);
				// Both ends are inclusive, so at a boundary the earlier program is returned.
				if(tempPI.getPublishedStart() <= currTime && currTime <= tempPI.getPublishedEnd()){
					return tempPI;
				}
			}
		}

		return null;
	}

	public ProgramInfo getProgramById( String programId){
        for(int i=0;i<programs.size();i++){
			ProgramInfo tempPI = programs.getItem(i);

			if(tempPI.getProgramId().equals(programId)){
				return tempPI;
			}
		}
		return null;
	}

	/*
	* Find The index of the program at the time p
	* To find the current on-air program pass in p= System.currentTimeMillis()
	*
	* */
	public int getProgramIndexAt(long p){
        if(programs != null){
            for(int i=0;i<programs.size();i++){
                ProgramInfo tempPI = programs.getItem(i);
                // The end is exclusive here, so at a boundary the later program's index is
                // returned.
                if(tempPI.getPublishedStart() <= p && tempPI.getPublishedEnd() > p){
                    return i;
                }
            }
        }
		// When nothing matches, 0 is returned, the same as for the first program.
		return 0;
	}



	/**
	 * Same match as getCurrentProgram(), but it logs when nothing is on.
	 */
	public ProgramInfo findOnNowProgram()
	{
		ProgramInfo programInfo;
		for (int i = 0; i < programs.size(); i++) {
			programInfo = programs.getItem(i);

			long mLongCurrTime = System.currentTimeMillis();
			if ((programInfo.getPublishedStart() <= mLongCurrTime) && (mLongCurrTime <= programInfo.getPublishedEnd()))
				return programInfo;
		}

        DebugLog.logDebug(TAG,"::getOnNowProgram no on now program found");
		return null;
	}

}
