package com.garratix.rn.home.bean;

import com.garratix.rn.service.MyPushMsgService;

/**
 * Holds the signed-in user for the whole app; null until user/self has been read.
 */
public class UserManager {
    private static UserManager instance;
    private volatile User currentUser;

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User user) {
        this.currentUser = user;
    }

    /**
     * Stores the user and binds it to the push token (MyPushMsgService binds later, when the
     * token arrives, if it has not arrived yet).
     */
    public void setCurrentUserAndBindingMsg(User user) {
        setCurrentUser(user);
        MyPushMsgService.bindUser(user);
    }
}
