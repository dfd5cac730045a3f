/*
 * Game state read from JSON, where the keys id and values fill gameId and gameValuesVOs. Date
 * strings go through one shared formatter and Calendar. canPlay and canPlayIfLost use playedAt,
 * those dates and the current clock to decide whether another play is allowed.
 */
package com.talrovel.JumboApp.models.wheeloffortune;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@JsonIgnoreProperties({"mDateFormat", "mCalendar", "canPlay", "canPlayIfLost", "getTime"})
public class Game implements Serializable {

	@JsonProperty("id")
	public int gameId;
	@JsonProperty("values")
	public GameValuesVO[] gameValuesVOs;

	public String created_at;
	public String expires_at;
	public String next_game_at;
	public long playedAt;

	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Calendar mCalendar = Calendar.getInstance();

	public boolean isConfirmed;

	public boolean canPlay() {
		// True when playedAt lies strictly between created_at and expires_at, or when the clock
		// has reached next_game_at; && binds tighter than ||.
		return (playedAt > getTime(created_at)) && (playedAt < getTime(expires_at)) || System.currentTimeMillis() >= getTime(next_game_at);
	}

	public long getTime(String date) {
		Date parsedDate;

		// Stays 0 when parsing fails, so an unparsable date acts as the epoch, and canPlay's
		// next_game_at test then passes.
		long time = 0;

		try {
			parsedDate = mDateFormat.parse(date);

			mCalendar.setTime(parsedDate);
			time = mCalendar.getTimeInMillis();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return time;
	}

	// Compares the calendar day: played on 5 March and checked on 5 April returns true.
	public boolean canPlayIfLost() {
		int oldPlayedDay, currentDay;

		mCalendar.setTimeInMillis(playedAt);
		// Day 65 of year Y gives Y*1000 + 65, and day-of-year never reaches 1000, so the keys
		// differ whenever the calendar day differs.
		oldPlayedDay = mCalendar.get(Calendar.YEAR) * 1000 + mCalendar.get(Calendar.DAY_OF_YEAR);
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		currentDay = mCalendar.get(Calendar.YEAR) * 1000 + mCalendar.get(Calendar.DAY_OF_YEAR);

		return oldPlayedDay != currentDay;
	}
}
