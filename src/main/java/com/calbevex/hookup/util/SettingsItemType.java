package com.calbevex.hookup.util;

/**
 * Rows of the settings screens. Gender and age-range rows print the value that is stored and sent
 * to the server (e.g. "male"); the other rows print their name.
 */
public enum SettingsItemType {
    ABOUT,
    AGE_RANGE,
    AGE_RANGE_20_25("20-25"),
    AGE_RANGE_26_30("26-30"),
    AGE_RANGE_ABOVE_30("Above 30"),
    AGE_RANGE_BELOW_20("Below 20"),
    ASKED,
    BLOCKED,
    CONNECTION_STATUS,
    CONTRIBUTED,
    COUNTRY,
    EMAIL,
    FAVORITED,
    FRIENDS,
    GENDER,
    GENDER_FEMALE("female"),
    GENDER_MALE("male"),
    HELP,
    PRIVATE_CONTACTS,
    PROFILE,
    QUESTIONS,
    SEND_FEEDBACK,
    STATUS_MESSAGE,
    USERNAME;

    private final String value;

    SettingsItemType() {
        this.value = null;
    }

    SettingsItemType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value != null ? value : name();
    }
}
