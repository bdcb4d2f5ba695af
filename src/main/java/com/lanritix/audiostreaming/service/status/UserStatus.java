/*
 * Plain mutable holder of the user's id and type and the current screen, read and written only
 * through its getters and setters.
 */
package com.lanritix.audiostreaming.service.status;

import com.lanritix.audiostreaming.service.status.dto.CurrentScreenParamsDTO;

/**
 * The signed-in user and the screen the app shows, as analytics reports them.
 */
public class UserStatus {
    private String userId;
    private String userType;
    /**
     * Starts as an empty DTO, so getCurrentScreen returns non-null until setCurrentScreen is given
     * null.
     */
    private CurrentScreenParamsDTO currentScreen = new CurrentScreenParamsDTO();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public CurrentScreenParamsDTO getCurrentScreen() {
        return currentScreen;
    }

    public void setCurrentScreen(CurrentScreenParamsDTO currentScreen) {
        this.currentScreen = currentScreen;
    }
}
