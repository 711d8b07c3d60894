/*
 * Plain holder for one stored ebook row. EbookDao.toEbook fills it column by column, and
 * EbookDao.updateEbook reads it back.
 */
package com.syvovia.creader;

public class Ebook {
	/**
	 * Database row key (_id); it is set when a row is read but has no getter.
	 */
	private long id;
	
	/**
	 * The key that findByEbookId and updateEbook match on.
	 */
	private String ebookId;

	/**
	 * Along with status, one of only two fields updateEbook writes back; its column allows null.
	 */
	private String html;

	private String title;
	
	private String author;
	
	private String publisher;

	private String category;

	private String subCategory;

	private String inputDate;
	
	/**
	 * EbookDao.findByDeviceId compares this against its trimmed argument.
	 */
	private String deviceId;
	
	private String status;
	
	private String thumbPath;
	
	private String downloadCode;
	
	private String description;

	public String getEbookId() {
		return ebookId;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public void setEbookId(String ebookId) {
		this.ebookId = ebookId;
	}
	
	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}
	
	public String getStatus() {
		return status;
	}

	public void setInputDate(String inputDate) {
		this.inputDate = inputDate;
	}
	
	public String getThumbPath() {
		return thumbPath;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public String getDownloadCode() {
		return downloadCode;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}
	
	public void setDownloadCode(String downloadCode) {
		this.downloadCode = downloadCode;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Returns the title, so anything that displays the object through toString shows the title, or
	 * null when none is set.
	 */
	@Override
	public String toString() {
		return title;
	}
}
