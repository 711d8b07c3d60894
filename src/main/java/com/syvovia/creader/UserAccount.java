/*
 * Holds one row of the user table; UserDao.toUser fills it in column order and UserDao.updateUser
 * writes part of it back.
 */
package com.syvovia.creader;

public class UserAccount {
	/**
	 * Row key (_id) that updateUser uses to find the row to change.
	 */
	private long id;
	
	private String userId;

	private String username;

	private String name;

	private String lastLogin;
	
	/**
	 * Balance and last-check time are the only fields updateUser saves; changes to the other
	 * fields stay in memory.
	 */
	private String balance;
	
	private String lastCheckBalance;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getBalance() {
		return balance;
	}

	public void setLastLogin(String lastLogin) {
		this.lastLogin = lastLogin;
	}
	
	public String getLastCheckBalance() {
		return lastCheckBalance;
	}
	
	public void setBalance(String balance) {
		this.balance = balance;
	}
	
	public void setLastCheckBalance(String lastCheckBalance) {
		this.lastCheckBalance = lastCheckBalance;
	}
	
	/**
	 * Returns the username, so any display that relies on toString shows it.
	 */
	@Override
	public String toString() {
		return username;
	}
}
