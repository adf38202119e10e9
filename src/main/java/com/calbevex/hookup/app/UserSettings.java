/*
 * Stores the signed-in user's profile, registration state and a few app flags in one private
 * SharedPreferences file, reached through a lazily created single instance. String values go
 * through setValue and getValue, which log the key; a missing string reads as "" unless the caller
 * passes another default. Ints, longs and booleans use the preferences API directly. Every write
 * ends with commit, so the data is written before the method returns. Some reads also write:
 * getQuestionsSettings stores the default it returns, and isFreshInstall clears its flag the first
 * time it is read.
 */
package com.calbevex.hookup.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.calbevex.hookup.util.SettingsItemType;

/**
 * UserSettings.java
 *
 * @brief Handle all os user settings.
 */
public class UserSettings {

    private static final String AGE_RANGE = "age_range";
    /**
     * Every key below lives in this one file, so clear() removes all of them at once, including
     * tokens and flags.
     */
    public static final String PREF_NAME = "USER_SETTINGS";
    private SharedPreferences preferences;
    private static UserSettings instance;
    private static final String ACCESS_TOKEN = "access_token";
    private static final String EMAIL = "email";
    private static final String COUNTRY = "country";
    private static final String COUNTRY_CODE = "country_code";
    private static final String USER_ID = "user_id";
    private static final String NAME = "name";
    private static final String USER_NAME = "user_name";
    private static final String TEL_NUMBER = "tel_number";
    private static final String FORMATTED_TEL_NUMBER = "formatted_tel_number";
    private static final String GENDER = "gender";
    private static final String REG_SHORT_CODE = "reg_short_code";
    private static final String REG_MESSAGE = "reg_msg";
    private static final String GCM_TOKEN = "gcm_token";
    private static final String REG_ALT_MESSAGE = "reg_alt_message";
    private static final String REGISTRATION_CODE = "registration_code";
    private static final String REG_REQ_CODE = "reg_req_code";
    private static final String REG_STATUS = "reg_status";
    private static final String PROFILE_PICTURE = "profile_picture";
    private static final String TEMP_PROFILE_PIC = "temp_profile_pic";
    public static final String USER_STATUS_ACTIVE = "active";

    private static   final String STATUS_ID = "status_id";
    private static String FRESH_INSTALL = "fresh_install";


    private static final  String CONTACTS_ON_BEEP = "contacts_on_beep";
    private static final String TOTAL_CONTACTS = "total_contacts";
    private static final String HASHED_PHONE = "hashed_phone";

    private static final String BEEP_USER_LOCALE = "beep_user_locale";
    private static final String HAS_SEEN_QUESTIONS = "has_seen_questions";

    private boolean isActivated;

