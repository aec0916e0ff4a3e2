/*
 * Stores the logged-in user's profile, call account credentials, wallet and VIP values,
 * review/payment flags and location data as individual preference entries via PrefsUtils, and
 * reads them back with fixed defaults. Callers reach a single instance through sharedManager().
 * The two saveDicy methods take server JSON and spread its fields across the per-field setters,
 * each with its own rule for skipping empty or negative values. Only a change of user id is
 * broadcast to registered PropertyChangeListeners; every other setter writes silently.
 * userLocationIsOpen combines the stored open-region lists with the stored device province and
 * city to decide whether the device is inside an open region.
 */
package com.ralverio.magiczither;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import fyc.framework.util.PrefsUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class AccountInfoManager {

    /**
     * These strings are the literal preference keys, so renaming one makes existing installs read
     * the default instead of the value stored earlier under the old key.
     */
    private static final String STANDARD_IS_PHONE_REGIST_KEY = "STANDARD_IS_PHONE_REGIST_KEY";
    private static final String STANDARD_APP_IS_REVIEW_KEY = "STANDARD_APP_IS_REVIEW_KEY";
    private static final String STANDARD_IAP_UPDATE_BVRS_KEY = "STANDARD_IAP_UPDATE_BVRS_KEY";
    private static final String STANDARD_IAP_ADS_POP_BVRS_KEY = "STANDARD_IAP_ADS_POP_BVRS_KEY";
    private static final String STANDARD_IAP_PAY_MODE_KEY = "STANDARD_IAP_PAY_MODE_KEY";

    private static final String STANDARD_IS_FORCE_TIPS_KEY = "STANDARD_IS_FORCE_TIPS_KEY";
    private static final String STANDARD_IS_ADS_READ_KEY = "STANDARD_IS_ADS_READ_KEY";

    public static final String TAG = "AccountInfoManager";
    final static String infoRequestTag = "infoRequestTag";

    static String standardLocationDidUpdateKey = "locationDidUpdateKey";

    static String standardLocationDeviceProvinceKey = "locationDeviceProvinceKey";

    static String standardLocationDeviceCityKey = "locationDeviceCityKey";

    static String standardLocationOpenProvinceKey = "locationOpenProvinceKey";

    static String standardLocationOpenCityKey = "locationOpenCityKey";

    static String standardLocationLongitudeKey = "locationLongitudeKey";
    static String standardLocationLatitudeKey = "locationLatitudeKey";
    static String standardLocationCityKey = "locationCityKey";

    /**
     * Keys for a city chosen by the user; they are stored separately from the device-reported
     * location below, so the two can differ.
     */
    static String userSelectedCityKey = "userSelectedCityKey";
    static String userSelectedCityLatitudeKey = "userSelectedCityLatitudeKey";
    static String userSelectedCityLongitudeKey = "userSelectedCityLongitudeKey";
    static String userSelectedCityCodeKey = "userSelectedCityCodeKey";
    static String userSelectedCityVarCodeKey = "userSelectedCityVarCodeKey";

    /**
     * Holds a city name in memory rather than a preference key: saveLocationCity overwrites this
     * static field without persisting it, so after a process restart it is back to this initial
     * value.
     */
    static String standardLocationCity = "成都";

    static String identifierUserProperty = "loadUserProperty";

    // 本地参数
    static String standardUserIdKey = "userIdKey";
    /**
     * Each user key stores one profile field; the user-id key also decides isUserLogined, since
     * any stored id above zero counts as logged in.
     */
    static String standardUserPhoneNumKey = "userPhoneKey";
    static String standardUserNicknameKey = "userNickKey";
    static String standardUserGenderKey = "userGenderKey";
    static String standardUserPortraitKey = "userPortraitKey";
    static String standardUserDescAudioKey = "userDescAudioKey";
    static String standardUserBirthKey = "userBirthKey";
    static String standardUserAlbumKey = "userAlbumKey";
    static String standardUserDescriptionKey = "userDescriptionKey";
    static String standardUserTagKey = "userTagKey";

    static String standardTeacherKey = "standardTeacherKey";

    static String standardRonglianSidKey = "ronglianSidKey";
    static String standardRonglianPwdKey = "ronglianPwdKey";
    static String standardRonglianTokenKey = "ronglianTokenKey";
    static String standardRonglianVoipKey = "ronglianVoipKey";

    // 远程参数
    static String standardPropertyPointKey = "propertyPointKey";
    /**
     * Wallet and VIP values are kept as int or float entries, and each setter below drops negative
     * input rather than storing it, except the login status.
     */
    static String standardPropertyCoinKey = "propertyCoinKey";
    static String standardPropertySuperVipKey = "propertySuperVipKey";
    static String standardPropertyVipExpireKey = "propertyVipExpireKey";
    static String standardPropertyCallPriceKey = "propertyCallPriceKey";
    static String standardPropertyLoginStatusKey = "propertyLoginStatusKey";
    static String standardPropertyRMBKey = "standardPropertyRMBKey";

    /**
     * Created lazily by sharedManager with no locking, so all callers share whichever instance the
     * first call built.
     */
    static AccountInfoManager _sharedManager = null;

    public static AccountInfoManager sharedManager() {
        if (_sharedManager == null) {
            _sharedManager = new AccountInfoManager();
        }
        return _sharedManager;
    }

    /**
     * Only saveLoginUserId fires events through this support object; listeners receive the
     * "userId" property with old and new ids.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * PropertyChangeSupport accepts the same listener twice and would then notify it twice, so the
     * contains check keeps registration idempotent; the log line reports the resulting count.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        List<PropertyChangeListener> listeners = Arrays.asList(this.changeSupport.getPropertyChangeListeners());
        if (!listeners.contains(listener)) {
            this.changeSupport.addPropertyChangeListener(listener);
        }
        String log = String.format("addPropertyChangeListener(%s); number of listeners is  %d", listener, this.changeSupport.getPropertyChangeListeners().length);
        Log.i(TAG, log);
    }

    /**
     * Removes one registration of the listener; because add prevents duplicates, one call fully
     * unregisters it.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.changeSupport.removePropertyChangeListener(listener);
        String log = String.format("removePropertyChangeListener(%s); number of listeners is %d", listener, this.changeSupport.getPropertyChangeListeners().length);
        Log.i(TAG, log);
    }

    /**
     * The context is taken once when the singleton is constructed and is reused by every
     * preference read and write below.
     */
    private Context mContext = MagicZither_Android.getContext();

    /**
     * Missing JSON fields come back from optInt as 0 and from optString as "", so the per-field
     * guards decide what survives: portrait 0, an empty nickname, birthday or album, and audio 0
     * leave earlier values in place, while gender 0, description "" and tags "" overwrite them.
     */
    public void saveDicyWithUserInfo(JSONObject obj) {
        if (obj != null) {
            int uid = obj.optInt("id");
            // The id is saved first, and saving it fires the "userId" event, so listeners reacting
            // to that event still read the nickname, portrait and other fields from before this
            // update.
            saveLoginUserId(uid);
            String nickname = obj.optString("nickname");
            saveLoginUserNickname(nickname);
            int img = obj.optInt("portrait");
            saveLoginUserPortrait(img);
            String birthday = obj.optString("birthday");
            saveLoginUserBirth(birthday);
            int gender = obj.optInt("gender");
            saveLoginUserGender(gender);
            int desc_audio = obj.optInt("description_audio");
            saveLoginUserDescAudio(desc_audio);
            String album = obj.optString("album");
            saveLoginUserAlbum(album);
            String description = obj.optString("description");
            saveLoginUserDescription(description);
            String tags = obj.optString("tags");
            saveLoginUserTag(tags);
        }
    }

    /**
     * Each of the four call-account fields is stored only when non-empty, so a response lacking a
     * field, which optString turns into "", keeps the previously stored value.
     */
    public void saveDicyWithUserRonglian(JSONObject obj) {
        if (obj != null) {
            String sub_account_sid = obj.optString("sub_account_sid");
            saveUserRonglianSid(sub_account_sid);
            String sub_token = obj.optString("sub_token");
            saveUserRonglianVoipToken(sub_token);
            String voip_account = obj.optString("voip_account");
            saveUserRonglianVoipAccount(voip_account);
            String voip_pwd = obj.optString("voip_pwd");
            saveUserRonglianPwd(voip_pwd);
        }
    }

    public boolean isTeacher() {
        return PrefsUtils.getBoolean(mContext, AccountInfoManager.standardTeacherKey, false);
    }

    public void saveTeacher(boolean teacher) {
        PrefsUtils.putValue(mContext, AccountInfoManager.standardTeacherKey, teacher);
    }

    /**
     * Relies on loginUserId defaulting to 0 when nothing is stored, so a fresh install reports not
     * logged in.
     */
    public boolean isUserLogined() {
        int uid = loginUserId();
        return uid > 0;
    }

    public int loginUserId() {
        return PrefsUtils.getInt(mContext, AccountInfoManager.standardUserIdKey, 0);
    }

    /**
     * The old id is read before writing so the event carries both values; an id of 0 or below is
     * not stored, yet the event is still fired with it.
     */
    public void saveLoginUserId(int uid) {
        int old = loginUserId();
        if (uid > 0)
            PrefsUtils.putValue(mContext, AccountInfoManager.standardUserIdKey, uid);
        // PropertyChangeSupport skips notification when old and new are equal, so saving id 42
        // while 42 is stored notifies no one, while saving 0 over 42 notifies listeners even
        // though 42 remains stored.
        this.changeSupport.firePropertyChange("userId", old, uid);
    }

    public String loginUserNickname() {
        return PrefsUtils.getString(mContext, AccountInfoManager.standardUserNicknameKey, "");
    }

    /**
     * A null nickname throws here; an empty one is ignored so the stored nickname is kept.
     */
    public void saveLoginUserNickname(String nickname) {
        if (nickname.length() > 0)
            PrefsUtils.putValue(mContext, AccountInfoManager.standardUserNicknameKey, nickname);
    }

    public int loginUserGender() {
        return PrefsUtils.getInt(mContext, AccountInfoManager.standardUserGenderKey, 0);
    }

    /**
     * Zero passes this check, so gender 0, which is also optInt's value for a missing field,
     * replaces any stored gender.
     */
    public void saveLoginUserGender(int gender) {
        if (gender >= 0)
            PrefsUtils.putValue(mContext, AccountInfoManager.standardUserGenderKey, gender);
    }

    public int loginUserPortrait() {
        return PrefsUtils.getInt(mContext, AccountInfoManager.standardUserPortraitKey, 0);
    }

    /**
     * Portrait and audio ids must be positive; 0 is treated as absent and leaves the stored id
     * unchanged.
     */
    public void saveLoginUserPortrait(int portrait) {
        if (portrait > 0)
            PrefsUtils.putValue(mContext, AccountInfoManager.standardUserPortraitKey, portrait);
    }

    public int loginUserDescAudio() {
        return PrefsUtils.getInt(mContext, AccountInfoManager.standardUserDescAudioKey, 0);
    }

    public void saveLoginUserDescAudio(int audio) {
        if (audio > 0)
            PrefsUtils.putValue(mContext, AccountInfoManager.standardUserDescAudioKey, audio);
    }

    public String loginUserBirth() {
        return PrefsUtils.getString(mContext, AccountInfoManager.standardUserBirthKey, "");
    }

    public void saveLoginUserBirth(String birth) {
        if (birth.length() > 0)
            PrefsUtils.putValue(mContext, AccountInfoManager.standardUserBirthKey, birth);
    }

    public String loginUserAlbum() {
        return PrefsUtils.getString(mContext, AccountInfoManager.standardUserAlbumKey, "");
    }

    public void saveLoginUserAlbum(String album) {
        if (album.length() > 0)
            PrefsUtils.putValue(mContext, AccountInfoManager.standardUserAlbumKey, album);
    }

    public String loginUserDescription() {
        return PrefsUtils.getString(mContext, AccountInfoManager.standardUserDescriptionKey, "");
    }

    /**
     * Unlike the other string setters, description and tags are written unconditionally, so an
     * empty value clears them.
     */
    public void saveLoginUserDescription(String desc) {
        PrefsUtils.putValue(mContext, AccountInfoManager.standardUserDescriptionKey, desc);
    }

    public String loginUserTag() {
        return PrefsUtils.getString(mContext, AccountInfoManager.standardUserTagKey, "");
    }

    public void saveLoginUserTag(String tags) {
        PrefsUtils.putValue(mContext, AccountInfoManager.standardUserTagKey, tags);
    }

    /**
     * Returns true only when at least one open list exists and at least one device value exists,
     * and then only if the device province or city appears inside the corresponding list; any
     * missing side yields false.
     */
    public boolean userLocationIsOpen() {
        String openProvinces = getOpenLocationWithProvinces();
        String openCities = getOpenLocationWithCities();

        String locationProvince = getDeviceProvince();
        String locationCity = getDeviceCity();

        // The open-list getters return null rather than empty, and the device getters return "" by
        // default, so TextUtils.isEmpty covers both forms.
        boolean web = !TextUtils.isEmpty(openProvinces) || !TextUtils.isEmpty(openCities);
        boolean local = !TextUtils.isEmpty(locationProvince) || !TextUtils.isEmpty(locationCity);
        boolean is_in = false;
        if (web && local) {
            // The open lists are comma-joined strings and the test is a plain substring match, so
            // "四川,重庆".contains("四川") is true; the getters turn empty or "null" into null, which
            // these guards skip, as they skip an empty device value, which every string contains.
            if (openProvinces != null && !TextUtils.isEmpty(locationProvince))
                is_in = openProvinces.contains(locationProvince);
            if (openCities != null && !TextUtils.isEmpty(locationCity))
                is_in |= openCities.contains(locationCity);
        }
        return is_in;
    }

    /**
     * Defaults to true, so until a value is saved the app is treated as in review.
     */
    public boolean isAppInReviewStatus() {
        return PrefsUtils.getBoolean(mContext, AccountInfoManager.STANDARD_APP_IS_REVIEW_KEY, true);
    }

    public void saveAppInReviewStatus(boolean is_review) {
        PrefsUtils.putValue(mContext, AccountInfoManager.STANDARD_APP_IS_REVIEW_KEY, is_review);
    }

    /**
     * Defaults to true when no value has been saved yet.
     */
    public boolean isPhoneRegister() {
        return PrefsUtils.getBoolean(mContext, AccountInfoManager.STANDARD_IS_PHONE_REGIST_KEY, true);
    }

    public void savePhoneRegister(boolean is_register) {
        PrefsUtils.putValue(mContext, AccountInfoManager.STANDARD_IS_PHONE_REGIST_KEY, is_register);
    }

    /**
     * Returns 10 when no pay mode has been saved.
     */
    public int getPayMode() {
        return PrefsUtils.getInt(mContext, AccountInfoManager.STANDARD_IAP_PAY_MODE_KEY, 10);
    }

    public void savePayMode(int payMode) {
        PrefsUtils.putValue(mContext, AccountInfoManager.STANDARD_IAP_PAY_MODE_KEY, payMode);
    }

    public String getUpdateBvrs() {
        return PrefsUtils.getString(mContext, AccountInfoManager.STANDARD_IAP_UPDATE_BVRS_KEY, "");
    }

    public void saveUpdateBrs(String bvrs) {
        PrefsUtils.putValue(mContext, AccountInfoManager.STANDARD_IAP_UPDATE_BVRS_KEY, bvrs);
    }

    public String getAdsPopBvrs() {
        return PrefsUtils.getString(mContext, AccountInfoManager.STANDARD_IAP_ADS_POP_BVRS_KEY, "");
    }

    public void saveAdsPopBrs(String bvrs) {
        PrefsUtils.putValue(mContext, AccountInfoManager.STANDARD_IAP_ADS_POP_BVRS_KEY, bvrs);
    }

    /**
     * Joins the array with commas and no trailing separator: {"a","b","c"} becomes "a,b,c", a
     * one-element array stores the element alone, and an empty array stores "", which
     * getOpenLocationWithCities reports as null; a null array throws.
     */
    public void saveOpenLocationWithCities(String[] cities) {
        StringBuilder build = new StringBuilder("");
        for (int i = 0; i < cities.length; i++) {
            build.append(cities[i]);
            if (i != cities.length - 1) {
                build.append(",");
            }
        }
        PrefsUtils.putValue(mContext, AccountInfoManager.standardLocationOpenCityKey,
                build.toString());
    }

    /**
     * The key is the fixed prefix concatenated with the identifier, giving each identifier its own
     * flag; it defaults to true until saveActivityTips stores false for that identifier.
     */
    public boolean isActivityTips(String identifier) {
        return PrefsUtils.getBoolean(mContext, AccountInfoManager.STANDARD_IS_FORCE_TIPS_KEY + identifier, true);
    }

    public void saveActivityTips(boolean tips,String identifier) {
        PrefsUtils.putValue(mContext, AccountInfoManager.STANDARD_IS_FORCE_TIPS_KEY+identifier, tips);
    }

    /**
     * Same per-identifier key scheme as the tips flag, but defaulting to false, so nothing counts
     * as read until saved.
     */
    public boolean isAdsRead(String identifier) {
        return PrefsUtils.getBoolean(mContext, AccountInfoManager.STANDARD_IS_ADS_READ_KEY + identifier, false);
    }

    public void saveAdsRead(boolean read,String identifier) {
        PrefsUtils.putValue(mContext, AccountInfoManager.STANDARD_IS_ADS_READ_KEY+identifier, read);
    }

    /**
     * Both an empty entry and the text "null" in any letter case become null, which
     * userLocationIsOpen tests before its contains check.
     */
    public String getOpenLocationWithCities() {
        String cities = PrefsUtils.getString(mContext,
                AccountInfoManager.standardLocationOpenCityKey, "");
        if (TextUtils.isEmpty(cities) || "null".equalsIgnoreCase(cities)) {
            cities = null;
        }
        return cities;
    }

    /**
     * Same comma join as saveOpenLocationWithCities, stored under the province key.
     */
    public void saveOpenLocationWithProvinces(String[] provinces) {
        StringBuilder build = new StringBuilder("");
        for (int i = 0; i < provinces.length; i++) {
            build.append(provinces[i]);
            if (i != provinces.length - 1) {
                build.append(",");
            }
        }
        PrefsUtils.putValue(mContext,
                AccountInfoManager.standardLocationOpenProvinceKey, build.toString());
    }

    public String getOpenLocationWithProvinces() {
        String provinces = PrefsUtils.getString(mContext,
                AccountInfoManager.standardLocationOpenProvinceKey, "");
        if (TextUtils.isEmpty(provinces) || "null".equalsIgnoreCase(provinces)) {
            provinces = null;
        }

        return provinces;
    }

    /**
     * The suffix is stripped before storing so the saved name can match the bare names in the
     * open-province list; a null province leaves the stored value untouched.
     */
    public void saveDeviceProvince(String province) {
        if (province != null) {
            // strip the trailing province suffix
            if (province.endsWith("省")) {
                province = province.substring(0, province.length() - 1);
            }
            PrefsUtils.putValue(mContext,
                    AccountInfoManager.standardLocationDeviceProvinceKey, province);
        }
    }

    /**
     * Returns "" rather than null when nothing is stored, unlike the open-list getters.
     */
    public String getDeviceProvince() {
        return PrefsUtils.getString(mContext,
                AccountInfoManager.standardLocationDeviceProvinceKey, "");
    }

    public void saveDeviceCity(String city) {
        if (city != null) {
            // strip the trailing city suffix
            if (city.endsWith("市")) {
                city = city.substring(0, city.length() - 1);
            }
            PrefsUtils.putValue(mContext,
                    AccountInfoManager.standardLocationDeviceCityKey, city);
        }
    }

    public String getDeviceCity() {
        return PrefsUtils.getString(mContext,
                AccountInfoManager.standardLocationDeviceCityKey, "");
    }

    /**
     * Latitude and longitude are stored as strings, not floats, and a null argument skips the
     * write.
     */
    public void saveDeviceLan(String lan) {
        if (lan != null) {
            PrefsUtils.putValue(mContext, AccountInfoManager.standardLocationLatitudeKey, lan);
        }
    }

    public String getDeviceLan() {
        return PrefsUtils.getString(mContext, AccountInfoManager.standardLocationLatitudeKey, "");
    }

    public void saveDeviceLon(String lon) {
        if (lon != null) {
            PrefsUtils.putValue(mContext, AccountInfoManager.standardLocationLongitudeKey, lon);
        }
    }

    public String getDeviceLon() {
        return PrefsUtils.getString(mContext, AccountInfoManager.standardLocationLongitudeKey, "");
    }

    public String userRonglianSid() {
        return PrefsUtils.getString(mContext, AccountInfoManager.standardRonglianSidKey, "");
    }

    /**
     * A null sid throws on length(); an empty one is ignored, as in the other three setters for
     * this account.
     */
    public void saveUserRonglianSid(String sid) {
        if (sid.length() > 0) {
            PrefsUtils.putValue(mContext, AccountInfoManager.standardRonglianSidKey, sid);
        }
    }

    public String userRonglianPwd() {
        return PrefsUtils.getString(mContext, AccountInfoManager.standardRonglianPwdKey, "");
    }

    public void saveUserRonglianPwd(String pwd) {
        if (pwd.length() > 0) {
            PrefsUtils.putValue(mContext, AccountInfoManager.standardRonglianPwdKey, pwd);
        }
    }

    public String userRonglianSubToken() {
        return PrefsUtils.getString(mContext, AccountInfoManager.standardRonglianTokenKey, "");
    }

    public void saveUserRonglianVoipToken(String token) {
        if (token.length() > 0) {
            PrefsUtils.putValue(mContext, AccountInfoManager.standardRonglianTokenKey, token);
        }
    }

    public String userRonglianVoipAccount() {
        return PrefsUtils.getString(mContext, AccountInfoManager.standardRonglianVoipKey, "");
    }

    public void saveUserRonglianVoipAccount(String voip) {
        if (voip.length() > 0) {
            PrefsUtils.putValue(mContext, AccountInfoManager.standardRonglianVoipKey, voip);
        }
    }

    /**
     * Only the exact lowercase text "null" becomes null; an empty stored value is returned as "".
     */
    public String loginUserPhoneNum() {
        String phone = PrefsUtils.getString(mContext, AccountInfoManager.standardUserPhoneNumKey, "");
        if (phone.equals("null")) {
            phone = null;
        }
        return phone;
    }

    /** Property */
    public int userPropertyPoint() {
        return PrefsUtils.getInt(mContext, AccountInfoManager.standardPropertyPointKey, 0);
    }

    /**
     * Negative points are not stored, so the previous value remains; zero is stored.
     */
    public void saveUserPropertyPoint(int point) {
        if (point >= 0)
            PrefsUtils.putValue(mContext, AccountInfoManager.standardPropertyPointKey, point);
    }

    public int userPropertyCoin() {
        return PrefsUtils.getInt(mContext, AccountInfoManager.standardPropertyCoinKey, 0);
    }

    public void saveUserPropertyCoin(int coin) {
        if (coin >= 0)
            PrefsUtils.putValue(mContext, AccountInfoManager.standardPropertyCoinKey, coin);
    }

    public int userPropertySuperVip() {
        return PrefsUtils.getInt(mContext, AccountInfoManager.standardPropertySuperVipKey, 0);
    }

    public void saveUserPropertySuperVip(int supervip) {
        if (supervip >= 0)
            PrefsUtils.putValue(mContext, AccountInfoManager.standardPropertySuperVipKey, supervip);
    }

    public int userPropertyLoginStatus() {
        return PrefsUtils.getInt(mContext, AccountInfoManager.standardPropertyLoginStatusKey, 0);
    }

    /**
     * The one wallet/status setter with no range check, so any int including negatives is stored.
     */
    public void saveUserPropertyLoginStatus(int login) {
        PrefsUtils.putValue(mContext, AccountInfoManager.standardPropertyLoginStatusKey, login);
    }

    /**
     * Expiry, call price and RMB are float entries defaulting to 0, and their setters accept 0 but
     * ignore negatives.
     */
    public float userPropertyVipExpire() {
        return PrefsUtils.getFloat(mContext, AccountInfoManager.standardPropertyVipExpireKey, 0);
    }

    public void saveUserPropertyVipExpire(float expire) {
        if (expire >= 0)
            PrefsUtils.putValue(mContext, AccountInfoManager.standardPropertyVipExpireKey, expire);
    }

    public float userPropertyCallPrice() {
        return PrefsUtils.getFloat(mContext, AccountInfoManager.standardPropertyCallPriceKey,
                0);
    }

    public void saveUserPropertyCallPrice(float price) {
        if (price >= 0)
            PrefsUtils.putValue(mContext, AccountInfoManager.standardPropertyCallPriceKey, price);
    }

    public float userPropertyRMB() {
        return PrefsUtils.getFloat(mContext, AccountInfoManager.standardPropertyRMBKey, 0);
    }

    public void saveUserPropertyRMB(float rmb) {
        if (rmb >= 0)
            PrefsUtils.putValue(mContext, AccountInfoManager.standardPropertyRMBKey, rmb);
    }

    /**
     * Changes only the static field shared by all instances; nothing is written to preferences, so
     * the value lasts only as long as the process.
     */
    public void saveLocationCity(String city) {
        standardLocationCity = city;
    }

    public String getLocationCity() {
        return standardLocationCity;
    }

    public void saveUserSelectedCity(String city) {
        PrefsUtils.putValue(mContext, AccountInfoManager.userSelectedCityKey, city);
    }

    public String getUserSelectedCity() {
        return PrefsUtils.getString(mContext, AccountInfoManager.userSelectedCityKey, "");
    }

    /**
     * Values below zero are not stored, leaving the earlier value; the getter returns 0 when none
     * was ever saved.
     */
    public void saveUserSelectedLatitude(float latitude) {
        if (latitude >= 0) {
            PrefsUtils.putValue(mContext, AccountInfoManager.userSelectedCityLatitudeKey, latitude);
        }
    }

    public float getUserSelectedLatitude() {
        return PrefsUtils.getFloat(mContext, AccountInfoManager.userSelectedCityLatitudeKey, 0);
    }

    public void saveUserSelectedLongitude(float longitude) {
        if (longitude >= 0) {
            PrefsUtils.putValue(mContext, AccountInfoManager.userSelectedCityLongitudeKey, longitude);
        }
    }

    public float getUserSelectedLongitude() {
        return PrefsUtils.getFloat(mContext, AccountInfoManager.userSelectedCityLongitudeKey, 0);
    }

    /**
     * Accepts -1, the same value the getter returns when unset, so storing -1 makes the code read
     * back as if none had been chosen; anything below -1 is ignored.
     */
    public void saveUserSelectedCityCode(int cityCode) {
        if (cityCode >= -1) {
            PrefsUtils.putValue(mContext, AccountInfoManager.userSelectedCityCodeKey, cityCode);
        }
    }

    public int getUserSelectedCityCode() {
        return PrefsUtils.getInt(mContext, AccountInfoManager.userSelectedCityCodeKey, -1);
    }

}
