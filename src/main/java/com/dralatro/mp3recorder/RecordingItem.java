/*
 * A plain holder for one row of the records list; sorting a list of them puts the latest date
 * first.
 */
package com.dralatro.mp3recorder;

import java.util.Date;

/**
 * One row of the list of records: name, date and formatted file size.
 */
public class RecordingItem implements Comparable<RecordingItem> {
	private String name;
	private Date date;
	private String size;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * Newest first.
	 */
	public int compareTo(RecordingItem other) {
		// Swaps the operands of Date.compareTo, so a null date on either item throws
		// NullPointerException.
		return other.date.compareTo(date);
	}
}