    /**
     * BeepApplication.applicationContext must be set before the first init or getInstance call, or
     * this throws NullPointerException.
     */
    private UserSettings() {
        preferences = BeepApplication.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void init() {
        if (instance == null) {
            instance = new UserSettings();
        }
    }

    /**
     * Creates the instance directly instead of calling init; the effect is the same, and every
     * caller shares one preferences handle.
     */
    public static UserSettings getInstance() {
        if (instance == null) {
            instance = new UserSettings();
        }

        return instance;
    }

    /**
     * Only the key is logged, never the value.
     */
    private void setValue(String key, String value) {
        BeepApplication.Log(getClass().getSimpleName(), "Saving key: " + key);
        preferences.edit().putString(key, value).commit();
    }

    /**
     * The default is returned only when the key is absent. A key that holds a non-string value,
     * for example one written with putInt, makes getString throw ClassCastException.
     */
    public String getValue(String key, String defaultValue) {
        BeepApplication.Log("Settings", "Getting settings fro key: " + key);
        return preferences.getString(key, defaultValue);
    }

    public String getValue(String key) {
        return getValue(key, "");
    }

    public void saveCountry(String country) {
        setValue(COUNTRY, country);
    }

    public void saveEmail(String email) {
        setValue(EMAIL, email);
    }

    public void saveGender(String gender) {
        setValue(GENDER, gender);
    }

    public void saveContactsOnBeep(int contactsOnBeep) {
        preferences.edit().putInt(CONTACTS_ON_BEEP, contactsOnBeep).commit();
    }

    public void saveTotalContacts(int totalContacts) {
        preferences.edit().putInt(TOTAL_CONTACTS, totalContacts).commit();
    }

    /**
     * The Long is unboxed for putLong, so passing null throws NullPointerException.
     */
    public void saveHashedPhone(Long val){
        preferences.edit().putLong(HASHED_PHONE, val).commit();
    }

    public void saveName(String name) {
        setValue(NAME, name);
    }

    public void saveTelNumber(String telNumber) {
        setValue(TEL_NUMBER, telNumber);
    }

    public void saveFormattedTelNumber(String formattedTelNumber) {
        setValue(FORMATTED_TEL_NUMBER, formattedTelNumber);
    }

    public void saveCountryCode(String code) {
        setValue(COUNTRY_CODE, code);
    }

    public void saveUserId(String userId) {
        setValue(USER_ID, userId);
    }

    public void saveUsername(String userName) {
        setValue(USER_NAME, userName);
    }

    public Integer getContactsOnBeep() {
        return preferences.getInt(CONTACTS_ON_BEEP, 0);
    }

    public Integer getTotalContacts() {
        return preferences.getInt(TOTAL_CONTACTS, 0);
    }

    /**
     * Returns 0 when no hash was saved; MixPanelManager treats 0 as no hash.
     */
    public Long getHashedPhone() {
        return preferences.getLong(HASHED_PHONE, 0l);
    }


    public String getCountryCode() {
        return getValue(COUNTRY_CODE);
    }

    public String getUserId() {
        return getValue(USER_ID);
    }

    /**
     * User name, gender and age range default to "None", unlike most string getters, which default
     * to "".
     */
    public String getUserName() {
        return getValue(USER_NAME, "None");
    }

    public String getFormattedTelNumber() {
        return getValue(FORMATTED_TEL_NUMBER);
    }

    public String getTelNumber() {
        return getValue(TEL_NUMBER);
    }

    public String getName() {
        return getValue(NAME);
    }

    /**
     * Wraps the first space-separated word in bold tags and appends the rest with single spaces.
     * For example, "Ana Maria Lopez" gives "<b>Ana</b> Maria Lopez", and an unset name ("") splits
     * to one empty word, giving "<b></b>".
     */
    public String formattedName(){
        String nameStr = getName();
        StringBuilder stringBuilder = new StringBuilder();
        if (nameStr != null){
            String[] names = nameStr.split(" ");
            if (names.length ==1){
                stringBuilder.append("<b>").append(names[0]).append("</b>");
            } else if (names.length >1){
                stringBuilder.append("<b>").append(names[0]).append("</b>");
                for (int i = 1; i< names.length;i++){
                    stringBuilder.append(" ").append(names[i]);
                }
            }
        }
        return stringBuilder.toString();
    }

    public String getCountry() {
        return getValue(COUNTRY);
    }

    public String getEmail() {
        return getValue(EMAIL);
    }

    public String getGender() {
        return getValue(GENDER, "None");
    }

    /**
     * Capitalises the first letter and lowercases the rest: "MALE" gives "Male", and the unset
     * default "None" stays "None". A stored empty string throws StringIndexOutOfBoundsException at
     * substring(0, 1).
     */
    public String getFormattedGender(){
        String gender = getGender();
        return gender.substring(0, 1).toUpperCase() + gender.substring(1).toLowerCase();
    }

    /**
     * Also removes fresh_install and the question flags, so isFreshInstall reports true again
     * afterwards.
     */
    public void clear() {
        preferences.edit().clear().commit();
    }

    public String getRegistrationCode() {
        return getValue(REGISTRATION_CODE);
    }

    public String getAccessToken() {
        return getValue(ACCESS_TOKEN);
    }

    public void saveRegistrationAlMessage(String message) {
        setValue(REG_ALT_MESSAGE, message);
    }

    public void saveRegistrationShortCode(String shortCode) {
        setValue(REG_SHORT_CODE, shortCode);
    }

    public void saveRegistrationCode(String registrationCode) {
        setValue(REGISTRATION_CODE, registrationCode);
    }

    public void saveRegistrationRequestCode(String code) {
        setValue(REG_REQ_CODE, code);
    }

    public void saveRegistrationMessage(String message) {
        setValue(REG_MESSAGE, message);
    }

    public void saveRegistrationStatus(String status) {
        setValue(REG_STATUS, status);
    }

    public void saveGCMToken(String registrationToken) {
        setValue(GCM_TOKEN, registrationToken);
    }

    public void saveAccessToken(String token) {
        setValue(ACCESS_TOKEN, token);
    }

    public String getRegistrationRequestCode() {
        return getValue(REG_REQ_CODE);
    }

    public String getRegistrationStatus() {
        return getValue(REG_STATUS);
    }

    public String getProfilePicture() {
        return getValue(PROFILE_PICTURE);
    }

    /**
     * The user counts as activated exactly when a non-empty access token is stored. Because
     * getValue defaults to "", a missing token gives false.
     */
    public boolean isActivated() {
        String token = getAccessToken();
        if (token != null) {
            return token.length() > 0;
        }

        return false;
    }

    public void reset() {
        this.clear();
    }

    public String getRegistrationShortCode() {
        return getValue(REG_SHORT_CODE);
    }

    private static final String LAST_SYNC_ID = "last_sync_id";

    /**
     * Returns 0 until a sync id has been saved.
     */
    public long getLastSyncId() {
        return preferences.getLong(LAST_SYNC_ID, 0l);
    }

    public void setLastSyncId(long syncId) {
        preferences.edit().putLong(LAST_SYNC_ID, syncId).commit();
    }

    public void saveTempProfilePicPath(String path) {
        setValue(TEMP_PROFILE_PIC, path);
    }

    public String getTempProfilePic() {
        return getValue(TEMP_PROFILE_PIC, "");
    }

    /**
     * A null picture is ignored, so the previous value stays in place; saveStatusId behaves the
     * same way.
     */
    public void saveProfilePicture(String picture){
        if (picture != null){
            setValue(PROFILE_PICTURE, picture);
        }
    }

    public void saveStatusId(String statusId){
        if (statusId != null){
            setValue(STATUS_ID, statusId);
        }
    }

    /**
     * Defaults to null rather than "", so callers must check for null.
     */
    public String getStatusId(){
        return getValue(STATUS_ID, null);
    }

    public String getAgeRange(){
        return getValue(AGE_RANGE, "None");
    }

    public void saveAgeRange(String value){
        setValue(AGE_RANGE, value);
    }

    /**
     * Generic accessors for keys chosen by the caller. These keys share the same file, so they can
     * collide with the named keys above.
     */
    public int getInt(String key, int defaultValue){
        return preferences.getInt(key, defaultValue);
    }

    public void putString(String key, String value){
        setValue(key, value);
    }

    public void putInt(String key, int value){
        preferences.edit().putInt(key, value).commit();
    }

    public static final int CONTACTS_SYNCED = 1;
    /**
     * Reads the key "registration_id", not the gcm_token key that saveGCMToken writes.
     */
    public String getGcmId(){
        return getValue("registration_id");
    }

    /**
     * Defaults to true and writes the value back, so the first read stores true. The key is the
     * enum constant's name, so renaming a SettingsItemType constant loses its stored value.
     */
    public Boolean getQuestionsSettings(SettingsItemType itemType){

        boolean blnValue = preferences.getBoolean(itemType.name(), true);
        preferences.edit().putBoolean(itemType.name(), blnValue).commit();
        return  blnValue;
    }

    /**
     * Stores the inverse of the current value. An unset item reads as true and is then saved as
     * false.
     */
    public void toggleQuestionsSettings(SettingsItemType itemType){

        boolean blnValue = getQuestionsSettings(itemType);
        preferences.edit().putBoolean(itemType.name(), !blnValue).commit();
    }

    /**
     * Returns true only on the first call after install or after clear(), storing false so that
     * every later call returns false.
     */
    public boolean isFreshInstall(){
        boolean freshInstall = preferences.getBoolean(FRESH_INSTALL, true);
        if (freshInstall){
            preferences.edit().putBoolean(FRESH_INSTALL, false).commit();
        }
        return freshInstall;
    }

    public void saveUserLocale(String locale){
        setValue(BEEP_USER_LOCALE, locale);
    }

    /**
     * Reads the key that saveUserLocale writes, and returns "" if it was never set.
     */
    public String getUserLocal(){
        return getValue(BEEP_USER_LOCALE);
    }

    public boolean hasSeenQuestions(){
       return preferences.getBoolean(HAS_SEEN_QUESTIONS, false);
    }

    /**
     * The flag can only be set here; the only way to reset it is clear().
     */
    public void setHasSeenQuestions(){
        preferences.edit().putBoolean(HAS_SEEN_QUESTIONS, true).commit();
    }

}
