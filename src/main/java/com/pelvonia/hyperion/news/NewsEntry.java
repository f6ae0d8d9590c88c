/*
 * Holds one news item's id, validity range, title, link and language, together with the column
 * names NewsManager uses for its table.
 */
package com.pelvonia.hyperion.news;

import java.util.Date;

public class NewsEntry {
    /**
     * Table column names. ID and LANGUAGE together form the primary key, so one news id can exist
     * once per language.
     */
    public static final String ID = "id";
    public static final String START_DATE = "startdate";
    public static final String EXPIRATION_DATE = "expirationdate";
    public static final String TITLE = "title";
    public static final String NEWS_URL = "url";
    public static final String LANGUAGE = "lang";
    
	private int _id;
	private Date _startDate;
	private Date _expirationDate;
	private String _newsUrl;
	private String _language;
	private String _title;
	
	
	public int getId() {
		return _id;
	}
	public void setId(int id) {
		this._id = id;
	}
	
	public Date getStartDate() {
		return _startDate;
	}
	public void setStartDate(Date startDate) {
		this._startDate = startDate;
	}
	public Date getExpirationDate() {
		return _expirationDate;
	}
	public void setExpirationDate(Date expirationDate) {
		this._expirationDate = expirationDate;
	}
	public String getNewsUrl() {
		return _newsUrl;
	}
	public void setNewsUrl(String newsUrl) {
		this._newsUrl = newsUrl;
	}
	public String getLanguage() {
		return _language;
	}
	public void setLanguage(String language) {
		this._language = language;
	}
	public String getTitle() {
		return _title;
	}
	public void setTitle(String title) {
		this._title = title;
	}
	
	
	/**
	 * Shows only the id and URL; NewsManager uses this form in its log messages.
	 */
	@Override
	public String toString() {
		
	    return String.format("(%d) %s", _id, _newsUrl);
	}
}
