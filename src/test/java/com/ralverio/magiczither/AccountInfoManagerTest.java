/*
 * Checks AccountInfoManager's saves and reads: the login profile, the Ronglian account, app flags,
 * property values, the selected city and location, and whether the device's place is open. Each
 * test starts the app first, which sets the shared instance to null, so sharedManager builds a new
 * one for this test. Values are saved through the save methods and read back through the matching
 * getters. The tests check which inputs each save skips, keeps or clears.
 */
package com.ralverio.magiczither;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoManagerTest {
    private AccountInfoManager account;

    @Before
    public void start() throws Exception {
        AppTestSupport.startApp();
        account = AccountInfoManager.sharedManager();
    }

    @Test
    public void profileFromTheServerIsSavedAndReadBackWithLoginEvents() throws Exception {
        final List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
        PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                events.add(event);
            }
        };
        account.addPropertyChangeListener(listener);
        // The listener is added twice on purpose; only one event per change reaches it, as
        // asserted below.
        account.addPropertyChangeListener(listener);
        assertFalse(account.isUserLogined());

        // A full profile is saved; the id change from 0 to 42 fires a userId property event.
        account.saveDicyWithUserInfo(new JSONObject("{\"id\":42,\"nickname\":\"琴童\",\"portrait\":7,"
                + "\"birthday\":\"2000-01-02\",\"gender\":1,\"description_audio\":99,\"album\":\"a.jpg\","
                + "\"description\":\"爱弹琴\",\"tags\":\"古筝\"}"));
        assertTrue(account.isUserLogined());
        assertEquals(42, account.loginUserId());
        assertEquals("琴童", account.loginUserNickname());
        assertEquals(7, account.loginUserPortrait());
        assertEquals("2000-01-02", account.loginUserBirth());
        assertEquals(1, account.loginUserGender());
        assertEquals(99, account.loginUserDescAudio());
        assertEquals("a.jpg", account.loginUserAlbum());
        assertEquals("爱弹琴", account.loginUserDescription());
        assertEquals("古筝", account.loginUserTag());
        assertEquals("one event for a listener added twice", 1, events.size());
        assertEquals("userId", events.get(0).getPropertyName());
        assertEquals(0, events.get(0).getOldValue());
        assertEquals(42, events.get(0).getNewValue());

        // a response without the fields keeps what the guards protect and clears the rest
        account.saveDicyWithUserInfo(new JSONObject("{\"gender\":-1}"));
        // The id, nickname, portrait, gender (given as -1) and description audio keep their
        // values, while description and tag become empty strings.
        assertEquals(42, account.loginUserId());
        assertEquals("琴童", account.loginUserNickname());
        assertEquals(7, account.loginUserPortrait());
        assertEquals(1, account.loginUserGender());
        assertEquals(99, account.loginUserDescAudio());
        assertEquals("", account.loginUserDescription());
        assertEquals("", account.loginUserTag());
        // The second save still fires a userId event, with new value 0, even though the id read
        // back stays 42.
        assertEquals(0, events.get(1).getNewValue());

        // Once the listener is removed, saveLoginUserId stores 43 but adds no event, so the count
        // stays at 2.
        account.removePropertyChangeListener(listener);
        account.saveLoginUserId(43);
        assertEquals(2, events.size());
        assertEquals(43, account.loginUserId());
    }

    @Test
    public void ronglianAccountKeepsFieldsThatAreMissing() throws Exception {
        account.saveDicyWithUserRonglian(new JSONObject("{\"sub_account_sid\":\"sid1\",\"sub_token\":\"tok1\","
                + "\"voip_account\":\"voip1\",\"voip_pwd\":\"pwd1\"}"));
        // The second response has only sub_token, so that field is replaced and the other three
        // keep the first response's values.
        account.saveDicyWithUserRonglian(new JSONObject("{\"sub_token\":\"tok2\"}"));
        assertEquals("sid1", account.userRonglianSid());
        assertEquals("tok2", account.userRonglianSubToken());
        assertEquals("voip1", account.userRonglianVoipAccount());
        assertEquals("pwd1", account.userRonglianPwd());
    }

    @Test
    public void flagsHaveTheirDefaultsAndKeepWhatIsSaved() {
        // Defaults before anything is saved: review status and phone register on, pay mode 10, an
        // empty update version, activity tips on and ads unread for any identifier, and not a
        // teacher.
        assertTrue(account.isAppInReviewStatus());
        assertTrue(account.isPhoneRegister());
        assertEquals(10, account.getPayMode());
        assertEquals("", account.getUpdateBvrs());
        assertTrue(account.isActivityTips("lesson"));
        assertFalse(account.isAdsRead("banner"));
        assertFalse(account.isTeacher());

        account.saveAppInReviewStatus(false);
        account.savePhoneRegister(false);
        account.savePayMode(3);
        account.saveUpdateBrs("2.0");
        account.saveAdsPopBrs("1.5");
        // Tips and ads flags are stored per identifier, so "lesson" and "banner" change while
        // "other" keeps its default.
        account.saveActivityTips(false, "lesson");
        account.saveAdsRead(true, "banner");
        account.saveTeacher(true);
        assertFalse(account.isAppInReviewStatus());
        assertFalse(account.isPhoneRegister());
        assertEquals(3, account.getPayMode());
        assertEquals("2.0", account.getUpdateBvrs());
        assertEquals("1.5", account.getAdsPopBvrs());
        assertFalse(account.isActivityTips("lesson"));
        assertTrue("each identifier has its own flag", account.isActivityTips("other"));
        assertTrue(account.isAdsRead("banner"));
        assertFalse(account.isAdsRead("other"));
        assertTrue(account.isTeacher());
    }

    @Test
    public void propertyValuesSkipNegativesExceptLoginStatus() {
        // A negative save after a valid one is skipped, so point stays 5 and VIP expiry stays 1.5;
        // zero is kept for coin, and login status accepts -1.
        account.saveUserPropertyPoint(5);
        account.saveUserPropertyPoint(-1);
        account.saveUserPropertyCoin(0);
        account.saveUserPropertySuperVip(2);
        account.saveUserPropertyVipExpire(1.5f);
        account.saveUserPropertyVipExpire(-2f);
        account.saveUserPropertyCallPrice(0.3f);
        account.saveUserPropertyRMB(12.5f);
        account.saveUserPropertyLoginStatus(-1);
        assertEquals(5, account.userPropertyPoint());
        assertEquals(0, account.userPropertyCoin());
        assertEquals(2, account.userPropertySuperVip());
        assertEquals(1.5f, account.userPropertyVipExpire(), 0);
        assertEquals(0.3f, account.userPropertyCallPrice(), 0);
        assertEquals(12.5f, account.userPropertyRMB(), 0);
        assertEquals(-1, account.userPropertyLoginStatus());
    }

    @Test
    public void selectedCityAndLocation() {
        // -1 is the default city code; the negative saves of latitude and city code below are
        // skipped, so 29.5 and 500 remain.
        assertEquals(-1, account.getUserSelectedCityCode());
        account.saveUserSelectedCity("重庆");
        account.saveUserSelectedLatitude(29.5f);
        account.saveUserSelectedLatitude(-1f);
        account.saveUserSelectedLongitude(106.5f);
        account.saveUserSelectedCityCode(500);
        account.saveUserSelectedCityCode(-2);
        // Device coordinates are saved and read back as strings.
        account.saveDeviceLan("30.6");
        account.saveDeviceLon("104.0");
        account.saveLocationCity("绵阳");
        assertEquals("重庆", account.getUserSelectedCity());
        assertEquals(29.5f, account.getUserSelectedLatitude(), 0);
        assertEquals(106.5f, account.getUserSelectedLongitude(), 0);
        assertEquals(500, account.getUserSelectedCityCode());
        assertEquals("30.6", account.getDeviceLan());
        assertEquals("104.0", account.getDeviceLon());
        assertEquals("绵阳", account.getLocationCity());
        account.saveLocationCity("成都");
    }

    @Test
    public void locationIsOpenWhenTheDeviceProvinceOrCityIsInTheOpenLists() {
        // Being open needs a stored province or city and an open list that contains it.
        assertFalse("nothing stored", account.userLocationIsOpen());
        // Province and city are read back without their trailing 省 and 市.
        account.saveDeviceProvince("四川省");
        account.saveDeviceCity("绵阳市");
        assertEquals("四川", account.getDeviceProvince());
        assertEquals("绵阳", account.getDeviceCity());
        assertFalse("no open list", account.userLocationIsOpen());

        // Neither list contains 四川 or 绵阳 yet; the cities are read back joined by commas.
        account.saveOpenLocationWithProvinces(new String[] {"云南", "贵州"});
        account.saveOpenLocationWithCities(new String[] {"成都", "重庆"});
        assertEquals("成都,重庆", account.getOpenLocationWithCities());
        assertFalse(account.userLocationIsOpen());
        // A matching province alone is enough.
        account.saveOpenLocationWithProvinces(new String[] {"云南", "四川"});
        assertTrue(account.userLocationIsOpen());

        // A list holding only NULL reads back as null, yet a matching city still makes the place
        // open.
        account.saveOpenLocationWithProvinces(new String[] {"NULL"});
        assertNull(account.getOpenLocationWithProvinces());
        account.saveOpenLocationWithCities(new String[] {"成都", "绵阳"});
        assertTrue(account.userLocationIsOpen());
    }
}
