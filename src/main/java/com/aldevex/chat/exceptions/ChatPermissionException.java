/*
 * Stops an on-boarding step in one of two ways, told apart by the constructor used. The flag form
 * says only whether to restart on-boarding; it leaves the action and value null and sets an empty
 * permission list. The permission form keeps the step and its input, so the catcher can request
 * the permissions and run the same step again; its restart flag stays false.
 */
package com.aldevex.chat.exceptions;

import com.google.gson.JsonElement;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;

/**
 * Thrown by on-boarding steps that cannot go on: either the chain broke off (no next step), so
 * on-boarding must restart, or the step needs runtime permissions; then it carries the step and
 * value to run again once they are granted.
 */
public class ChatPermissionException extends Exception {

    private boolean restartOnBoarding;
    private OnBoardingAction currentAction;
    private JsonElement currentValue;
    private String[] permissions;

    public ChatPermissionException(boolean restartOnBoarding) {
        super("On-boarding cannot continue");
        this.restartOnBoarding = restartOnBoarding;
        // An empty array instead of null lets callers loop over getPermissions without a null
        // check.
        this.permissions = new String[0];
    }

    public ChatPermissionException(OnBoardingAction currentAction, JsonElement currentValue, String... permissions) {
        super("On-boarding needs permissions");
        this.currentAction = currentAction;
        this.currentValue = currentValue;
        this.permissions = permissions;
    }

    public boolean shouldRestartOnBoarding() {
        return restartOnBoarding;
    }

    public OnBoardingAction getCurrentAction() {
        return currentAction;
    }

    public JsonElement getCurrentValue() {
        return currentValue;
    }

    public String[] getPermissions() {
        return permissions;
    }
}
