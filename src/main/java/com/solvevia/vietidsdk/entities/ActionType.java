package com.solvevia.vietidsdk.entities;

/**
 * How the login screen shows the login page.
 */
public enum ActionType {
    WEB_DIALOG,
    NATIVE
}
