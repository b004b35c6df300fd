package com.dralatro.mp3recorder;

import java.util.Date;

/**
 * One row of the list of records. Records stores the formatted file size in path.
 */
public class RecordingItem implements Comparable<RecordingItem> {
	private String name;
	private Date date;
	private String path;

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

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Newest first.
	 */
	public int compareTo(RecordingItem other) {
		return other.date.compareTo(date);
	}
}
