package com.syvovia.creader;

import android.content.Context;

import java.util.ArrayList;

// The logged-in user, kept in the user database.
class Session {
    final UserDao userDao;

    Session(Context context) {
        userDao = new UserDao(context);
        // The DAO stays open for the whole session.
        userDao.open();
    }

    void saveLogin(String userId, String username, String name) {
        userDao.insertUser(userId, username, name);
    }

    /** The latest user logged in, "" when none. */
    String getUsername() {
        ArrayList users = userDao.findAll();
        // The first row found is taken as the latest login.
        return users.isEmpty() ? "" : ((UserAccount) users.get(0)).getUsername();
    }
}
