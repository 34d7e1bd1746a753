/*
 * Keeps one connection to the app server through a Meteor instance, signs the account in, and
 * turns app actions into named remote calls. The actions cover messages, friends, pickups,
 * stories, avatars and profile values, and the inner caller class builds each call. A call is sent
 * at once when the session is ready: connected, and also logged in when its command needs login.
 * Otherwise the call waits for a login, is parked in onconnect or onlogin, is handed to an offline
 * handler chosen by an annotation on its CMD constant, or fails with FAIL_NOT_CONNECTED. Data
 * pushed by the server arrives through the MeteorCallback methods and is merged into
 * ProfileParams, the friends, likes and pickups lists, the settings and the local database.
 * onConnect signs in, onSuccessLogin subscribes to the user's data and replays queued calls,
 * offline pickups and profile values, and onDisconnect re-runs in-flight calls and saves unsent
 * messages.
 */
package com.velrorix.odigo.net;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velrorix.odigo.App;
import com.velrorix.odigo.Avas;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.FBALog;
import com.velrorix.odigo.G;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.NotificationHandlerService;
import com.velrorix.odigo.R;
import com.velrorix.odigo.RuntimeStorage;
import com.velrorix.odigo.frags.Avatars;
import com.velrorix.odigo.frags.Chat;
import com.velrorix.odigo.frags.Karma;
import com.velrorix.odigo.frags.ListBlack;
import com.velrorix.odigo.frags.Main;
import com.velrorix.odigo.frags.Register;
import com.velrorix.odigo.frags.Splash;
import com.velrorix.odigo.frags.StoryView;
import com.velrorix.odigo.tabs.Friends;
import com.velrorix.odigo.tabs.Search;
import com.velrorix.odigo.tabs.Top100;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.Ticker;
import com.velrorix.toolkit.ui.Frag;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.libsodium.jni.Sodium;
import org.libsodium.jni.crypto.Util;


public class CommCore implements MeteorCallback {

    /**
     * Parameter key for the login name; onUserChanged and queryUserInfo also read it back from
     * user documents.
     */
    public static final String PAR_USERNAME = "username";

    // server addresses; the part after "ADDR_" is looked up by reflection as the server name
    private static final String ADDR_DEFAULT = "wss://main.server.example/websocket";
    private static final String ADDR_HAKAMAT = "wss://mirror.server.example/websocket";
    private static final String ADDR_ZTAGING = "wss://staging.server.example/websocket";
    private static final String ADDR_LOCAL = "ws://192.168.20.123:3000/websocket";
    private static final String LOCALSERVER = "192.168.20.123:3000";

    /**
     * Selectable servers. App.settings.server indexes this array, and an index outside it makes
     * keepConnected use the custom saddr, or ADDR_LOCAL when that is empty. ADDR_LOCAL is not in
     * the array, so iterateServers reports it as a separate last entry.
     */
    public static final String[] servers = new String[] {ADDR_DEFAULT, ADDR_HAKAMAT, ADDR_ZTAGING};

    /**
     * Bits of CounterChanged.changed, set by ProfileParams.updateCounters when the own-stories or
     * favourite-stories count differs from the stored one.
     */
    public static final int CNT_SMY = 1;
    public static final int CNT_SFAV = 2;

    /**
     * Results passed to the checkLogin callback. FREE is given when the server answers false and
     * BUSY when it answers true. CANTCHECK is given when offline, on an error, or on a null or
     * empty reply.
     */
    public static final int LOGIN_FREE = 1;
    public static final int LOGIN_BUSY = 2;
    public static final int LOGIN_CANTCHECK = 3;

    /**
     * Account levels as stored in profile.level. getLevel() >= LVL_VERIFIED picks the regular
     * delete text in killProfile, and >= LVL_VIP makes allowUploadAvatar always allow uploads.
     * When onUserChanged sees the level become LVL_VIP, it acknowledges the purchase.
     */
    public static final int LVL_DEFAULT = 0;
    public static final int LVL_VERIFIED = 1;
    public static final int LVL_VIP = 2;

    /**
     * Values returned by gotoStartScreen: FROM_MAIN when a waiting chat was opened over the main
     * screen, FROM_REPLACE when the main screen was started. 0 means firstScreen matched nothing.
     */
    public static final int OCH_FROM_MAIN = 1;
    public static final int OCH_FROM_REPLACE = 2;
    public static final int OCH_FROM_REPLACE2 = 4;

    /**
     * Bits of the Integer that onUserChanged passes to summon(32768, ...), one per account field
     * that changed.
     */
    public static final int PCH_LOGIN = 1;
    public static final int PCH_LEVEL = 2;
    public static final int PCH_MASTER = 4;
    public static final int PCH_EMAIL = 8;

    /**
     * Filters for storiesGetMy. SG_FAVOR selects stories_getMyFavor. SG_PUB and SG_ARCHIVE both
     * use stories_getMy and differ only in the pub flag sent.
     */
    public static final int SG_FAVOR = 1;
    public static final int SG_PUB = 2;
    public static final int SG_ARCHIVE = 3;

    /**
     * Maps servers[server] back to the name of the ADDR_ field holding the same string, so index 0
     * gives "DEFAULT" and index 2 gives "ZTAGING". An index out of range throws before the try
     * block. A reflection failure or no match gives an empty string.
     */
    private static String getServerName (int server)
        {
        String url = servers[server];

        try {
            // getDeclaredFields lists every field of the class, so the prefix test picks out the
            // address constants. Because they are static, f.get(null) can read them, and the class
            // is reading its own private fields.
            for ( Field f : CommCore.class.getDeclaredFields() )
                if ( f.getName().startsWith("ADDR_") ) {
                    if ( ((String) f.get(null)).equals(url) ) {
                        return f.getName().substring(5);
                        }
                    }
            }
        catch ( Exception ex )
            {
            }
        return "";
        }

    /**
     * Callback of iterateServers. idx is the index keepConnected looks up in servers. The extra
     * last entry has idx equal to servers.length, which keepConnected treats as out of range, so
     * that entry resolves to saddr or ADDR_LOCAL.
     */
    public interface ServerGet
            {
            void rslt (int idx, String name, String addr);
            }

    /**
     * Reports every fixed server with its index, its ADDR_ suffix as name and its address, then
     * one custom entry.
     */
    public static void iterateServers (ServerGet sg)
            {
            for ( int i=0; i<servers.length; i++ ) sg.rslt(i, getServerName(i), servers[i]);
            // The custom entry shows the address saved in settings, or ADDR_LOCAL when nothing is
            // saved.
            sg.rslt(servers.length, "LOCAL/CUSTOM",
                    Bench.isEmpty(App.settings.saddr) ? ADDR_LOCAL: App.settings.saddr);
            }


    /**
     * Keys of the parameter map that caller.par and caller.pars put into params[0]; the server
     * receives them as field names.
     */
    private static final String PAR_CODE = "code";
    private static final String PAR_TOKEN = "token";
    private static final String PAR_AVATARID = "avatarId";
    private static final String PAR_ID = "id";
    private static final String PAR_USERID = "userId";
    private static final String PAR_FRIENDID = "friendId";
    private static final String PAR_NEWUSERNAME = "newUsername";
    private static final String PAR_DEVICETOKEN = "deviceToken";
    private static final String PAR_STORYID = "storyId";
    private static final String PAR_LANG = "lang";
    private static final String PAR_TIMEZONEOFFSET = "timeZoneOffset";
    private static final String PAR_PICKUPID = "pickupId";
    private static final String PAR_MESSAGEID = "messageId";
    private static final String PAR_MESSAGETEXTT = "messageTextT";
    private static final String PAR_SETMAIN = "setMain";
    private static final String PAR_ONE = "one";
    private static final String PAR_SKIP = "skip";
    private static final String PAR_LIMIT = "limit";
    private static final String PAR_REASON = "reason";
    private static final String PAR_DEL = "del";
    private static final String PAR_BLACKLIST = "blacklist";
    private static final String PAR_SPAM = "spam";
    private static final String PAR_FRIENDIAMID = "friendIamId";
    private static final String PAR_DESCRIPTION = "description";
    private static final String PAR_EMAIL = "email";
    private static final String PAR_BOXSIZE = "boxSize";
    private static final String PAR_RESUME = "resume";
    private static final String PAR_INVITE = "invite";
    private static final String PAR_LINK = "link";

    /**
     * Remote methods. caller derives the wire name by dropping a leading underscore and turning
     * every other underscore into a dot, so users_getOne becomes "users.getOne" and _users_reset
     * becomes "users.reset". A leading underscore also marks the command as not needing login.
     * Annotations on a constant choose what run does when the connection is not ready.
     */
    private enum CMD
        {
        _createUser,
        _login,
        avatars_col2my,
        avatars_setMain,
        avatars_deleteMy,
        avatars_get,
        friends_leave,
        friends_friendship,
        friends_activate,
        friends_deleteFriend,
        friends_like,
        friends_unLike,
        friends_disLike,
        friends_clearDialog,
        friends_typing,
        friends_request,
        friends_accept,
        friends_reject,
        users_getStartScreen,
        /**
         * When offline, run keeps only the newest pending call of this command in onconnect. The
         * call needs login, so onSuccessLogin replays it.
         */
        @WaitOnlineAndCallLast users_setAndroidDeviceToken,
        users_clearAndroidDeviceToken,
        users_editLogin,
        /**
         * When offline, run adds Top100.RestoreConnection to onlogin once, and onSuccessLogin
         * instantiates it after the next login. The call itself still fails with
         * FAIL_NOT_CONNECTED.
         */
        @WaitLoginSpecial(Top100.RestoreConnection.class) users_get,
        /**
         * When offline, run builds OfflineSetProfileValue with the PV_ object, which marks the
         * value for resend after login. The failure callback is not called.
         */
        @Offline(OfflineSetProfileValue.class) users_setProfileValue,
        users_inviteActivate,
        users_getOne,
        users_codeCheck,
        users_event,
        users_deleteMyself,
        /**
         * The underscore commands from here to _users_getInviteStatus do not need login, so run
         * only asks keepConnected(false) for a connection. They are used by checkLogin,
         * queryUserInfo, requestResetCode, applyResetCode and getInviteStatus.
         */
        _users_loginExistCheck,
        _users_getUserData,
        _users_reset,
        _users_resetConfirm,
        _users_getInviteStatus,
        messages_read,
        messages_delete,
        messages_send,
        messages_setTranslate,
        sMessages_send,
        sMessages_remove,
        sMessages_abuse,
        feedback_send,
        translate_getAzureToken,
        stories_abuse,
        stories_hide,
        stories_getCatsAndTags,
        stories_create,
        stories_publish,
        stories_editTitle,
        stories_editText,
        stories_editTags,
        stories_editCat,
        stories_delete,
        stories_favorite,
        stories_getOne,
        stories_get,
        stories_getMy,
        stories_getMyFavor,
        stories_getByFriendIds,
        stories_emo,
        stories_notifySet,
        promocodes_activate,
        email_existCheck,
        emailVerification_init,
        emailVerification_confirm,
        blacklist_removeById,
        blacklist_removeAll,
        subscriptions_googleReceiptVerify,
        subscriptions_get,
        /**
         * When offline, new and deleted pickups are applied locally by OfflineNewPickup and
         * OfflineDeletePickup, so the search list still changes.
         */
        @Offline(OfflineNewPickup.class) pickups_newPickup,
        @Offline(OfflineDeletePickup.class) pickups_deletePickup,
        reCaptcha_checkAnd,
        settings_get
        }

    /**
     * RUNTIME retention is needed because run reads the annotation with getAnnotation. The FIELD
     * target fits because enum constants are fields. The class in value must have a public
     * (Object, Interfaces.ObjResult) constructor, since run finds it with getConstructor.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    private @interface Offline
        {
        Class value();
        }

    /**
     * The class in value must have an accessible no-argument constructor, because onSuccessLogin
     * creates it with newInstance. An exception there is swallowed and also skips the classes
     * after it in the list.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    private @interface WaitLoginSpecial
        {
        Class value();
        }

    /**
     * Marker only; run looks for its presence and reads no value.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    private @interface WaitOnlineAndCallLast
        {
        }

    /**
     * Holds the public and secret key bytes as given. The getters return the stored arrays
     * themselves, not copies.
     */
    public static class KeyPair
            {
            private byte[] publicKey;
            private final byte[] secretKey;

            public final byte[] getPublicKeyBytes ()
                {
                return publicKey;
                }

            public final byte[] getPrivateKeyBytes ()
                {
                return secretKey;
                }

            public KeyPair (byte[] pk, byte[] sk)
                {
                publicKey = pk;
                secretKey = sk;
                }

            /**
             * Creates a fresh pair when force is set, when App.acc is empty, or when it is not
             * registered. libsodium's crypto_box keypair function fills two 32-byte buffers.
             * Otherwise the stored keys from App.acc are reused.
             */
            public KeyPair (boolean force)
                {
                if ( force || App.acc.isEmpty() || !App.acc.isRegistered() )
                    {
                    secretKey = Util.zeros(32);
                    publicKey = Util.zeros(32);

                    // The native call writes into the arrays it is given, so both are allocated at
                    // 32 bytes before the call.
                    Sodium.crypto_box_curve25519xsalsa20poly1305_keypair(publicKey, secretKey);
                    }
                else
                    {
                    secretKey = App.acc.getSK();
                    publicKey = App.acc.getPK();
                    }
                }
            }

    /**
     * Credentials for one login or sign-up: user id, key pair and resume token. onSuccessLogin
     * sets token and userid from the reply, saveToken writes the token to settings, and save()
     * moves everything into App.acc.
     */
    public static class AccountData
            {
            public String userid;
            KeyPair key;
            String token;

            /**
             * Stored account: id and keys come from App.acc, the token from settings.
             */
            AccountData ()
                {
                userid = App.acc.getUserId();
                key = new KeyPair(false);
                token = App.settings.token;
                }

            /**
             * Explicit keys and id with no token, so resume() falls back to a login by id and
             * password.
             */
            public AccountData (byte[] publickey, byte[] privatekey, String id)
                {
                userid = id;
                key = new KeyPair(publickey, privatekey);
                token = null;
                }

            /**
             * userid stays null here. onSuccessLogin fills it from the sign-up reply, and
             * applyResetCode fills it from the userId field. With force the token is also left
             * null, so resume() will not send a stored token.
             */
            AccountData (boolean force)
                {
                key = new KeyPair(force);
                token = (force ? null: App.settings.token);
                }

            public final KeyPair getKey ()
                {
                return key;
                }

            /**
             * App.acc must be loaded before save() and saveToken() run. After sign-up,
             * sendProfileInfo(-1985) queues profile values: -1985 is ~1984, and 1984 is
             * PV_PROFILE_BITS (64+128+256+512+1024), so every value except the five flag bits is
             * marked. In other cases keepConnected(true) makes sure a login follows.
             */
            public final void save (boolean signup)
                    {
                    App.acc.load(this);
                    App.acc.save();

                    saveToken();

                    if ( signup ) App.meteor.sendProfileInfo(-1985);
                    else App.meteor.keepConnected(true);
                    }

            /**
             * Writes settings only when a token was received and it differs from the saved one; a
             * null token keeps the saved one.
             */
            public final void saveToken ()
                    {
                    if ( token != null && !token.equals(App.settings.token) )
                        {
                        App.settings.token = token;
                        App.saveSettings();
                        }
                    }

            /**
             * forcenew picks the password form: true sends Password.makeNew, false the makeOld
             * digest.
             */
            Object loginParams (boolean forcenew)
                    {
                    return new AccountLoginDataWithId(forcenew, this);
                    }


            /**
             * Prefers resuming by token. With no token or an empty one, it logs in by id with the
             * makeNew password.
             */
            Object resume ()
                    {
                    if ( token != null && !token.isEmpty() )
                        {
                        return new LoginWithToken(token);
                        }
                    return new AccountLoginDataWithId(true, this);
                    }
            }

    /**
     * Single-field parameter object; friends.my is subscribed with ver 1.
     */
    static class Ver
            {
            public int ver;

            Ver (int ver)
                    {
                    this.ver = ver;
                    }
            }

    /**
     * Public key sent at sign-up. Base64 flag 2 is NO_WRAP, so the string has no line breaks.
     */
    static class Profile
            {
            public String publicKey;

            Profile (byte[] pk)
                    {
                    publicKey = Base64.encodeToString(pk, 2);
                    }
            }

    /**
     * Login digest object: digest plus the algorithm label. makeNew hashes the Base64 text of the
     * secret key and lowercases the result, while makeOld hashes the raw bytes. handleLoginError
     * falls back to makeOld after an incorrect-password error, then changePass moves the account
     * to makeNew.
     */
    static class Password
            {
            public String digest;
            /**
             * Label sent next to the digest; the hashing itself is done by Utils.hash.
             */
            public String algorithm = "sha-256";

            private Password ()
                    {
                    }

            static Password makeNew (byte[] sk)
                    {
                    Password pass = new Password();
                    pass.digest = Utils.hash(Base64.encodeToString(sk, Base64.NO_WRAP)).toLowerCase();

                    return pass;
                    }


            static Password makeOld (byte[] sk)
                    {
                    Password pass = new Password();
                    pass.digest = Utils.hash(sk);

                    return pass;
                    }
            }

    /**
     * Wraps an id as {id: ...}; used as the user field of a login by id.
     */
    static class ParId
            {
            public String id;

            ParId (String id)
                    {
                    this.id = id;
                    }
            }

    /**
     * {userId: ...} argument of the avatars.u subscription in subscribeForAvatars.
     */
    static class UserId
            {
            public String userId;

            UserId (String id)
                    {
                    this.userId = id;
                    }
            }


    /**
     * {_id: ...} wrapper holding one document id.
     */
    static class JustId
            {
            public String _id;

            JustId (String id)
                    {
                    _id = id;
                    }
            }

    /**
     * Login payload {user: {id}, password: {digest, algorithm}}, built from the account's id and
     * secret key.
     */
    static class AccountLoginDataWithId
            {
            public ParId user;
            public Password password;

            AccountLoginDataWithId (boolean forcenew, AccountData acc)
                    {
                    user = new ParId(acc.userid);
                    password = (forcenew ? Password.makeNew(acc.key.getPrivateKeyBytes()):
                                           Password.makeOld(acc.key.getPrivateKeyBytes()));
                    }
            }

    /**
     * Login payload {resume: token}, used by AccountData.resume when a token is stored.
     */
    static class LoginWithToken
        {
        public String resume;

        LoginWithToken (String token)
            {
            resume = token;
            }
        }

    /**
     * Sign-up payload built from one AccountData: login name, makeNew password digest, public key
     * and captcha answer.
     */
    static class AccountRegData
            {
            public String username;
            public Password password;
            public Profile profile;
            public String captcha;

            AccountRegData (final String username, final String captcha, AccountData acc)
                    {
                    this.username = username;
                    password = Password.makeNew(acc.key.getPrivateKeyBytes());
                    profile = new Profile(acc.key.getPublicKeyBytes());
                    this.captcha = captcha;
                    }
            }

    /**
     * Wraps one id as a one-element array under id, the shape blacklist_removeById is sent with.
     */
    static class Ids
        {
        public String[] id;

        Ids (String ids)
            {
            this.id = new String[] {ids};
            }
        }


    /**
     * Position sent inside pickups. Both fields stay 0.0 when no location is known.
     */
    public static class Location
        {
        public double lat;
        public double lng;
        }


    /**
     * Search request sent with pickups_newPickup. It carries the wanted gender ("f", "m" or empty
     * for any), the wanted age range, the nearby flag, a position and interest matching.
     */
    public static class Pickup
        {
        public String hGender = "";
        public int[] hAgeRange = new int[2];
        public boolean nearby = false;
        public Location location = new Location();
        public boolean searchByInterest = false;

        /**
         * Reverses the settings encoding: "f" gives 2, "m" gives 1, anything else 0.
         */
        public final int getGender()
            {
            return "f".equals(hGender) ? 2 : "m".equals(hGender) ? 1 : 0;
            }


        /**
         * With fromsets the request is built from App.settings. Without it, or when settings is
         * null, it is a neutral request: any gender, ages 0..99, no nearby and no interests.
         */
        public Pickup (boolean fromsets)
            {
            if ( fromsets && App.settings != null )
                {
                App.settings.fix();

                if ( App.settings.other_gender == 2 ) hGender = "f"; else
                if ( App.settings.other_gender == 1 ) hGender = "m";

                // An age setting of "any" is sent as the range 0..99.
                if ( App.settings.other_age_any )
                    {
                    hAgeRange[0] = 0;
                    hAgeRange[1] = 99;
                    }
                else
                    {
                    hAgeRange[0] = App.settings.other_age_0;
                    hAgeRange[1] = App.settings.other_age_1;
                    }
                // Interest search is requested only when the user has at least one interest;
                // otherwise the flag set by the assignment is cleared again.
                if ( (searchByInterest = App.settings.search_by_ints) )
                    if ( !App.settings.isAnyInterest() ) searchByInterest = false;

                nearby = false;

                // nearby and a position are only sent when geo sending is allowed and location
                // works. A null location leaves lat and lng at 0.0 while nearby can still be true.
                if ( App.settings.sendgeo && com.velrorix.odigo.Location.isWorking() )
                    {
                    nearby = App.settings.nearby;

                    android.location.Location l = com.velrorix.odigo.Location.getLocation();
                    if ( l != null )
                        {
                        location.lat = l.getLatitude();
                        location.lng = l.getLongitude();
                        }
                    }
                }
            else
                {
                hGender = "";
                hAgeRange[0] = 0;
                hAgeRange[1] = 99;

                nearby = false;
                searchByInterest = false;
                }
            }
        }


    /**
     * Pickup plus the user's own gender, age range and languages. It is the form stored offline
     * and resent by onSuccessLogin, and ActualPickup extends it for pickups loaded from the
     * server.
     */
    public static class PickupStored extends Pickup
            {
            public String[] language;
            public String mGender = "";
            public int[] mAgeRange = new int[2];


            protected PickupStored ()
                    {
                    super(false);
                    }

            /**
             * On a JSON error load() is never called, so the neutral defaults from super(false)
             * stay and language remains null.
             */
            PickupStored (String savejson)
                    {
                    super(false);
                    try {
                        JSONObject pickup = new JSONObject(savejson);
                        load(pickup);
                        }
                    catch ( Exception ignored )
                        {
                        }
                    }

            /**
             * Keys missing from pobj keep their current values, with one exception:
             * searchByInterest becomes true only when an interests key is present.
             */
            void load (JSONObject pobj)
                    {
                    hGender = pobj.optString("hGender", hGender);
                    mGender = pobj.optString("mGender", mGender);

                    JSONArray a_hager = pobj.optJSONArray("hAgeRange");
                    if ( a_hager != null )
                            {
                            hAgeRange[0] = a_hager.optInt(0);
                            hAgeRange[1] = a_hager.optInt(1);
                            }
                    a_hager = pobj.optJSONArray("mAgeRange");
                    if ( a_hager != null )
                            {
                            mAgeRange[0] = a_hager.optInt(0);
                            mAgeRange[1] = a_hager.optInt(1);
                            }
                    nearby = Data.mapdef(pobj, "nearby", nearby);

                    searchByInterest = pobj.has("interests");

                    JSONArray langs = pobj.optJSONArray("language");
                    if ( langs != null )
                            {
                            // At most 10 languages are kept; a list of 12 keeps its first 10.
                            language = new String[Math.min(langs.length(), 10)];
                            for ( int i=0; i<language.length; i++ ) language[i] = langs.optString(i);
                            }
                    else
                        if ( language == null )
                        {
                        language = new String[0];
                        }

                    JSONObject loc = pobj.optJSONObject("location");
                    if ( loc != null )
                            {
                            location.lat = loc.optDouble("lat");
                            location.lng = loc.optDouble("lng");
                            }

                    // A live device position replaces the stored one when nearby is set or
                    // location works, so resent pickups carry the current position.
                    if ( nearby || com.velrorix.odigo.Location.isWorking() )
                        {
                        android.location.Location l = com.velrorix.odigo.Location.getLocation();
                        if ( l != null )
                            {
                            location.lat = l.getLatitude();
                            location.lng = l.getLongitude();
                            }
                        }
                    }
            }


    /**
     * A pickup known to the app, keyed by did. foundbits gathers the NF_ match flags parsed from
     * the server's coincidedNo object, and the captcha fields drive tryStartCaptcha and
     * globalEvent. waitingOnline marks a pickup created offline or read from the database, and
     * fromDB marks one read from the database.
     */
    public static class ActualPickup extends PickupStored implements Glob.Receiver
            {
            public String did;
            public int foundbits = 0;
            public int distance = 0;
            public boolean activated = true;
            public boolean pickupWithCaptcha = false;

            public boolean waitingOnline = false;
            public boolean fromDB = false;

            public boolean waitAnotherCaptcha = false;

            public boolean disabled = false;


            /**
             * Built offline from a settings-based Pickup: did is a new random id, and the own
             * gender, ages and languages come from settings.
             */
            ActualPickup (Pickup p)
                    {
                    did = Utils.randomMeteorId();
                    hGender = p.hGender;
                    hAgeRange[0] = p.hAgeRange[0];
                    hAgeRange[1] = p.hAgeRange[1];
                    searchByInterest = p.searchByInterest;
                    nearby = p.nearby;
                    // The Location object is shared with p, not copied.
                    location = p.location;
                    waitingOnline = true;

                    if ( App.settings.my_gender == 2 ) mGender = "f"; else
                    if ( App.settings.my_gender == 1 ) mGender = "m";

                    mAgeRange[0] = App.settings.my_age_0;
                    mAgeRange[1] = App.settings.my_age_1;

                    language = App.settings.buildLangsArray();
                    }

            /**
             * Restored from the offline database record for did. A bad JSON leaves the defaults
             * and a null language.
             */
            ActualPickup (String did, String json)
                    {
                    this.did = did;
                    waitingOnline = true;
                    fromDB = true;
                    try {
                        JSONObject jobj = new JSONObject(json);
                        load(jobj);
                        }
                    catch (Exception ignored)
                        {
                        }
                    }


            /**
             * Built from a server pickups document. waitingOnline stays false, which
             * OfflineDeletePickup reads as a pickup the server already knows.
             */
            ActualPickup (String did, JSONObject obj)
                    {
                    this.did = did;
                    load(obj);
                    }


            /**
             * Writes the fields load() reads, plus needRobotCheck, so a saved pickup reads back
             * through PickupStored and ActualPickup. A null language makes the loop throw, and the
             * catch then returns the object filled so far.
             */
            public final JSONObject saveJson ()
                    {
                    JSONObject pap = new JSONObject();

                    try {
                        pap.put("hGender", hGender);
                        pap.put("mGender", mGender);
                        JSONArray hagen = new JSONArray().put(hAgeRange[0]).put(hAgeRange[1]);
                        pap.put("hAgeRange", hagen);
                        hagen = new JSONArray().put(mAgeRange[0]).put(mAgeRange[1]);
                        pap.put("mAgeRange", hagen);
                        pap.put("nearby", nearby);
                        pap.put("searchByInterest", searchByInterest);
                        pap.put("needRobotCheck", pickupWithCaptcha);

                        hagen = new JSONArray();
                        for ( String l : language ) hagen.put(l);
                        pap.put("language", hagen);
                        JSONObject loc = new JSONObject();
                        loc.put("lat", location.lat);
                        loc.put("lng", location.lng);
                        pap.put("location", loc);
                        }
                    catch ( Exception ignored )
                        {
                        }

                    return pap;
                    }


            public static final long NFDELAY = 10000;
            /**
             * Match flags in foundbits, set by parseCoincided. COMMON comes from
             * coincidedNo.other, AGE from age, LANG from lang and RANGE from range; INTERESTS is
             * set when the pickup searches by interest. NF_COMMON_SHOW and NF_ANY both equal 31.
             */
            public static final int NF_COMMON = 1;
            public static final int NF_AGE = 2;
            public static final int NF_RANGE = 8;
            public static final int NF_LANG = 4;
            public static final int NF_INTERESTS = 16;
            public static final int NF_COMMON_SHOW = 1 | NF_INTERESTS | NF_LANG | NF_AGE | NF_RANGE;
            public static final int NF_ANY = NF_COMMON | NF_AGE | NF_RANGE | NF_INTERESTS | NF_LANG;

            /**
             * Set whenever a coincidedNo object is parsed. findFirstPickup needs this bit plus at
             * least one NF_ANY bit.
             */
            public static final int NF_SHOW = 0x4000;

            public static final int NF_SYSFLAGS = 0x4000;

            /**
             * Adds the captcha, disabled and searchByInterest keys to the base load. When
             * searchByInterest is present, its value overrides the presence test made by
             * super.load. Match flags are refreshed last.
             */
            @Override
            void load (JSONObject obj)
                {
                super.load(obj);
                pickupWithCaptcha = Data.mapdef(obj, "needRobotCheck", pickupWithCaptcha);
                disabled = Data.mapdef(obj, "disabled", disabled);
                searchByInterest = Data.mapdef(obj, "searchByInterest", searchByInterest);

                parseCoincided(obj);
                }


            /**
             * Only a coincidedNo object changes foundbits; without one, the old flags and distance
             * stay.
             */
            private void parseCoincided (JSONObject obj)
                    {
                    int oldfound = foundbits;

                    JSONObject coi;
                    if ( (coi = obj.optJSONObject("coincidedNo")) != null )
                            {
                            distance = 0;
                            // This sets foundbits to NF_SHOW alone, dropping earlier match bits
                            // before the new ones are added.
                            foundbits = (foundbits & NF_SHOW) | NF_SHOW;
                            if ( coi.optInt("other", -1) > 0 ) foundbits |= NF_COMMON;
                            if ( coi.optInt("age", -1) > 0 ) foundbits |= NF_AGE;
                            if ( coi.optInt("lang", -1) > 0 ) foundbits |= NF_LANG;
                            if ( coi.optInt("range", -1) > 0 )
                                {
                                foundbits |= NF_RANGE;
                                // Example: range 1 with distance 2500 gives NF_RANGE and distance
                                // 2, since the division by 1000 truncates. Without a positive
                                // range, distance stays 0.
                                distance = coi.optInt("distance", 0) / 1000;
                                }

                            if ( searchByInterest ) foundbits |= NF_INTERESTS;
                            }

                    // summon(4194304, Search.class) is called only when foundbits really changed.
                    if ( oldfound != foundbits )
                            {
                            G.get().summon(4194304, Search.class);
                            }
                    }

            /**
             * Acts only for an active pickup that needs a captcha. It passes itself to reg with
             * 67108864, which is 0x4000000, the bit globalEvent tests. It then asks MainActivity
             * to start the captcha for did; a false answer sets waitAnotherCaptcha so the next
             * event with that bit retries.
             */
            public final void tryStartCaptcha ()
                    {
                    if ( activated && pickupWithCaptcha )
                        {
                        G.get().reg(this, 67108864);
                        waitAnotherCaptcha = false;
                        if ( !MainActivity.inst().doCaptcha(did) )
                            {
                            waitAnotherCaptcha = true;
                            }
                        }
                    }


            @Override
            public void globalEvent (int summary, Object param)
                    {
                    // A CaptchaCancel for this did cancels the pickup, returns to main and
                    // unregisters. A CaptchaCheckResult for this did clears the captcha need,
                    // cancels the pickup on failure, calls summon(4194304, Search.class) and
                    // unregisters. Any other event with this bit, such as another pickup's result,
                    // leads to a retry when the last start was refused.
                    if ( (summary & 0x4000000) != 0 )
                            {
                            if ( param instanceof MainActivity.CaptchaCancel && ((MainActivity.CaptchaCancel) param).cdid.equals(did) )
                                {
                                App.meteor.cancelPickup(did);
                                MainActivity.inst().backToMain(1);
                                G.get().unreg(this);
                                }
                            else
                                {
                                if ( param instanceof MainActivity.CaptchaCheckResult )
                                    {
                                    MainActivity.CaptchaCheckResult cc = (MainActivity.CaptchaCheckResult) param;
                                    if ( cc.cdid.equals(did) )
                                        {
                                        pickupWithCaptcha = false;
                                        if ( !cc.ok )
                                            {
                                            App.meteor.cancelPickup(did);
                                            MainActivity.inst().backToMain(1);
                                            }
                                        G.get().summon(4194304, Search.class);
                                        G.get().unreg(this);
                                        return;
                                        }
                                    }

                                if ( waitAnotherCaptcha )
                                    {
                                    // The retry is posted through CallProxy rather than run inside
                                    // this event callback.
                                    CallProxy.post(() -> tryStartCaptcha());
                                    }
                                }
                            }
                    }


            }

    /**
     * Fields shared by chat messages sent with messages_send and kept in the unsent list. The
     * transient fields are local bookkeeping: sip is set while a resend is in flight so getunsent
     * skips the message, crtime orders resends oldest first, and dbid is the local database id.
     */
    public static class MessageBase
            {
            public String friendId;
            public String id;
            public int msgType;

            public transient boolean sip = false;
            public transient long crtime = System.currentTimeMillis();
            public transient long dbid = -1;
            }


    /**
     * Text message that also carries a box size encoded as "[w,h]", so Point(320, 240) gives
     * "[320,240]".
     */
    public static class MessageWithBoxSize extends Message
            {
            public String boxSize;


            MessageWithBoxSize (String friendId, String messageText, String messageTextMy, String id,
                                Point boxSize, int msgType)
                    {
                    super(friendId, messageText, messageTextMy, id, msgType);
                    this.boxSize = "[" + boxSize.x + "," + boxSize.y + "]";
                    }

            /**
             * Database restore form: only dbid and the stored size string are set.
             */
            public MessageWithBoxSize (long dbid, String size)
                    {
                    super(dbid);
                    boxSize = size;
                    }
            }


    /**
     * Text message. messageText is the text sent to the friend and messageTextMy the sender's own
     * copy; sendMessage passes tr and newMessTextMy.
     */
    public static class Message extends MessageBase
            {
            public String messageText;
            public String messageTextMy;


            /**
             * Restore form: only dbid is set, and the other fields keep their defaults.
             */
            public Message (long dbid)
                    {
                    this.dbid = dbid;
                    }

            Message (String friendId, String messageText, String messageTextMy, String id, int msgType)
                    {
                    this.id = id;
                    this.friendId = friendId;
                    this.messageText = messageText;
                    this.messageTextMy = messageTextMy;
                    this.msgType = msgType;
                    }
            }


    /**
     * Image message sent before its file: msgType 1, a box size and the uploading flag.
     * resendAllUnsent recognises unsent images by this class and uploads the file once the reply
     * returns the message ids.
     */
    public static class MessagePreFile extends MessageBase
            {
            public boolean uploading = true;
            public String boxSize;


            MessagePreFile (String friendId, String id, int w, int h)
                    {
                    this.id = id;
                    this.friendId = friendId;
                    this.boxSize = "[" + w + "," + h + "]";
                    msgType = 1;
                    }

            public MessagePreFile (long dbid, String size)
                    {
                    this.dbid = dbid;
                    boxSize = size;
                    msgType = 1;
                    }
            }

    /**
     * Receives the two ids from the messages_send reply: myMessageId for the sender's copy and
     * friendMessageId for the friend's copy.
     */
    public interface MessageDone
            {
            void onSent (String myMessageId, String friendMessageId);
            }

    /**
     * Parameter list for sMessages_send. fromMessageId and boxSize are added only when present.
     */
    public static class Comment extends Params
            {
            Comment (String id, String storyId, String text, Point boxSize, int type, String fromMessageId)
                    {
                    add(new ParVal("id", id));
                    add(new ParVal("storyId", storyId));
                    add(new ParVal("sMsgText", text));
                    add(new ParVal("sMsgType", type));
                    if ( !Bench.isEmpty(fromMessageId) ) add(new ParVal("fromMessageId", fromMessageId));
                    if ( boxSize != null ) add(new ParVal("boxSize", "[" + boxSize.x + "," + boxSize.y + "]"));
                    }
            }

    /**
     * Argument of the likes.my subscription. active stays null and limit is the current
     * likesLimit.
     */
    static class LoadLikes
            {
            public Boolean active;
            public int limit;

            LoadLikes (int limit)
                    {
                    this.limit = limit;
                    }
            }


    /**
     * Ticker entry that watches one pending call. If nothing clears the watch within 5000 ms of
     * uptime, it sets G bit 32 and runs onDisconnect, which re-runs in-flight calls. tick returns
     * false once the watch has fired or been cleared.
     */
    static class Timeout implements Ticker.Tickable
            {
            CommCore.caller watch;
            long dextime;

            public Timeout (Object[] par)
                    {
                    // par[0] is the caller that run passes to entick.
                    watch = (CommCore.caller) par[0];
                    dextime = SystemClock.uptimeMillis() + 5000;
                    }

            @Override
            public boolean tick (int dt)
                    {
                    if ( watch != null )
                            {
                            if ( SystemClock.uptimeMillis() >= dextime )
                                    {
                                    G.get().setBit(32);
                                    App.meteor.onDisconnect();
                                    return false;
                                    }
                            return true;
                            }
                    return false;
                    }

            /**
             * par[1] true starts watching par[0] and restarts the 5 s deadline. par[1] false
             * clears the watch only if par[0] is the watched caller, so a reply to an older call
             * leaves a newer watch running. Example: A is sent, then B; A's reply leaves B
             * watched.
             */
            @Override
            public boolean is (Object... par)
                    {
                    if ( (Boolean) par[1] )
                            {
                            watch = (CommCore.caller) par[0];
                            dextime = SystemClock.uptimeMillis() + 5000;
                            }
                    else if ( (CommCore.caller) par[0] == watch ) watch = null;

                    return true;
                    }
            }


    /**
     * One name/value pair of a Params list.
     */
    static class ParVal
            {
            String name;
            Object value;

            public ParVal (String n, Object v)
                    {
                    name = n;
                    value = v;
                    }
            }

    /**
     * Ordered name/value list. caller.pars(Params) copies it into the call's parameter map, so a
     * later entry with the same name overwrites an earlier one.
     */
    @SuppressWarnings("serial")
    static class Params extends ArrayList<ParVal>
            {
            final Params add (String n, int i)
                    {
                    add(new ParVal(n, i));
                    return this;
                    }

            final Params add (String n, int[] i)
                    {
                    add(new ParVal(n, i));
                    return this;
                    }

            final Params add (String n, boolean b)
                    {
                    add(new ParVal(n, b));
                    return this;
                    }

            final Params add (String n, String s)
                    {
                    add(new ParVal(n, s));
                    return this;
                    }

            final Params add (String n, String[] s)
                    {
                    add(new ParVal(n, s));
                    return this;
                    }

            final Params add (String n, ArrayList<String> s)
                    {
                    add(new ParVal(n, s));
                    return this;
                    }

            final Params add (String n, Password s)
                    {
                    add(new ParVal(n, s));
                    return this;
                    }
            }


    /**
     * Starts a new builder for one command. Each call needs its own caller, because run stores the
     * callbacks on it and callip finds it by identity.
     */
    private caller call (CMD cmd)
            {
            return new caller(cmd);
            }


    /**
     * Builder and runner for one remote call. params[0] holds either a HashMap built by par(key,
     * value) and pars(...), or a single object set by par(Object), and it is sent as the call's
     * only argument. run sends it when keepConnected allows; otherwise it waits, queues or fails
     * the call. onDisconnect and onSuccessLogin can run it again later.
     */
    class caller
            {
            Object[] params;
            Interfaces.StringResult store_onfail;
            Interfaces.ObjResult store_onok;
            int tag;
            int ordinal;
            boolean needlogin;
            String method;


            caller (CMD cmd)
                    {
                    tag = (m != null ? m.tag: 0);
                    ordinal = cmd.ordinal();
                    // Example: CMD._users_reset starts with an underscore, so needlogin is false
                    // and method is "users.reset". CMD.friends_like needs login and becomes
                    // "friends.like".
                    boolean nl = cmd.name().charAt(0) != '_';
                    needlogin = nl;
                    String name = cmd.name();
                    method = (nl ? name:
                                   name.substring(1)).replace('_', '.');
                    }

            /**
             * Adds one key to the map in params[0]. The cast expects a map there, so this must not
             * follow par(Object).
             */
            final caller par (String key, Object par)
                    {
                    if ( params == null )
                            {
                            params = new Object[] {new HashMap<String, Object>()};
                            }
                    ((HashMap<String, Object>) params[0]).put(key, par);
                    return this;
                    }

            /**
             * Sets the single argument and replaces whatever params[0] held, including a map built
             * by earlier par(key, value) calls.
             */
            final caller par (Object par)
                    {
                    if ( params == null )
                            {
                            params = new Object[] {par};
                            }
                    else
                        {
                        params[0] = par;
                        }
                    return this;
                    }

            /**
             * Reads pars as alternating keys and values. An odd count throws
             * ArrayIndexOutOfBoundsException on the last key, and a non-String key fails the cast.
             */
            private void rawpars (HashMap<String, Object> par, Object... pars)
                    {
                    int i = 0;

                    while ( i < pars.length )
                            {
                            par.put((String) pars[i++], pars[i++]);
                            }
                    }

            /**
             * Creates the map on first use and returns it, so several pars calls can add to the
             * same argument.
             */
            private HashMap<String, Object> prepare ()
                    {
                    if ( params == null )
                            {
                            params = new Object[] {new HashMap<String, Object>()};
                            }
                    return (HashMap<String, Object>) params[0];
                    }

            /**
             * Adds the key only when include is true; storiesGetMy uses this to leave pub out for
             * favourites.
             */
            final caller optpar (String key, boolean value, boolean include)
                    {
                    if ( include ) rawpars(prepare(), key, value);

                    return this;
                    }

            final caller pars (String key, String value)
                    {
                    rawpars(prepare(), key, value);

                    return this;
                    }

            final caller pars (String key, String value, String key2, boolean value2)
                    {
                    rawpars(prepare(), key, value, key2, value2);

                    return this;
                    }

            final caller pars (String key, int value, String key2, int value2)
                    {
                    rawpars(prepare(), key, value, key2, value2);

                    return this;
                    }

            final caller pars (String key, String value, String key2, String value2)
                    {
                    rawpars(prepare(), key, value, key2, value2);

                    return this;
                    }

            final caller pars (String key, String value, String key2, String value2, String key3, String value3)
                    {
                    rawpars(prepare(), key, value, key2, value2, key3, value3);

                    return this;
                    }

            final caller pars (String key, String value, String key2, String value2, String key3, boolean value3)
                    {
                    rawpars(prepare(), key, value, key2, value2, key3, value3);

                    return this;
                    }

            final caller pars (String key, String value, String key2, String value2, String key3, int value3)
                    {
                    rawpars(prepare(), key, value, key2, value2, key3, value3);

                    return this;
                    }

            final caller pars (String key, int value, String key2, int value2, String key3, String value3)
                    {
                    rawpars(prepare(), key, value, key2, value2, key3, value3);

                    return this;
                    }

            final caller pars (String key, String value, String key2, boolean value2, String key3, boolean value3)
                    {
                    rawpars(prepare(), key, value, key2, value2, key3, value3);

                    return this;
                    }

            final caller pars (String key, String value, String key2, String value2, String key3, int value3, String key4, int value4)
                    {
                    rawpars(prepare(), key, value, key2, value2, key3, value3, key4, value4);

                    return this;
                    }

            final caller pars (String key, String value, String key2, String[] value2)
                    {
                    rawpars(prepare(), key, value, key2, value2);

                    return this;
                    }

            final caller pars (String key, String value, String key2, String value2, String key3, String value3, String key4, String value4)
                    {
                    rawpars(prepare(), key, value, key2, value2, key3, value3, key4, value4);

                    return this;
                    }

            /**
             * Copies every pair of par into the map, creating the map first if needed.
             */
            final caller pars (Params par)
                    {
                    if ( params == null )
                            {
                            params = new Object[] {new HashMap<String, Object>()};
                            }
                    HashMap<String, Object> p = (HashMap<String, Object>) params[0];

                    for ( ParVal pv : par ) p.put(pv.name, pv.value);

                    return this;
                    }

            /**
             * keepConnected(needlogin) decides the path. A login-free command only needs a
             * connection; any other command also needs a completed login.
             */
            public void run (Interfaces.ObjResult onok, Interfaces.StringResult onfail)
                    {
                    // The callbacks are stored on every run, so a call replayed later reports
                    // back to the same callbacks.
                    store_onok = onok;
                    store_onfail = onfail;

                    if ( keepConnected(needlogin) )
                            {
                            // An empty argument array is sent when nothing was set.
                            if ( params == null ) params = new Object[0];
                            // _login is kept out of callip, so onDisconnect never re-runs a login,
                            // and its reply is handled by the ordinal checks below.
                            if ( ordinal != CMD._login.ordinal() )
                                    callip.add(this);

                            // && binds tighter than ||. The 5 s Timeout is armed whenever onok is
                            // set, or when only onfail is set and the command is not _users_reset.
                            // A call with no callbacks is never watched.
                            if ( onok != null || onfail != null && ordinal != CMD._users_reset.ordinal() )
                                    {
                                    App.tick1000.entick(Timeout.class, this, true);
                                    }

                            // Copy for the anonymous listener: onfail is reassigned on the offline
                            // path below, so it cannot be captured directly.
                            Interfaces.StringResult xonfail = onfail;
                            m.call(method, params, new Meteor.ResultListener()
                                {
                                @Override
                                public void onSuccess (Object result)
                                    {
                                    // Clears the watch for this caller, whether or not the reply
                                    // is still wanted.
                                    App.tick1000.update(Timeout.class, caller.this, false);

                                    // A reply is delivered only while this caller is still in
                                    // callip. onDisconnect swaps callip for a new list and re-runs
                                    // what was pending, so a reply to an earlier attempt finds
                                    // nothing here and is dropped.
                                    int x = callip.indexOf(caller.this);
                                    if ( x >= 0 )
                                            {
                                            // Removed first: onok may reconnect, and the close
                                            // swaps callip before onok returns.
                                            callip.remove(x);
                                            if ( onok != null ) onok.rslt(result);
                                            }
                                    else
                                            {
                                            // _login never enters callip, so its reply is always
                                            // passed on.
                                            if ( ordinal == CMD._login.ordinal() )
                                                    {
                                                    if ( onok != null ) onok.rslt(result);
                                                    }
                                            }
                                    }

                                @Override
                                public void onError (String error, String reason, String details)
                                    {
                                    App.tick1000.update(Timeout.class, caller.this, false);

                                    int x = callip.indexOf(caller.this);
                                    if ( x >= 0 )
                                            {
                                            callip.remove(x);
                                            // Only details reaches onfail; error and reason are
                                            // not passed on.
                                            if ( xonfail != null ) xonfail.rslt(details);
                                            }
                                    else
                                            {
                                            if ( ordinal == CMD._login.ordinal() )
                                                {
                                                if ( xonfail != null ) xonfail.rslt(details);
                                                }
                                            }
                                    }
                                });
                            }
                    else
                            {
                            // While conncheck is still trying and no failure has set bit 16, the
                            // call waits up to 5 s for a login. It then runs again with the same
                            // callbacks, whatever the outcome of the wait.
                            if ( connecting() )
                                {
                                Interfaces.StringResult xonfail = onfail;
                                waitLogin(5000, new loginresult()
                                    {
                                    @Override
                                    public void invoke (boolean loggedin, boolean errored)
                                        {
                                        run(onok, xonfail);
                                        }
                                    });

                                return;
                                }
                            else
                                {
                                try {
                                    // The enum constant is looked up as a field so its annotations
                                    // can be read; ordinal indexes CMD.values().
                                    Field f = CMD.class.getDeclaredField(CMD.values()[ordinal].name());

                                    WaitOnlineAndCallLast last = f.getAnnotation(WaitOnlineAndCallLast.class);
                                    // Only the newest pending call of this command is kept: an
                                    // older one in onconnect is removed before this one is added.
                                    // onfail is not called on this path.
                                    if ( last != null )
                                            {
                                            for ( int i = 0, l = onconnect.size(); i < l; i++ )
                                                    {
                                                    if ( onconnect.get(i).ordinal == ordinal )
                                                        {
                                                        onconnect.remove(i);
                                                        break;
                                                        }
                                                    }

                                            store_onok = onok;
                                            store_onfail = onfail;
                                            onconnect.add(this);
                                            return;
                                            }
                                    else
                                            {
                                            // The class is queued only once, even if the same
                                            // command is called offline again. The call then
                                            // continues to the Offline check and the failure
                                            // below.
                                            WaitLoginSpecial wlspec = f.getAnnotation(WaitLoginSpecial.class);
                                            if ( wlspec != null )
                                                    {
                                                    Class clz = wlspec.value();
                                                    for ( Class cl : onlogin )
                                                            if ( cl == clz )
                                                                {
                                                                clz = null;
                                                                break;
                                                                }

                                                    if ( clz != null )
                                                        {
                                                        onlogin.add(clz);
                                                        }
                                                    }
                                            }

                                    // The offline handler receives the first argument (or null)
                                    // and onok, and does the work locally. onfail is then cleared,
                                    // so the caller sees no failure.
                                    Offline offline = f.getAnnotation(Offline.class);
                                    if ( offline != null )
                                            {
                                            Constructor con = offline.value()
                                                    .getConstructor(Object.class, Interfaces.ObjResult.class);
                                            con.newInstance(params != null && params.length > 0 ? params[0] : null, onok);

                                            onfail = null;
                                            }
                                    }
                                catch ( Exception ignored )
                                    {
                                    }

                                // FAIL_NOT_CONNECTED lets callers tell an offline failure from a
                                // server error. If the handler constructor threw, onfail was not
                                // cleared and still runs here.
                                if ( onfail != null ) onfail.rslt(FAIL_NOT_CONNECTED);

                                return;
                                }
                            }
                    }

            final void run (Interfaces.ObjResult onok)
                    {
                    run(onok, null);
                    }

            final void run ()
                    {
                    run(null, null);
                    }
            }


    // ----------------------------------
    private static class catsntagsrecvs implements Glob.Receiver
    {
        /**
         * Callbacks waiting for categories and tags. While a load is in flight,
         * getStoriesTagsAndCats adds later requesters with summon(268435456, cr), and globalEvent
         * picks them up under bit 0x10000000.
         */
        ArrayList<CatsRslt> rcvs = new ArrayList<CatsRslt>();

        catsntagsrecvs (CatsRslt r)
            {
            // 402653184 is 0x10000000 | 0x8000000: new requesters, plus ConnEvent objects, which
            // ConnEvent.summon passes with 134217728 (0x8000000).
            G.get().reg(this, 402653184);
            rcvs.add(r);
            }


        /**
         * Hands the result to the waiting callbacks once. The list is taken and nulled and the
         * receiver unregistered before any callback runs.
         */
        final void deliver (Data.CatsAndTags pars)
            {
            ArrayList<CatsRslt> r = rcvs;
            rcvs = null;

            G.get().unreg(this);

            if ( r != null )
                for ( CatsRslt x : r )
                    x.rslt(pars);
            }


        /**
         * Tries the same receiver again after 1000 ms, so the callbacks stay queued until a load
         * succeeds.
         */
        final void fail ()
            {
            CallProxy.post(1000, () -> App.meteor.getStoriesTagsAndCats(catsntagsrecvs.this));
            }


        @Override
        public void globalEvent (int summary, Object param)
                {
                if ( (0x10000000 & summary) != 0 )
                    {
                    if ( param instanceof CatsRslt )
                        {
                        // Duplicates are ignored, so a callback that asks twice is answered once.
                        if ( !rcvs.contains(param) ) rcvs.add((CatsRslt) param);
                        }
                    }

                if ( (0x8000000 & summary) != 0 )
                    {
                    ConnEvent con = (ConnEvent) param;
                    // Each ConnEvent with connected set starts another load for the same
                    // receivers, even while one is already running.
                    if ( con.connected )
                        {
                        App.meteor.getStoriesTagsAndCats(catsntagsrecvs.this);
                        }
                    }
                }
    }

    public interface CatsRslt
            {
            void rslt (Data.CatsAndTags tags);
            }


    // ----------------------------------

    public String openChatFid;

    /**
     * Start-screen name from users_getStartScreen, or "main" on error. gotoStartScreen matches it
     * by substring, and onConnect clears it after a restored connection.
     */
    public String firstScreen;


    /**
     * Current connection; null until keepConnected creates it and again after disconnect.
     * onConnect and onError return early when m is null, which covers callbacks from a dropped
     * connection.
     */
    Meteor m;
    /**
     * Flag reused for each avatars_u document: reset to false, passed to RuntimeStorage.avas.load,
     * then given to addAva as its update argument.
     */
    Interfaces.FloatingBool dirty = new Interfaces.FloatingBool(false);
    /**
     * Account state received from the server; killProfile replaces it with a fresh object.
     */
    private ProfileParams profile = new ProfileParams();

    /**
     * Set by onSuccessLogin. Cleared by disconnect, onDisconnect and onFailLogin. onConnect throws
     * if it is still set.
     */
    boolean logged_in = false;

    /**
     * Set by onError so only the first error of a connection is handled; onConnect clears it.
     */
    boolean onerror = false;

    /**
     * 0 before the first attempt, 1 once conncheck has called m.connect(), 2 after onDisconnect.
     * conncheck calls connect only when it is not 1.
     */
    byte connstate = 0;
    /**
     * elapsedRealtime of the last connect attempt. 0 makes the next conncheck pass start a new
     * attempt.
     */
    public static long conntime = 0;
    /**
     * The running retry loop of conncheck, or null. A pending run exits when it finds a different
     * value here.
     */
    Runnable connchecker = null;

    /**
     * Calls parked offline by WaitOnlineAndCallLast. onConnect runs those that need no login;
     * onSuccessLogin runs the rest.
     */
    ArrayList<caller> onconnect = new ArrayList<caller>();
    /**
     * Classes from WaitLoginSpecial, each instantiated once after the next login.
     */
    ArrayList<Class> onlogin = new ArrayList<Class>();
    /**
     * Calls sent and awaiting a reply, except _login. onDisconnect re-runs them, and a reply is
     * delivered only while its caller is listed.
     */
    ArrayList<caller> callip = new ArrayList<caller>();
    /**
     * Messages not yet confirmed. They are added on send and removed when the server pushes a
     * message with the same id (onSendMessage) or when a send fails for good. onDisconnect saves
     * the list to the database.
     */
    ArrayList<MessageBase> unsent = new ArrayList<MessageBase>();

    /**
     * Active searches. Order is not kept, because unsearch moves the last entry into a removed
     * slot.
     */
    ArrayList<ActualPickup> pickups = new ArrayList<ActualPickup>();
    /**
     * Maps a statistics document id to its name, because change events can carry only the value.
     */
    HashMap<String, String> docid2name = new HashMap<String, String>();


    /**
     * Account data received from the server: friends, likes, avatars and the main avatar, level,
     * email, limits, profile flag bits, karma and story counters. A level of -1 means not yet
     * known, and getLevel fills it in.
     */
    static class ProfileParams
        {
        ArrayList<Data.Friend> friends = new ArrayList<Data.Friend>();
        ArrayList<Data.LikeItem> likes = new ArrayList<Data.LikeItem>();
        ArrayList<Avas.Ava> avas = new ArrayList<Avas.Ava>();
        Avas.Ava mainava = null;
        /**
         * True when mainava came from the users document through setProfileAva rather than from an
         * avatars_u entry; removeAva then adds 1024 to its summon.
         */
        boolean mainavaprofile = false;
        /**
         * likesLimit value of the last likes.my load. loadLikes skips the load when no larger
         * limit was requested since.
         */
        int prevlikelimit = 0;
        /**
         * Interest limit; onUserChanged resets it to 10 whenever interestsLimit is absent.
         */
        int interlim = 10;
        public int level = -1;
        String email = null;
        int likesLimit = 100;
        String fileserver = "";
        String inviteCode = null;
        String masterUserId = null;
        int bits = 0x400; // default intop
        int activeKarma  = 0;
        int activeLikesCount = 0;
        int unActiveKarma = 0;
        int unActiveLikesCount = 0;

        int numMyStories = 0;
        int numFafors = 0;

        /**
         * Sets the main avatar from the users document. A repeat of the current main avatar only
         * calls summon(64), and only when dropres holds. An avatar already in avas leaves mainava
         * unchanged.
         */
        public final void setProfileAva (String id, JSONObject ava)
                    {
                    // dropres: the current main avatar has this id, is complete, and has no lower
                    // resolution available yet.
                    boolean dropres = mainava != null && mainava.id.equals(id) && mainava instanceof Avas.AvaComplete &&
                            ((Avas.AvaComplete) mainava).getLowestAvailable() == null;

                    Avas.Ava a = RuntimeStorage.avas.load(id, ava, null);
                    a.userid = App.acc.getUserId();

                    if ( mainava == a )
                        {
                        if ( dropres ) G.get().summon(64);
                        return;
                        }

                    for ( Avas.Ava x : avas )
                        if ( x == a ) return;

                    mainava = a;
                    mainavaprofile = true;
                    // 1088 is 1024 | 64; this is followed by saving the id list through
                    // updateAvaSet.
                    G.get().summon(1088, a);
                    updateAvaSet(this);
                    }


        /**
         * Merges an avatars_u entry. If the same object is already listed and main is false,
         * summon(1024, a) is called only when update is set and bit 32768 is clear, and the method
         * returns. A different object with the same id replaces the entry only if it is an AvaRef
         * replacing a non-ref, and it takes the main slot if the old entry held it. main makes a
         * the main avatar.
         */
        public final void addAva (Avas.Ava a, boolean main, boolean update)
                {
                // The avatar now also comes from the avatar list, so it no longer counts as a main
                // avatar taken only from the profile.
                if ( a == mainava ) mainavaprofile = false;

                boolean mainsmth = false;
                boolean avahere = false;
                int summon = 0;
                for ( int i=0, l=avas.size(); i<l; i++ )
                    if ( avas.get(i) == a )
                            {
                            if ( !main )
                                {
                                if ( update && !G.get().isBit(32768) )
                                    G.get().summon(1024, a);
                                return;
                                }

                            avahere = true;
                            break;
                            }
                    else if ( avas.get(i).id.equals(a.id) )
                            {
                            avahere = true;
                            if ( a instanceof Avas.AvaRef && !(avas.get(i) instanceof Avas.AvaRef) )
                                    {
                                    Avas.Ava old = avas.get(i);
                                    avas.set(i, a);

                                    if ( mainava == old )
                                        {
                                        mainava = a;
                                        mainsmth = true;

                                        summon |= 64;
                                        }
                                    }
                            break;
                            }

                if ( !avahere )
                        {
                        avas.add(a);
                        mainsmth = true;
                        }

                if ( main && mainava != a )
                        {
                        mainava = a;
                        summon |= 64;
                        mainsmth = true;
                        }

                // Bit 32768 stays set while the avatars.u subscription from onSuccessLogin loads,
                // so per-avatar summons are held back until it finishes.
                if ( !G.get().isBit(32768) )
                    G.get().summon(summon | 0x400, a);

                if ( mainsmth ) updateAvaSet(this);
                }


        /**
         * Clears mainava when it has this id (summon 64, plus 1024 if it came from the profile),
         * then drops the list entry. The settings copy is refreshed in both cases.
         */
        public final void removeAva (String id)
                {
                int summon = 0;
                boolean updavaset = false;

                if ( mainava != null && mainava.id.equals(id) )
                        {
                        mainava = null;
                        summon = 64;
                        if ( mainavaprofile )
                                {
                                mainavaprofile = false;
                                summon |= 1024;
                                }
                        updavaset = true;
                        }

                for ( int i=0, l=avas.size(); i<l; i++ )
                    if ( avas.get(i).id.equals(id) )
                        {
                        avas.remove(i);

                        if ( !G.get().isBit(32768) )
                            G.get().summon(0x400 | summon);
                        updateAvaSet(this);
                        return;
                        }

                if ( summon != 0 && !G.get().isBit(32768) )
                    G.get().summon(summon);

                if ( updavaset ) updateAvaSet(this);
                }


        /**
         * Missing keys keep the old counts. Example: storiesMy going from 3 to 4 with storiesFavor
         * unchanged gives summon(4194304, CounterChanged(CNT_SMY)).
         */
        final void updateCounters (JSONObject profile)
                    {
                    int prvfa = numMyStories;
                    int prvsy = numFafors;
                    numMyStories = profile.optInt("storiesMy", numMyStories);
                    numFafors = profile.optInt("storiesFavor", numFafors);

                    int ch = 0;
                    if ( prvfa != numMyStories ) ch |= CNT_SMY;
                    if ( prvsy != numFafors ) ch |= CNT_SFAV;

                    if ( ch != 0 )
                        {
                        G.get().summon(4194304, new CounterChanged(ch));
                        }
                    }
        }


    // stores the main avatar and the avatar id list in the settings
    private static void updateAvaSet (ProfileParams pp)
        {
        // The lambda reads pp when the delayed code runs, not when it is scheduled.
        G.delayCall(14, () ->
            {
            String mainid = pp.mainava != null ? pp.mainava.id : null;
            boolean save = false;

            if ( !Bench.same(mainid, App.settings.mainava) )
                {
                App.settings.mainava = mainid;
                save = true;
                }

            StringBuilder sb = new StringBuilder();
            for ( Avas.Ava a : pp.avas )
                {
                sb.append(a.id);
                sb.append(',');
                }
            // Drops the trailing comma, so avatars a1 and a2 give "a1,a2" and no avatars give an
            // empty string.
            if ( sb.length() > 0 ) sb.setLength(sb.length() - 1);

            String ids = sb.toString();
            if ( !ids.equals(App.settings.profileavas) )
                {
                App.settings.profileavas = ids;
                save = true;
                }

            // Settings are saved only when the main id or the id list actually changed.
            if ( save ) App.saveSettings();
            });
        }


    // ======================================= API BEGIN =======================================

    public final Avas.Ava mainAva ()
        {
        return profile.mainava;
        }

    public final void removeAva (String id)
        {
        profile.removeAva(id);
        }


    /**
     * Profile value bits. Each bit has a sender class in pv_sends and a decoder in pv_rcvs at its
     * index in pv_masks. Bits 64 to 1024 are on/off flags kept in profile.bits (PV_PROFILE_BITS);
     * the others are values kept in settings.
     */
    public static final int PV_GENDER = 1;
    public static final int PV_AGE = 2;
    public static final int PV_INTERESTS = 8;
    public static final int PV_ABOUT = 16;
    public static final int PV_LANGUAGE = 4;
    public static final int PV_COUNTRY = 32;
    public static final int PV_HIDEGENDER = 64;
    public static final int PV_HIDEAGE = 128;
    public static final int PV_HIDEINTERESTS = 256;
    public static final int PV_HIDEVIPICON = 512;
    public static final int PV_INTOP = 1024;
    /**
     * -1 has every bit set.
     */
    static final int PV_ALL = -1;
    static final int PV_PROFILE_BITS = PV_HIDEGENDER | PV_HIDEAGE | PV_HIDEINTERESTS | PV_HIDEVIPICON |
            PV_INTOP;


    /**
     * Only the five flag bits; any other bits in profile.bits are masked out.
     */
    public final int getProfileBits ()
        {
        return profile.bits & PV_PROFILE_BITS;
        }


    public final boolean isProfileBit (int bit)
        {
        return (bit & profile.bits) != 0;
        }


    /**
     * Changes local state only; sending needs sendProfileInfo with the same bit.
     */
    public final void setProfileBit (int bit, boolean set)
        {
        if ( set )
            profile.bits |= bit;
        else
            profile.bits &= ~bit;
        }

    public interface ItFriend
        {
        void frnd (Data.Friend f);
        }

    public final void iterateFriends (CommCore.ItFriend frnd)
        {
        for ( Data.Friend f : profile.friends )
            frnd.frnd(f);
        }


    public final Data.Friend findFriend (String fid)
            {
            for ( Data.Friend f : profile.friends )
                    if ( f.fid.equals(fid) ) return f;

            return null;
            }

    /**
     * Compares from the uid side, so a friend with a null friendUserId does not throw.
     */
    public final Data.Friend findFriendByUserId (String uid)
            {
            for ( Data.Friend f : profile.friends )
                    if ( uid.equals(f.friendUserId) ) return f;

            return null;
            }


    /**
     * Returns the main avatar first, then the others sorted, leaving out hidden ones. When offline
     * with nothing loaded, profile.avas is first refilled from the id list saved by updateAvaSet.
     * With no visible avatar it falls back to the first listed one, or to ava404 when the list is
     * empty.
     */
    public final ArrayList<Avas.Ava> buildAvatarsList ()
            {
            if ( profile.avas.size() == 0 && !App.meteor.isLoggedIn() &&
                    App.settings.profileavas != null )
                    {
                    StringTokenizer st = new StringTokenizer(App.settings.profileavas, ",");
                    while ( st.hasMoreTokens() )
                            {
                            Avas.Ava a = RuntimeStorage.avas.get(st.nextToken());
                            if ( a != null ) profile.avas.add(a);
                            }
                    }

            ArrayList<Avas.Ava> na = new ArrayList<Avas.Ava>();
            for ( Avas.Ava a : profile.avas ) if ( profile.mainava != a && !a.hide ) na.add(a);

            Collections.sort(na);
            if ( profile.mainava != null ) na.add(0, profile.mainava);

            if ( na.size() == 0 )
                    if ( profile.avas.size() > 0 ) na.add(profile.avas.get(0));
                    else na.add(RuntimeStorage.avas.ava404());

            return na;
            }


    public final int getLevel ()
            {
            // -1 means unknown. It becomes 0, or the saved level when not logged in, until
            // onUserChanged parses the server level.
            if ( profile.level < 0 )
                    {
                    profile.level = 0;
                    if ( !isLoggedIn() ) profile.level = App.settings.level;
                    }

            return profile.level;
            }


    public final int getIntsLimit ()
            {
            return profile.interlim;
            }

     public final String getFileServer ()
            {
            return profile.fileserver;
            }


    public final String getInviteCode ()
        {
        return profile.inviteCode;
        }

    /**
     * Grows by 100 only when the caller passes the current limit, e.g. 100 becomes 200. A stale
     * value does nothing, so repeated requests made for the same page raise it only once.
     */
    public final void upLikesLimit (int limit)
            {
            if ( limit == profile.likesLimit ) profile.likesLimit += 100;
            }


    public final boolean isNoFriends ()
            {
            return profile.friends.size() == 0;
            }


    /**
     * Offline, the saved email is taken once; after that the field is kept.
     */
    public final String getProfileEmail ()
        {
        if ( profile.email == null && !isLoggedIn() ) profile.email = App.settings.email;

        return profile.email;
        }


    /**
     * Parallel arrays: index i of pv_masks, pv_sends and pv_rcvs must describe the same value,
     * because sendProfileNow, OfflineSetProfileValue and onUserChanged pair them by index. The
     * order is not by bit value, since PV_LANGUAGE (4) sits after PV_ABOUT (16).
     */
    static final int[] pv_masks = new int[] {PV_GENDER, PV_AGE, PV_INTERESTS, PV_ABOUT,
            PV_LANGUAGE, PV_COUNTRY, PV_HIDEGENDER, PV_HIDEAGE, PV_HIDEINTERESTS, PV_HIDEVIPICON,
                PV_INTOP };

    /**
     * Instantiated with newInstance in sendProfileNow, so each class needs an accessible
     * no-argument constructor.
     */
    static final Class[] pv_sends = new Class[] {PV_gender.class, PV_age.class, PV_interests.class,
            PV_about.class, PV_language.class, PV_country.class, PV_hidegender.class,
            PV_hideage.class, PV_hideinterests.class, PV_hidevipicon.class, PV_intop.class};

    static final PVDec[] pv_rcvs = new PVDec[] { PV_gender::decode, PV_age::decode,
            PV_interests::decode, PV_about::decode, PV_language::decode,
            PV_country::decode, PV_hidegender::decode, PV_hideage::decode, PV_hideinterests::decode,
            PV_hidevipicon::decode, PV_intop::decode };


    /**
     * Bits of profile values waiting to be sent. dirtyprofileerror holds bits whose send failed,
     * and sendProfileInfo folds them back in. The PV_hide* and PV_intop decoders read dirtyprofile
     * so that a pending local change is not overwritten by server data.
     */
    public static int dirtyprofile = 0;
    public static int dirtyprofileerror = 0;


    private void sendProfileInfo0 ()
            {
            sendProfileInfo(0);
            }

    /**
     * Example: masks 0 with dirtyprofileerror = PV_AGE makes dirtyprofile 2 and clears the error
     * set, while masks 0 with nothing pending returns. The send happens now only when
     * G.gridCall(1, sendProfileInfo0) returns true.
     */
    public final void sendProfileInfo (int masks)
            {
            if ( (dirtyprofile |= masks) == 0 )
                    {
                    dirtyprofile |= dirtyprofileerror;
                    dirtyprofileerror = 0;
                    if ( dirtyprofile == 0 ) return;
                    }

            if ( G.gridCall(1, this::sendProfileInfo0) ) sendProfileNow();
            }


    public final int getCntSmy ()
        {
        return profile.numMyStories;
        }


    public final int getCntSfav ()
        {
        return profile.numFafors;
        }


    /**
     * Carries CNT_ bits for the counters that changed.
     */
    public static class CounterChanged
        {
        public int changed;

        public CounterChanged (int chm)
            {
            changed = chm;
            }
        }


    // ===== system api =====

    public interface loginresult
            {
            /**
             * loggedin is true after a login, errored is true when bit 8 (set by
             * ConnEvent.loginfail) was seen, and both are false when the wait timed out.
             */
            void invoke (boolean loggedin, boolean errored);
            }


    /**
     * Posts a loginwaiter that checks at once and then about every second.
     */
    public void waitLogin (int millis, CommCore.loginresult rslt)
            {
            CallProxy.post(new loginwaiter(millis, rslt));
            }

    /**
     * Checks, in this order, the deadline, a completed login and the login-failure bit 8, reports
     * the first that holds, then unregisters and stops. Each ConnEvent, passed with 134217728, the
     * mask this registers with, makes it check again at once.
     */
    private static class loginwaiter implements Runnable, Glob.Receiver
            {
            long stoptries;
            loginresult rv;

            loginwaiter (int millis, loginresult rslt)
                {
                // The deadline uses uptime milliseconds, so time in deep sleep does not count.
                stoptries = SystemClock.uptimeMillis() + millis;
                rv = rslt;

                G.get().reg(this, 134217728);
                }

            @Override
            public void run ()
                {
                if ( SystemClock.uptimeMillis() > stoptries )
                    {
                    rv.invoke(false, false);
                    G.get().unreg(this);
                    CallProxy.unpost(this);
                    return;
                    }

                if ( App.meteor.isLoggedIn() )
                    {
                    rv.invoke(true, false);
                    G.get().unreg(this);
                    CallProxy.unpost(this);
                    return;
                    }

                if ( G.get().isBit(8) )
                    {
                    rv.invoke(false, true);
                    G.get().unreg(this);
                    CallProxy.unpost(this);
                    return;
                    }

                CallProxy.post(1000, this);
                }


            @Override
            public void globalEvent (int summary, Object param)
                {
                CallProxy.unpost(this);
                CallProxy.post(this);
                }
            }


    /**
     * Queue of friend ids whose full history is loaded one friend at a time, through a
     * messagesUntil subscription with flag 16384. getaddfriend and onCreate add ids, and is()
     * appends to the running queue while ignoring duplicates. lmfids holds friends whose chat is
     * loading through loadMessages.
     */
    private static class LoadAllMessages implements Ticker.Tickable
        {
        int subid;
        ArrayList<String> fids = new ArrayList<String>();
        ArrayList<String> lmfids = new ArrayList<String>();
        Data.Friend fip = null;


        public LoadAllMessages (Object[] par)
            {
            fids.add((String) par[0]);
            }


        /**
         * Subscription finished: unsubscribe, set msgsl on the friend and update it in the
         * database, then drop it from the head of the queue.
         */
        final void ldone ()
            {
            if ( fip != null )
                    {
                    App.meteor.unsubscribe(subid);

                    fip.msgsl = true;
                    App.db().updateFriend(fip);

                    fip = null;
                    fids.remove(0);
                    subid = 0;
                    }
            }


        @Override
        public boolean tick (int sinceLast)
            {
            // An empty queue returns false, as Timeout does once it has fired.
            if ( fids.size() == 0 ) return false;
            // While bit 8192 is set and the friend in progress is also loading through
            // loadMessages, this tick waits.
            if ( G.get().isBit(8192) )
                if ( fip != null && lmfids.contains(fip.fid) ) return true;

            // Offline: the friend in progress is forgotten so it starts again after login, and its
            // id stays at the head of the queue.
            if ( !App.meteor.isLoggedIn() )
                    {
                    fip = null;
                    return true;
                    }

            if ( fip == null )
                    {
                    String fid = fids.get(0);
                    fip = App.meteor.findFriend(fid);
                    // A friend that is no longer known is dropped from the queue.
                    if ( fip == null )
                            {
                            fids.remove(0);
                            return true;
                            }

                    Data.LoadMessagesFriend lmf = new Data.LoadMessagesFriend(fip, true);
                    // load sets bit 16384 until loadDone. While it is set, onDataAddedImpl sends
                    // messages for fip straight to Data.SaveMessage.
                    subid = App.meteor.load("messagesUntil", 16384, lmf, this::ldone);
                    }

            return true;
            }


        /**
         * Called with a friend id; an id already queued is not added twice.
         */
        @Override
        public boolean is (Object... par)
            {
            for ( String fid : fids )
                if ( fid.equals(par[0]) ) return true;

            fids.add((String) par[0]);
            return true;
            }
        }


    public final int getActiveKarma ()
        {
        return profile.activeKarma;
        }

    public final int getUnActiveKarma ()
        {
        return profile.unActiveKarma;
        }

    public final boolean isAnyActivePickup ()
            {
            for ( ActualPickup ap : pickups )
                    if ( !ap.disabled ) return true;

            return false;
            }

    public final Pickup getAnyActivePickup ()
            {
            for ( ActualPickup ap : pickups )
                    if ( !ap.disabled ) return ap;

            return null;
            }

    public final boolean isAnyPickupWithCaptcha ()
            {
            for ( ActualPickup ap : pickups )
                    if ( !ap.disabled && ap.pickupWithCaptcha ) return true;

            return false;
            }


    /**
     * null clears every pickup without touching the database. An id marks that pickup inactive,
     * removes it, and deletes its offline record.
     */
    private void unsearch (String did)
            {
            if ( did == null )
                    {
                    pickups.clear();
                    G.get().summon(16777216);
                    return;
                    }

            for ( int i=0; i<pickups.size(); i++ )
                {
                ActualPickup ap = pickups.get(i);
                if ( ap.did.equals(did) )
                        {
                        ap.activated = false;

                        // move the last pickup into the freed slot
                        int last = pickups.size() - 1;
                        if ( i < last ) pickups.set(i, pickups.get(last));
                        pickups.remove(last);

                        G.get().summon(16777216, ap);
                        App.db().delOfflinePickup(ap.did);
                        break;
                        }
                }
            }


    /**
     * Plays the start sound and adds the pickup. Only a new offline pickup (waitingOnline and not
     * from the database) is written to the offline store, so restored ones are not written twice.
     */
    private void ensearch (ActualPickup ap)
            {
            RuntimeStorage.playSound(R.raw.startsearch);

            pickups.add(ap);
            G.get().summon(16777216, ap);

            if ( ap.waitingOnline && !ap.fromDB ) App.db().addOfflinePickup(ap);
            }


    private ActualPickup findActualPickup (String did)
            {
            for ( ActualPickup ap : pickups )
                    if ( ap.did.equals(did) ) return ap;

            return null;
            }


    /**
     * Restores state before any connection: offline pickups, skipping "{}" records (onSuccessLogin
     * sends those as deletions), and friends from the database. Friends without msgsl, which
     * LoadAllMessages.ldone sets once their load finishes, are queued again.
     */
    public final void onCreate ()
        {
        App.db().readOfflinePickups(false, (did, savejson) ->
            {
            if ( savejson.equals("{}") ) return;

            ensearch(new ActualPickup(did, savejson));
            });


        App.db().readFriends((friend) ->
            {
            profile.friends.add(friend);

            if ( !friend.msgsl ) App.tick1000.entick(LoadAllMessages.class, friend.fid);
            });
        }


    /**
     * VIP level always may upload; below that, only while no complete avatar is in the list.
     */
    public final boolean allowUploadAvatar ()
            {
            if ( getLevel() >= 2 ) return true;

            for ( Avas.Ava a : profile.avas ) { if ( a instanceof Avas.AvaComplete ) return false; }
            return true;
            }


    /**
     * Copies a collection avatar into the user's avatars and makes it main; single also sends
     * one=true.
     */
    public final void addCollectionAvatar (String id, boolean single)
        {
        if ( single )
            call(CMD.avatars_col2my).pars(PAR_AVATARID, id, PAR_SETMAIN, true, PAR_ONE, true).run();
        else
            call(CMD.avatars_col2my).pars(PAR_AVATARID, id, PAR_SETMAIN, true).run();
        }

    public final void setMainAvatar (String id)
        {
        call(CMD.avatars_setMain).par(PAR_AVATARID, id).run();
        }


    /**
     * done runs only when the server answers with success.
     */
    public final void killAvatar (String id, Runnable done)
        {
        call(CMD.avatars_deleteMy).par(PAR_AVATARID, id).run((reply) -> done.run());
        }


    /**
     * Sends setMain for an avatar id that already exists on the server. If the local cache holds
     * it as complete, bm is stored as its latest image and it becomes main locally without waiting
     * for the server.
     */
    public final void setCustomAvatar (String id, Bitmap bm)
        {
        FBALog.avapick(id);

        setMainAvatar(id);

        Avas.Ava a = RuntimeStorage.avas.load(id, null, null);
        if ( a instanceof Avas.AvaComplete )
                {
                ((Avas.AvaComplete) a).setLast(bm);
                profile.addAva(a, true, false);
                }
        }

    /**
     * True while conncheck is still trying and no connection failure has been flagged by bit 16
     * (set by ConnEvent.confail). A live connection, or no checker running, gives false.
     */
    private boolean connecting ()
            {
            if ( m != null && m.isConnected() ) return false;
            if ( connchecker != null ) return !G.get().isBit(16);

            return false;
            }


    /**
     * Starts a retry loop that runs now and then every 5000 ms until the connection is up or m is
     * gone.
     */
    private void conncheck ()
            {
            connchecker = new Runnable()
                    {
                    @Override
                    public void run ()
                        {
                        // Each new loop replaces connchecker. Setting it to null, or starting
                        // another loop, makes any pending older runnable stop here.
                        if ( connchecker != this ) return;

                        if ( m != null )
                                {
                                // First pass: start connecting unless an attempt is already marked
                                // by connstate 1.
                                if ( conntime == 0 )
                                        {
                                        if ( connstate != 1 )
                                                {
                                                m.connect();
                                                connstate = 1;
                                                }

                                        conntime = SystemClock.elapsedRealtime();
                                        }
                                else
                                        {
                                        long ms = SystemClock.elapsedRealtime();
                                        // If still not connected 4.5 s after the last attempt, a
                                        // failure is reported and a new attempt starts. connstate
                                        // is 2 after onDisconnect, which allows the new connect.
                                        // Example: attempt at t=0, check at 5 s still down, so
                                        // confail runs and the next attempt is at 5 s.
                                        if ( !m.isConnected() && ms - conntime > 4500 )
                                                {
                                                ConnEvent.confail();

                                                if ( connstate != 1 )
                                                        {
                                                        m.connect();
                                                        connstate = 1;
                                                        }
                                                conntime = ms;
                                                }
                                        }

                                if ( m.isConnected() ) connchecker = null;
                                }
                        else
                                {
                                connchecker = null;
                                }

                        if ( connchecker != null ) CallProxy.post(5000, connchecker);
                        }
                    };

            connchecker.run();
            }


    /**
     * m is cleared before mm.disconnect(), so callbacks triggered by the close find m == null.
     * Then the login and pickups are dropped locally and the checker is stopped.
     */
    public final void disconnect ()
            {
            if ( m != null )
                    {
                    Meteor mm = m;

                    m = null;
                    mm.disconnect();

                    logged_in = false;
                    unsearch(null);
                    // 144 = 128 | 16: the sign-in guard set in keepConnected and the failure flag
                    // set by ConnEvent.confail.
                    G.get().clrBit(144);
                    connchecker = null;
                    }
            }


    public final void reconnect (boolean login)
            {
            disconnect();

            keepConnected(login);
            }


    /**
     * Returns true only when the requested state already exists: connected, and also logged in
     * when login is set. Otherwise it starts what is missing (a connection, a checker, or one
     * sign-in guarded by bit 128) and returns false, so callers retry later or take the offline
     * path.
     */
    public final boolean keepConnected (boolean login)
            {
            if ( m == null )
                    {
                    String addr = App.settings.saddr;

                    // Example with three servers: server 1 picks servers[1], while -1 or 3 keeps
                    // the custom saddr, and an empty saddr falls back to ADDR_LOCAL.
                    if ( App.settings.server >= 0 && App.settings.server < servers.length )
                            addr = servers[App.settings.server];

                    if ( addr == null || addr.isEmpty() ) addr = ADDR_LOCAL;

                    m = new Meteor(App.ctx(), addr);
                    m.addCallback(this);

                    conntime = 0;
                    conncheck();

                    // A newly created connection is never ready yet.
                    return false;
                    }

            if ( m.isConnected() )
                    {
                    if ( login )
                            {
                            if ( !logged_in && App.acc.isRegistered() )
                                {
                                // Bit 128 keeps repeated calls from starting a second sign-in. It
                                // is cleared by onFailLogin, onSuccessLogin (152), disconnect
                                // (144) and onDisconnect (136).
                                if ( !G.get().isBit(128) )
                                    {
                                    G.get().setBit(128);
                                    signIn(new AccountData(), (ok) ->
                                        {
                                        });
                                    }
                                }

                            return logged_in;
                            }
                    else
                        return true;
                    }

            if ( connchecker == null ) conncheck();

            return false;
            }


    public final boolean isEmpty ()
            {
            return m == null;
            }


    public final boolean isConnected ()
            {
            return m != null && m.isConnected();
            }


    public final boolean isLoggedIn ()
            {
            return isConnected() && logged_in;
            }


    public final void makeRead (String fid, String fiamid)
            {
            call(CMD.messages_read).pars(PAR_FRIENDID, fid, PAR_FRIENDIAMID, fiamid).run();
            }


    /**
     * "ime" opens the first friend for which isNotificator() is true; otherwise the friend with
     * this fid is opened. openChatFid stays set when nothing matched, so gotoStartScreen can try
     * again later.
     */
    public final boolean activateChatByFID (String openChatFid)
            {
            this.openChatFid = openChatFid;

            if ( "ime".equals(openChatFid) )
                    {
                    for ( Data.Friend f : profile.friends )
                            if ( f.isNotificator() )
                                    {
                                    this.openChatFid = null;
                                    activateChatFor(f, 1);
                                    return true;
                                    }
                    }


            for ( Data.Friend f : profile.friends )
                if ( f.fid.equals(openChatFid) )
                        {
                        this.openChatFid = null;
                        activateChatFor(f, 1);
                        return true;
                        }
            return false;
            }

    /**
     * A friend for which newnew() is true gets friends_activate. If a different chat is on screen,
     * its fragment is backed out first; then the hub is subscribed and opened on the given tab.
     */
    public final void activateChatFor (Data.ChatHub chat, int tab)
            {
            chat.getCommon().resetToReloadMedia();

            if ( chat instanceof Data.Friend )
                    {
                    Data.Friend f = (Data.Friend) chat;
                    if ( f.newnew() ) call(CMD.friends_activate).par(PAR_FRIENDID, f.fid).run();
                    }

            if ( chat != Chat.getCurrent() && Frag.isActive(Chat.class) )
                    {
                    CoreApp.ca().getActiveFrag().forceOnBack();
                    }

            subscribe(chat);
            MainActivity.inst().openChat(tab, chat);
            }

    /**
     * Local removal after the server dropped a friend: notifications, the cached profile's fid,
     * database rows and the list entry, then summon(2097152, RemoveFriend). An unknown id does
     * nothing.
     */
    private void delFriendFinalize (String id)
            {
            for ( int i=0, l=profile.friends.size(); i<l; i++ )
                    {
                    Data.Friend f = profile.friends.get(i);
                    if ( f.fid.equals(id) )
                            {
                            NotificationHandlerService.removeByFriend(f);
                            NotificationHandlerService.updateNotification(false);

                            Data.UserProfile up = RuntimeStorage.invalidateUser(f.userId());
                            if ( up != null )
                                up.fid = null;

                            App.db().onDelFriend(f);
                            profile.friends.remove(i);

                            G.get().summon(2097152, new Chat.RemoveFriend(id));

                            return;
                            }
                    }
            }

    /**
     * An error saying the friend does not exist is handled like success.
     */
    public final void delFriend (String id, boolean blacklist)
            {
            call(CMD.friends_deleteFriend).pars(PAR_FRIENDID, id, PAR_BLACKLIST, blacklist)
                    .run((reply) ->
                            delFriendFinalize(id),

                            (err) ->
                                {
                                if ( err != null && err.contains("deleteFriend.noFriend") )
                                        {
                                        delFriendFinalize(id);
                                        }
                                });
            }

    /**
     * When the like also deletes or blacklists, the friend is removed locally after the reply.
     */
    public final void likeFriend (String id, boolean del, boolean bl)
            {
            call(CMD.friends_like).pars(PAR_FRIENDID, id, PAR_DEL, del, PAR_BLACKLIST, bl)
                    .run((reply) ->
                            {
                            if ( del || bl ) delFriendFinalize(id);
                            });
            }

    public final void likeFriend (String id, boolean b)
            {
            call(b ? CMD.friends_like: CMD.friends_unLike).par(PAR_FRIENDID, id).run();
            }

    /**
     * The friend is removed locally after the reply. other is sent as reason and reason as
     * description.
     */
    public final void dislikeFriend (String id, String other, String reason)
            {
            call(CMD.friends_disLike).pars(PAR_FRIENDID, id, PAR_REASON, other, PAR_DESCRIPTION, reason)
                    .run((reply) ->
                            delFriendFinalize(id));
            }

    /**
     * on gets true on success and false on any error.
     */
    public final void clearHistory (String id, Interfaces.BoolResult on)
            {
            call(CMD.friends_clearDialog).par(PAR_FRIENDID, id)
                    .run((reply) -> on.rslt(true), (error) -> on.rslt(false));
            }

    public final void blackListRemove (String id, Runnable run)
        {
        call(CMD.blacklist_removeById).par(new Ids(id)).run((reply) -> run.run());
        }


    public final void blackListRemoveAll (Runnable run)
        {
        // An empty reason is sent as the only parameter.
        call(CMD.blacklist_removeAll).par(PAR_REASON, "").run((reply) -> run.run());
        }


    public final void delMessage (String friendId, String messageId)
            {
            call(CMD.messages_delete).pars(PAR_FRIENDID, friendId, PAR_MESSAGEID, messageId).run();
            }


    public final void delComment (String storyId, String msgId)
        {
        call(CMD.sMessages_remove).pars("storyId", storyId, "sMessageId", msgId).run();
        }

    public final void abuseComment (String storyId, String msgId, String reason, String desc, Runnable ok)
        {
        call(CMD.sMessages_abuse).pars("sMessageId", msgId, "storyId", storyId, "reason", reason, "description", desc).run((reply) -> ok.run());
        }

    public final void sendTyping (String friendIamId)
            {
            call(CMD.friends_typing).par(PAR_FRIENDIAMID, friendIamId).run();
            }


    /**
     * Sends one users_setProfileValue per dirty bit, each with a new PV_ object that reads current
     * settings, and clears the bit before sending. A failed send moves the bit to
     * dirtyprofileerror and calls sendProfileInfo0 to retry. Offline sends go to
     * OfflineSetProfileValue through the Offline annotation. A value whose isEmpty() is true is
     * skipped, and a constructor that throws drops that value.
     */
    public final void sendProfileNow ()
            {
            if ( dirtyprofile == 0 ) return;

            for ( int i=0; i<pv_masks.length; i++ )
                if ( (pv_masks[i] & dirtyprofile) != 0 )
                        {
                        try {
                            int mask = pv_masks[i];
                            dirtyprofile &= ~mask;
                            final int um = mask;

                            // Uses the same slot 1 that sendProfileInfo passes to gridCall.
                            G.gridCall(1, null);

                            PV_base value = (PV_base) pv_sends[i].newInstance();
                            if ( !value.isEmpty() )
                                    {
                                    value.log();
                                    call(CMD.users_setProfileValue).par(value).run((reply) ->
                                        {
                                        // The bit was already cleared before sending; the reply
                                        // only starts the next round.
                                        dirtyprofile &= ~um;
                                        sendProfileInfo0();
                                        }
                                    ,(err) ->
                                        {
                                        dirtyprofile &= ~um;
                                        dirtyprofileerror |= um;
                                        sendProfileInfo0();
                                        });
                                    }
                            }
                        catch ( Exception ignored )
                            {
                            }
                        }

            // Every marked value has been tried, so nothing stays pending here; failures come back
            // through dirtyprofileerror.
            dirtyprofile = 0;

            RuntimeStorage.invalidateUser(App.acc.getUserId());
            }


    /**
     * Reports a pay-screen event with the app language and device region.
     */
    public final void event ()
            {
            call(CMD.users_event).par(new PAY_EVENT()).run();
            }

    /**
     * mode 2 wipes at once and reconnects to the default server. 0 asks, logs out, then wipes.
     * Other values from 0 up ask, then wipe and reconnect to the default server. Negative values
     * run the delete-account dialog, delete while still logged in (keepStory when inapp is 1),
     * then wipe and reconnect without login.
     */
    public final void killProfile (int mode)
        {
        // Local wipe: login data in the database, settings, profile, avatar collections and
        // account, then MainActivity.showProfileOrReg. Where a reconnect follows, it runs after
        // this.
        Runnable dokill = () ->
                {
                App.db().onKillLogin();

                App.settings.renew();
                profile = new ProfileParams();
                RuntimeStorage.avas.collections = new ArrayList<>();

                App.acc.clearAndSave();
                App.saveSettings();

                MainActivity.inst().showProfileOrReg();
                };

        if ( mode == 2 )
                {
                // Server 0 and no custom address make keepConnected use servers[0].
                App.settings.server = 0;
                App.settings.saddr = null;

                dokill.run();
                reconnect(false);
                }
        else
        if ( mode >= 0 )
                {
                int dels = R.string.system_dialog_anon_delete_text;
                // Verified or VIP users get the regular delete text, others the anonymous one.
                if ( getLevel() >= 1 ) dels = R.string.system_dialog_delete_text;

                I.ask(524288, App.gets(R.string.system_dialog_delete_title) + "\n" + App.gets(dels), () ->
                        {
                        if ( mode == 0 )
                                {
                                // The wipe runs only after logout succeeds; a failed logout leaves
                                // everything in place.
                                logout((ok) ->
                                        {
                                        if ( ok ) dokill.run();
                                        });
                                }
                        else
                                {
                                App.settings.server = 0;
                                App.settings.saddr = null;

                                dokill.run();
                                reconnect(false);
                                }
                        });
                }
        else
                {
                // inapp == 1 is sent as keepStory.
                I.deleteAccount((inapp) ->
                        delAccount(inapp == 1, () ->
                                {
                                dokill.run();
                                reconnect(false);
                                })
                        );
                }
        }


    //
    // ======================================= SITE CALLS =======================================
    //


    public final void sendFeedback (int stars, String email, String description, Interfaces.BoolResult result)
        {
        // The callback gets false on success and true on failure.
        Params p = new Params().add("stars", stars).add("email", email).add("description", description)
                .add("imagesIds", new String[0]).add("lang", App.tr.syslng).add("version", App.getVersion())
                .add("platform", "android");

        call(CMD.feedback_send).pars(p).run((reply) -> result.rslt(false), (err) -> result.rslt(true));
        }


    /**
     * Argument of subscriptions_googleReceiptVerify: one Purch per purchase.
     */
    static class Purchases
    {
        public Purch[] purchases;

        Purchases (Purch[] p)
        {
            purchases = p;
        }
    }

    /**
     * Per purchase: package name, first product id and purchase token.
     */
    static class Purch
    {
        public String packageName;
        public String productId;
        public String purchaseToken;
    }


    /**
     * Only getProducts().get(0) is sent, so a purchase with several products reports its first
     * one.
     */
    public final void checkPurchase (List<Purchase> purch, Interfaces.BoolResult onresult)
    {
        Purch p[] = new Purch[purch.size()];
        int x = 0;
        for ( Purchase pur : purch )
        {
            Purch pp = new Purch();
            pp.packageName = pur.getPackageName();
            pp.productId = pur.getProducts().get(0);
            pp.purchaseToken = pur.getPurchaseToken();

            p[x++] = pp;
        }

        call(CMD.subscriptions_googleReceiptVerify).par("purchases", p).run((reply) ->
        {
            onresult.rslt(true);
        },

        (err) ->
        {
            onresult.rslt(false);
        });
    }

    /**
     * rslt gets the reply array, or null on any failure.
     */
    public final void subsGet (Interfaces.JSonArrayResult rslt)
            {
            call(CMD.subscriptions_get).run((reply) ->
                    {
                    rslt.rslt((JSONArray) reply);
                    },

                    (err) ->
                        {
                        rslt.rslt(null);
                        });
            }


    /**
     * null deletes every pickup, an id only that one. Offline, OfflineDeletePickup applies the
     * change locally.
     */
    public final void cancelPickup (String capd)
            {
            if ( capd == null ) call(CMD.pickups_deletePickup).run();
            else call(CMD.pickups_deletePickup).par(PAR_PICKUPID, capd).run();
            }


    /**
     * First pickup with NF_SHOW set and at least one match bit, in list order.
     */
    public final ActualPickup findFirstPickup ()
            {
            for ( ActualPickup ap : pickups )
                    if ( (ap.foundbits & ActualPickup.NF_SHOW) != 0 && (ap.foundbits & ActualPickup.NF_ANY) != 0 ) return ap;

            return null;
            }


    /**
     * 1 when verified, 0 when rejected or not registered, -1 when not connected. Other errors give
     * no callback.
     */
    public final void captchaCheckResult (String res, Interfaces.IntResult rslt)
            {
            if ( !App.acc.isRegistered() )
                {
                rslt.rslt(0);
                return;
                }

            call(CMD.reCaptcha_checkAnd).par(PAR_TOKEN, res).run((reply) ->
                            rslt.rslt(Data.mapdef(reply, "success", false) ? 1 : 0),

                        (err) ->
                            {
                            if ( err.equals(FAIL_NOT_CONNECTED) )
                                    {
                                    rslt.rslt(-1);
                                    }
                            });
            }


    /**
     * Unregisters the stored push token, forgets it locally on success and runs ok. With no stored
     * token, ok runs at once. err may be null.
     */
    private void clearToken (Runnable ok, Runnable err)
        {
        if ( App.settings.fbtoken != null && !App.settings.fbtoken.isEmpty() )
            call(CMD.users_clearAndroidDeviceToken).par(PAR_DEVICETOKEN, App.settings.fbtoken)
                .run((reply) ->
                    {
                    App.settings.fbtoken = null;
                    App.saveSettings();
                    ok.run();
                    },

                (error) ->
                    {
                    if ( err != null ) err.run();
                    });
        else
            ok.run();
        }

    /**
     * An unchanged token is ignored. The old one is cleared first, then the new one is registered
     * with the language, time-zone offset and appVer 26, and friends.my is loaded with Ver(1). If
     * clearing fails, nothing is registered.
     */
    private void setToken (String toktok)
        {
        if ( !toktok.equals(App.settings.fbtoken) )
            {
            clearToken(() ->
                call(CMD.users_setAndroidDeviceToken).pars(
                    PAR_DEVICETOKEN, toktok, PAR_LANG, App.tr.syslng,
                    PAR_TIMEZONEOFFSET, Bench.timeZoneOffset(), "appVer", 26)
                .run((reply) ->
                    {
                    App.settings.fbtoken = toktok;
                    App.saveSettings();

                    load("friends.my", 2048, new Ver(1), null);
                    }),
            null);
            }
        }

    /**
     * Leaves the chat with friendId; spam is sent as a flag.
     */
    public final void leave (String friendId, boolean spam)
        {
        call(CMD.friends_leave).pars(PAR_FRIENDID, friendId, PAR_SPAM, spam).run();
        }

    public final void friendship (String friendId, String notify)
        {
        friendship(friendId, notify, null);
        }


    /**
     * On success the notify text is toasted when given, and then runs when given.
     */
    public final void friendship (final String friendId, final String notify, final Runnable then)
        {
        call(CMD.friends_friendship).par(PAR_FRIENDID, friendId).run((reply) ->
            {
            if ( notify != null ) App.toast(notify);
            if ( then != null ) then.run();
            });
        }


    /**
     * The pickup is built from settings at call time. On success the search counter goes up and
     * settings_dirty is set.
     */
    private void callNewPickup (Runnable ok)
        {
        call(CMD.pickups_newPickup).par(new Pickup(true)).run((reply) ->
            {
            App.settings.searchcount++;
            App.settings_dirty = true;

            if ( ok != null ) ok.run();
            });
        }


    /**
     * With reset and existing pickups, all are deleted first, and the new one is sent whether the
     * delete succeeded or not.
     */
    public final void execSearch (boolean reset, Runnable onok)
            {
            if ( pickups.size() > 0 && reset )
                    {
                    call(CMD.pickups_deletePickup).run((reply) -> callNewPickup(onok),
                            (err) -> callNewPickup(onok));
                    }
            else
                    {
                    callNewPickup(onok);
                    }
            }

    /**
     * Needs only a connection, not a login.
     */
    public final void checkLogin (final String login, Interfaces.StringIntResult ok)
        {
        if ( !keepConnected(false) )
            {
            ok.rslt(login, LOGIN_CANTCHECK);
            return;
            }

        new Runnable()
            {
            @Override
            public void run ()
                {
                // The call is made only when G.gridCall(12, this) returns true.
                if ( G.gridCall(12, this) )
                    {
                    call(CMD._users_loginExistCheck).par(PAR_USERNAME, login).run((reply) ->
                        {
                        // A non-Boolean reply that is not empty gives no callback.
                        if ( reply == null || reply.equals("") ) ok.rslt(login, LOGIN_CANTCHECK);
                        else if ( reply instanceof Boolean )
                            {
                            if ( (Boolean) reply ) ok.rslt(login, LOGIN_BUSY);
                            else ok.rslt(login, LOGIN_FREE);
                            }
                        },

                        (err) -> ok.rslt(login, LOGIN_CANTCHECK));
                    }
                }
            }.run();
        }


    /**
     * Merges users_getOne into get and records changes in get.changed: 2 login, 1 avatar, 0x400
     * gender, 0x800 age, 0x1000 country, 0x4000 interests, 0x8000 about, 0x80 level, 0x2000 karma,
     * 0x10000 public key. Any change is passed to summon(4194304, get). An error containing noUser
     * clears the login and sets changed to 2.
     */
    public final void queryUserInfo (final String profileuserId, final Data.UserProfile get)
        {
        call(CMD.users_getOne).par(PAR_USERID, profileuserId).run((reply) ->
            {
            JSONObject preply = (JSONObject) reply;

            String login = preply.optString(PAR_USERNAME, get.login);
            if ( !Bench.same(login, get.login) )
                {
                get.login = login;
                get.changed |= 2;
                }

            JSONObject javatar = preply.optJSONObject("avatar");
            Avas.Ava old = get.ava;

            if ( javatar != null )
                {
                String id = javatar.optString("_id", null);
                // An avatar object without _id clears the avatar.
                get.ava = id != null ? RuntimeStorage.avas.load(id, javatar, null) : null;
                }

            if ( old != get.ava ) get.changed |= 1;

            if ( PV_GENDER == PV_gender.decode(preply, get) )
                    get.changed |= 0x400;

            if ( PV_AGE == PV_age.decode(preply, get) )
                    get.changed |= 0x800;

            if ( PV_COUNTRY == PV_country.decode(preply, get) )
                    get.changed |= 0x1000;

            if ( PV_INTERESTS == PV_interests.decode(preply, get) )
                    get.changed |= 0x4000;

            if ( PV_ABOUT == PV_about.decode(preply, get) )
                    get.changed |= 0x8000;

            int oldlevel = get.level;
            get.level = Data.parseLevel(profile.level, preply.optString("level"));
            if ( oldlevel != get.level ) get.changed |= 0x80;

            int karma = get.karma;
            get.karma = preply.optInt("activeKarma", karma);
            if ( get.karma != karma ) get.changed |= 0x2000;

            byte[] pks = null;
            String pk = preply.optString("publicKey", "");
            // An empty publicKey becomes null, which still counts as a change when a key was held.
            if ( !pk.isEmpty() ) pks = Base64.decode(pk, Base64.DEFAULT);

            if ( !Bench.same(pks, get.pk) ) { get.pk = pks; get.changed |= 0x10000; }

            get.karmaForReq = preply.optInt("karmaForReq", get.karmaForReq);

            // The own profile can never be liked.
            if ( App.acc.getUserId().equals(profileuserId) ) get.likable = false;

            if ( get.changed != 0 ) G.get().summon(4194304, get);
            },

            (err) ->
            {
            if ( err.contains("noUser") )
                {
                get.login = null;
                get.changed = 2;
                G.get().summon(4194304, get);
                }
            });
        }


    public interface UserDataResult
            {
            void rslt (String login, Avas.Ava ava, boolean ok);
            }


    /**
     * ok is false only when offline or when the call failed. A reply that is not an object gives
     * nulls with ok true.
     */
    public final void queryUserInfo (final String profileuserId, final UserDataResult rslt)
            {
            if ( !keepConnected(false) ) { rslt.rslt(null, null, false); return; }

            call(CMD._users_getUserData).par(PAR_USERID, profileuserId).run((reply) ->
                {
                if ( reply instanceof JSONObject )
                        {
                        String username = ((JSONObject) reply).optString(PAR_USERNAME);
                        JSONObject profile = ((JSONObject) reply).optJSONObject("profile");
                        JSONObject jobj = (profile != null ? profile.optJSONObject("avatar"): null);
                        if ( jobj != null )
                                {
                                String avaid = jobj.optString("_id", null);
                                rslt.rslt(username,
                                        avaid == null ? null: RuntimeStorage.avas.load(avaid, jobj, null), true);
                                }
                        else rslt.rslt(username, null, true);
                        }
                else rslt.rslt(null, null, true);
                },

                (err) ->
                {
                rslt.rslt(null, null, false);
                });
            }


    /**
     * Drops local pickups, asks the server to delete them, clears the push token, then reconnects
     * without login. false when not logged in or when the token could not be cleared.
     */
    public final void logout (Interfaces.BoolResult onok)
            {
            if ( !isLoggedIn() )
                    {
                    onok.rslt(false);
                    return;
                    }

            unsearch(null);
            cancelPickup(null);

            clearToken(() ->
                    {
                    reconnect(false);
                    onok.rslt(true);
                    },

                    () -> onok.rslt(false));
            }


    /**
     * The server drops the pickups, the device token and the login with the account, so onok only
     * reconnects and wipes.
     */
    private void delAccount (boolean keepstory, Runnable onok)
        {
        call(CMD.users_deleteMyself).par("keepStory", keepstory).run((reply) -> onok.run(), null);
        }


    /**
     * true means the request was sent; false when offline or not logged in. Success saves the new
     * login, and a duplicate error calls I.askAlert before reporting false.
     */
    public final boolean setLogin (String login, Interfaces.BoolResult result)
        {
        if ( !keepConnected(false) ) return false;

        if ( logged_in )
            {
            call(CMD.users_editLogin).par(PAR_NEWUSERNAME, login).run((reply) ->
                    {
                    // An empty reply or "false" counts as refused.
                    if ( Bench.isEmpty(reply) || reply.equals("false") ) result.rslt(false);
                    else
                            {
                            App.settings.login = login;
                            App.saveSettings();

                            result.rslt(true);
                            }
                    },

                    (error) ->
                    {
                    if ( error != null && error.contains("editLogin.duplicate") )
                            {
                            I.askAlert(R.string.alert_login_dublicate);
                            result.rslt(false);
                            }
                    else
                            result.rslt(false);
                    });

            return true;
            }
        else
            {
            return false;
            }
        }


    /**
     * Only for an unregistered, logged-out app; otherwise result is never called. New keys are
     * made. On success they are saved with the id from the reply, save(true) also queues the
     * profile values, and the login is stored.
     */
    public final void signUp (String login, String captcha, Interfaces.BoolResult result)
        {
        if ( !App.acc.isRegistered() && !logged_in )
                {
                final AccountData acc = new AccountData(true);

                signUp(login, captcha, acc, (ok) ->
                        {
                        if ( ok )
                                {
                                if ( acc.userid != null )
                                        {
                                        acc.save(true);

                                        App.settings.login = login;
                                        App.saveSettings();
                                        }
                                }

                        result.rslt(ok);
                        });
                }
        }


    /**
     * Sent straight to m instead of through caller: no timeout watch, no callip entry and no
     * offline handling. The outcome is only logged.
     */
    private void changePass (final AccountData acc)
        {
        m.call("changePassword",
                new Object[] {Password.makeOld(acc.key.getPrivateKeyBytes()),
                        Password.makeNew(acc.key.getPrivateKeyBytes())},
                new Meteor.ResultListener()
                    {
                    @Override
                    public void onSuccess (Object result)
                        {
                        Log.d("pass", "changed to new alg");
                        }

                    @Override
                    public void onError (String error, String reason, String details)
                        {
                        Log.d("pass", "fail to change to new alg");
                        }
                    });
        }


    /**
     * Clears the load bit and passes it to summon(1048576, ...); load calls this on success and on
     * error alike.
     */
    private void loadDone (int flag)
        {
        G.get().clrBit(flag);
        G.get().summon(1048576, new Integer(flag));
        }

    private void load (String name)
        {
        load(name, 0, null, null);
        }

    /**
     * Subscribes to a publication. While connecting, it waits up to 5 s for a login and retries
     * only if logged in with no checker running; it then returns 0, and done may never run. flag 0
     * is a plain subscription whose done runs after success or error, with errors also toasted. A
     * non-zero flag is set as a bit until the subscription ends either way. Otherwise it returns
     * the subscription id from m.
     */
    public final int load (String what, int flag, Object par, Runnable done)
    {
        if ( connecting() )
            {
            waitLogin(5000, new loginresult()
                {
                @Override
                public void invoke (boolean loggedin, boolean errored)
                        {
                        if ( loggedin && connchecker == null )
                                load(what, flag, par, done);
                        }
                });
            return 0;
            }

        if ( flag == 0 )
                {
                if ( done == null )
                        return m.subscribe(what, par == null ? null: new Object[] {par});
                else
                        return m.subscribe(what, par == null ? null: new Object[] {par},
                        new Meteor.SubscribeListener()
                            {
                            @Override
                            public void onSuccess ()
                                    {
                                    if ( done != null ) done.run();
                                    }

                            @Override
                            public void onError (String error, String reason, String details)
                                    {
                                    App.toast(details);
                                    if ( done != null ) done.run();
                                    }
                            });
                }
        else
                {
                G.get().setBit(flag);

                return m.subscribe(what, par == null ? null: new Object[] {par},
                        new Meteor.SubscribeListener()
                        {
                        @Override
                        public void onSuccess ()
                            {
                            loadDone(flag);
                            if ( done != null ) done.run();
                            }

                        @Override
                        public void onError (String error, String reason, String details)
                            {
                            loadDone(flag);
                            if ( done != null ) done.run();
                            }
                        });
                }
        }


    /**
     * Order: mark logged in and clear bits 128, 16 and 8 (152), take the token and id from the
     * reply, and report success. Then fetch settings, subscribe to the user's data, replay queued
     * calls and classes, resend offline profile values and pickups, and finally reload pickups
     * from the server.
     */
    private void onSuccessLogin (final AccountData acc, Object reply, Interfaces.BoolResult result)
        {
        if ( App.settings.showintro )
                {
                App.settings.showintro = false;
                App.settings_dirty = true;

                if ( MainActivity.inst().isTop(Splash.class) ) Splash.checkSplash();
                }

        profile.likesLimit = 100;


        docid2name.clear();

        logged_in = true;

        G.get().clrBit(152);
        // null when the reply has no token; saveToken below then keeps the saved one.
        acc.token = Data.mapdef(reply, "token", null);

        String id = Data.mapdef(reply, "id", null);
        // The server id replaces a different or missing local one, as after sign-up.
        if ( id != null && (acc.userid == null || !acc.userid.equals(id)) ) acc.userid = id;

        result.rslt(true);

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((task) ->
            {
            if ( task.isSuccessful() ) setToken(task.getResult());
            });

        // null until settings_get answers; resendAllUnsent waits for it before sending.
        profile.fileserver = null;
        call(CMD.settings_get).run((obj) ->
            {
            JSONObject jobj = (JSONObject) obj;

            profile.fileserver = jobj.optString("bestFileServer");
            RuntimeStorage.avas.ava404((Avas.AvaComplete) RuntimeStorage.avas.load("avatar404", jobj.optJSONObject("avatar404"), null));

            JSONObject build = jobj.optJSONObject("requiredBuild");
            int and = build != null ? build.optInt("and"): 0;
            // requiredBuild.and above 26, the appVer this client sends in setToken, sets bit
            // 4194304.
            if ( and > 26 ) G.get().setBit(4194304);
            });


        // Bit 32768 is set while avatars.u loads, which holds back per-avatar summons in addAva;
        // summon(1024) follows when it is done.
        load("avatars.u", 32768, null, () ->
                G.get().summon(1024));

        // Only with a stored push token; otherwise setToken loads friends.my after registering a
        // new one.
        if ( App.settings.fbtoken != null )
                {
                load("friends.my", 2048, new Ver(1), null);
                }

        load("statistics.all");

        ListBlack.clear();
        load("blacklist.my");

        subscribe(Chat.getCurrent());

        acc.saveToken();

        ConnEvent.onlogin();

        // The list is swapped before replaying, since a replayed call that fails again can add
        // itself back to onconnect.
        ArrayList<caller> donl = onconnect;
        onconnect = new ArrayList<caller>();
        for ( caller cc : donl ) cc.run(cc.store_onok, cc.store_onfail);

        ArrayList<Class> spspl = onlogin;
        onlogin = new ArrayList<Class>();
        // One failing class stops the rest of the list, and the list has already been cleared.
        try {
            for ( Class cl : spspl ) cl.newInstance();
            }
        catch ( Exception ignored )
            {
            }

        // Applies offline profile edits recorded by OfflineSetProfileValue: flag bits are restored
        // from resendbits, then every marked value is sent. Example: resendmask PV_HIDEAGE |
        // PV_AGE with resendbits PV_HIDEAGE turns the hide-age flag on and sends both values.
        if ( App.settings.resendmask != 0 )
                {
                if ( (App.settings.resendmask & PV_PROFILE_BITS) != 0 )
                for ( int i=0; i<30; i++ )
                    {
                    int bit = 1 << i;

                    if ( (App.settings.resendmask & bit) != 0 )
                            {
                            setProfileBit(bit, (App.settings.resendbits & bit) != 0);
                            }
                    }

                int sresm = App.settings.resendmask;
                // Cleared before sending, so a new offline failure records fresh bits.
                App.settings.resendbits = App.settings.resendmask = 0;
                App.settings_dirty = true;

                sendProfileInfo(sresm);
                }

        // Offline pickup records: "{}" is sent as a deletion of that id, anything else as a new
        // pickup.
        App.db().readOfflinePickups(true, (did, savejson) ->
            {
            if ( savejson.equals("{}") ) cancelPickup(did);
            else call(CMD.pickups_newPickup).par(new PickupStored(savejson)).run();
            });

        // Local pickups are dropped and then rebuilt from pickups.my.
        if ( pickups.size() > 0 )
                {
                pickups.clear();
                G.get().summon(16777216);
                }

        load("pickups.my");
        load("profiles.my");
        }


    /**
     * Maps error text to LE_ codes by substring; null and unknown text both give LE_OK.
     */
    private static int parseLoginError (String error)
            {
            if ( error == null ) return LE_OK;

            if ( error.contains("Incorrect password") ) return LE_PASSWORDINCORRECT; else
            if ( error.contains("User not found") ) return LE_USERNOTFOUND; else
            if ( error.contains("logged out by the server") ) return LE_TOKENFAIL;
            else if ( error.equals(FAIL_NOT_CONNECTED) ) return LE_NOTCONNECTED;

            return LE_OK;
            }



    /**
     * Not connected: I.askAlert and keepConnected(false). Wrong user or password, unless bit 8
     * shows it was already reported: on the splash screen the alert offers killProfile(2) or
     * closing, elsewhere a plain alert, and then ConnEvent.loginfail sets bit 8. result gets false
     * in every case.
     */
    private void onFailLogin (final int code, Interfaces.BoolResult result)
            {
            G.get().clrBit(128);

            logged_in = false;
            connchecker = null;

            if ( code == LE_NOTCONNECTED )
                {
                I.askAlert(R.string.alert_not_connected);
                keepConnected(false);
                }
            else
            if ( (code == LE_USERNOTFOUND || code == LE_PASSWORDINCORRECT) && !G.get().isBit(8) )
                    {
                    if ( CoreApp.ca().isTop(Splash.class) )
                            I.askAlert(App.gets(R.string.alert_login_error), "Reset login information",
                                    () -> App.meteor.killProfile(2), () -> CoreApp.ca().close(), true);
                    else
                            I.askAlert(R.string.alert_login_error);

                    ConnEvent.loginfail();
                    }
            result.rslt(false);
            }


    /**
     * Incorrect password: retry by id with makeOld and, on success, move the account to makeNew
     * with changePass. Token rejected: clear the token and log in by id with makeNew, handling
     * that error here again. Any other code fails the login.
     */
    private void handleLoginError (final AccountData acc, Interfaces.BoolResult result, int code)
        {
        if ( code == LE_PASSWORDINCORRECT )
                {
                call(CMD._login).par(acc.loginParams(false)).run((reply) ->
                        {
                        FBALog.signin(App.settings.login);
                        onSuccessLogin(acc, reply, result);
                        changePass(acc);
                        },

                        (err) ->
                        onFailLogin(parseLoginError(err), result));
                }
        else
                if ( code == LE_TOKENFAIL )
                {
                App.settings.token = "";
                App.saveSettings();

                call(CMD._login).par(acc.loginParams(true)).run((reply) ->
                        {
                        FBALog.signin(App.settings.login);
                        onSuccessLogin(acc, reply, result);
                        },

                        (err) ->
                        handleLoginError(acc, result, parseLoginError(err)));
                }
        else
                {
                onFailLogin(code, result);
                }
        }


    /**
     * Skips when logged in, unregistered, or without m; result is then never called.
     */
    private void signIn (final AccountData acc, Interfaces.BoolResult result)
        {
        if ( logged_in ) return;
        if ( !App.acc.isRegistered() || m == null ) return;

        call(CMD._login).par(acc.resume()).run((reply) ->
            {
            FBALog.signin(App.settings.login);
            onSuccessLogin(acc, reply, result);
            },

            (err) ->
            handleLoginError(acc, result, parseLoginError(err)));
        }


    /**
     * Sets the sign-in guard bit 128 before creating the user; onSuccessLogin or onFailLogin
     * clears it.
     */
    private void signUp (String login, String capctha, final AccountData acc, Interfaces.BoolResult result)
            {
            if ( logged_in ) return;

            if ( !App.acc.isRegistered() )
                {
                G.get().setBit(128);

                AccountRegData ard = new AccountRegData(login, capctha, acc);
                call(CMD._createUser).par(ard).run((reply) ->
                            {
                            FBALog.signup(login);
                            onSuccessLogin(acc, reply, result);
                            },

                        (err) -> onFailLogin(parseLoginError(err), result));
                }
            }


    /**
     * true when a load started or nothing new was needed, false when offline. Example: with
     * likesLimit 100 already loaded, loadDone(4096) and done run at once. After upLikesLimit(100)
     * the limit is 200, so likes.my loads again.
     */
    public final boolean loadLikes (Runnable done)
            {
            if ( profile.prevlikelimit >= profile.likesLimit )
                {
                loadDone(4096);
                done.run();
                return true;
                }

            if ( !isLoggedIn() ) return false;
            profile.prevlikelimit = profile.likesLimit;

            load("likes.my", 4096, new LoadLikes(profile.likesLimit), done);
            return true;
            }


    /**
     * Reads cached messages from the database first, then loads from the server when logged in and
     * more are needed. For a friend it works with LoadAllMessages: if that full load is running
     * for the same friend under bit 16384, it is abandoned. The friend stays in lmfids until this
     * load ends, and done runs on every path.
     */
    public final void loadMessages (Data.ChatHub fip, Runnable done)
            {
            LoadAllMessages lam = null;

            if ( fip instanceof Data.Friend )
                {
                lam = App.tick1000.getTickable(LoadAllMessages.class);
                if ( lam != null )
                        {
                        if ( G.get().isBit(16384) && lam.fip == fip )
                                {
                                lam.fip = null;
                                G.get().clrBit(16384);
                                }

                        Bench.addIfNotPresent(lam.lmfids, ((Data.Friend)fip).fid);
                        }
                }

            Data.LoadMessages lmf = fip.genLoadMessages();

            // Nothing left to load and messages already shown: finish at once.
            if ( lmf == null && !fip.getCommon().isEmpty() )
                {
                if ( lam != null ) lam.lmfids.remove(((Data.Friend) fip).fid);
                if ( done != null ) done.run();
                return;
                }

            // Without a load descriptor, up to 25 messages before now are read.
            fip.readFromDb(lmf != null ? lmf.getUntilTime(): System.currentTimeMillis(), lmf != null ? lmf.limit: 25);

            if ( !isLoggedIn() )
                {
                if ( lam != null ) lam.lmfids.remove(((Data.Friend)fip).fid);
                if ( done != null ) done.run();
                return;
                }

            if ( lmf == null )
                    {
                    if ( lam != null ) lam.lmfids.remove(((Data.Friend)fip).fid);
                    if ( done != null ) done.run();
                    return;
                    }


            lmf.load(() ->
                    {
                    if ( fip instanceof Data.Friend )
                            {
                            LoadAllMessages tlam = App.tick1000.getTickable(LoadAllMessages.class);
                            if ( tlam != null ) tlam.lmfids.remove(((Data.Friend) fip).fid);
                            }

                    if ( done != null ) done.run();
                    });
            }


     /**
      * Loads pages of 17 users starting at l.from, with gender "m", "f" or empty. A reply is
      * dropped when l.tag has changed since the request.
      */
     public final void loadTop100 (RuntimeStorage.Top100Loading l)
            {
            if ( l == null ) return;

            String lg = "";
            if ( l.loadinggender == 1 ) lg = "m"; else if ( l.loadinggender == 2 ) lg = "f";

            int tag = l.tag;
            call(CMD.users_get).pars(PAR_SKIP, l.from, PAR_LIMIT, 17, "gender", lg).run((reply) ->
                    {
                    if ( tag != l.tag ) return;

                    try {
                        l.onData(17, (JSONArray) reply);
                        }
                    catch (Exception ignored)
                        {
                        ignored.printStackTrace();
                        }
                    },

                    (error) ->
                    l.done(false));
            }


    /**
     * Loads once; the list is kept as long as it is non-empty. Items without cat are skipped, and
     * items that fail to parse are ignored.
     */
    public final void loadAvatarsCollection ()
        {
        if ( RuntimeStorage.avas.collections.size() > 0 ) return;

        call(CMD.avatars_get).run((array) ->
            {
            ArrayList<Avas.Collection> cols = new ArrayList<Avas.Collection>();

            Avas.Collection last = null;

            JSONArray js = (JSONArray) array;
            for ( int i=0; i<js.length(); i++ )
                {
                try {
                    JSONObject aja = js.getJSONObject(i);
                    String cat = aja.optString("cat", null);
                    if ( cat == null ) continue;

                    Avas.AvaComplete ac = RuntimeStorage.avas.loadCollection(aja);

                    // On a category change, an existing group is searched first, so non-adjacent
                    // items of one category are merged. Example: cat A, A, B, A gives group A with
                    // three avatars and B with one, in first-seen order.
                    if ( last == null || !last.cat.equals(cat) )
                        {
                        last = null;
                        Iterator<Avas.Collection> it = cols.iterator();
                        while ( it.hasNext() )
                            {
                            Avas.Collection cc = it.next();
                            if ( cc.cat.equals(cat) )
                                {
                                last = cc;
                                }
                            }

                        if ( last == null )
                            {
                            last = new Avas.Collection(cat);
                            cols.add(last);
                            }
                        }

                    last.avas.add(ac);
                    }
                catch ( Exception ignored )
                    {
                    }
                    }

            // An empty result keeps the collections empty, so the next call asks again.
            if ( cols.size() > 0 )
                    {
                    RuntimeStorage.avas.collections = cols;
                    G.get().summon(4194304, Avatars.class);
                    }
            });
        }


    /**
     * Login error codes produced by parseLoginError.
     */
    public static final int LE_OK = 0;
    public static final int LE_TOKENFAIL = 1;
    public static final int LE_USERNOTFOUND = 2;
    public static final int LE_PASSWORDINCORRECT = 3;
    public static final int LE_NOTCONNECTED = 4;

    /**
     * Failure text run gives onfail when a call cannot be sent; callers compare against it.
     */
    public static final String FAIL_NOT_CONNECTED = "notconnected";


    /**
     * Builds the translator request template from the server's token reply: https type, two URL
     * patterns with placeholders, a Bearer header, a body pattern and the ttl. Returns now + ttl,
     * or 0 when building failed; rslt gets the template in both cases.
     */
    private long parseAzureToken (JSONObject parsejson, Interfaces.JSonObjResult rslt)
        {
        long exptm = 0;

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", "https");
            jobj.put("urla", App.settings.trurl + "/translate?api-version=3.0&to={TOLNG}");
            jobj.put("urlf", App.settings.trurl + "/translate?api-version=3.0&from={FROMLNG}&to={TOLNG}");
            long ttl = parsejson.optLong("millisecondsToExpire", 0);

            jobj.put("ttl", ttl);
            JSONArray jaa = new JSONArray();
            jaa.put("Authorization:Bearer " + parsejson.optString("token"));
            jobj.put("hdrs", jaa);
            jobj.put("body", "[{'Text':'{TEXT}'}]");

            exptm = System.currentTimeMillis() + ttl;
            }
        catch ( Exception ignored )
            {
            }
        rslt.rslt(jobj);

        return exptm;
        }


    /**
     * A cached reply is reused while it expires more than 5000 ms from now. Otherwise the cache is
     * cleared and a new token fetched, and it is cached when parseAzureToken returns a non-zero
     * expiry.
     */
    public void queryTranslator (Interfaces.JSonObjResult rslt)
        {
        if ( App.settings.trtoken != null && !App.settings.trtoken.isEmpty() )
            {
            if ( System.currentTimeMillis() + 5000 < App.settings.expiretrtoken )
                {
                try {
                    parseAzureToken(new JSONObject(App.settings.trtoken), rslt);
                    return;
                    }
                catch ( Exception ignored )
                    {
                    }
                }

            App.settings.trtoken = "";
            App.settings.expiretrtoken = 0;
            App.saveSettings();
            }

        call(CMD.translate_getAzureToken).run((reply) ->
            {
            JSONObject answer = (JSONObject) reply;
            long exptm = parseAzureToken(answer, rslt);
            if ( exptm != 0 )
                    {
                    String jtok = answer.toString();
                    App.settings.trtoken = jtok;
                    App.settings.expiretrtoken = exptm;
                    App.saveSettings();
                    }
            },

            (err) ->
            {
            // Not connected: toast and answer null. A limit error offers the upgrade through
            // handle_ok; any other error just turns translation off.
            if ( err.equals(FAIL_NOT_CONNECTED) )
                    {
                    App.toast(App.gets(R.string.alert_not_connected));
                    rslt.rslt(null);
                    return;
                    }

            // Answers null and, in an open friend chat, turns option 2 off, saves that, and
            // cancels pending translations.
            Runnable handle_na = () ->
                    {
                    rslt.rslt(null);

                    if ( Chat.getCurrent() instanceof Data.Friend )
                            {
                            Data.Friend f = (Data.Friend) Chat.getCurrent();

                            if ( f.isOption(2L) )
                                    {
                                    f.setOption(2L, false);
                                    App.db().saveOptions(f);
                                    }

                            f.cancelAllTranslations();
                            Chat.updateTrButtons();
                            }
                    };

            Runnable handle_ok = () ->
                    {
                    handle_na.run();
                    I.getvip();
                    };

            if ( err != null && err.contains("translate.getAzure.limit") )
                    {
                    I.askAlert(App.gets(R.string.trans_alert_limit), App.gets(R.string.trans_alert_limit_button), handle_ok,
                            handle_na, true);
                    }
            else
                {
                I.askAlert(App.gets(R.string.trans_alert_error), App.gets(R.string.trans_alert_error_button),
                                handle_na, handle_na, true);
                }
            });
        }


    /**
     * Empty input answers null without a call. Errors pass through Bench.desqbr, and success
     * answers null.
     */
    public final void requestResetCode (String link, Interfaces.StringResult rslt)
        {
        if ( link.isEmpty() ) { rslt.rslt(null); return; }
        call(CMD._users_reset).pars(PAR_EMAIL, link, PAR_LANG, App.tr.syslng).run(

            (reply) ->
                rslt.rslt(null),

            (err) ->
                rslt.rslt(Bench.desqbr(err)));
        }

    /**
     * Makes a new key pair and sends its makeNew digest and public key with the code. The reply's
     * userId completes the account, and save(false) stores it and connects with login. A reply
     * without userId reports an error key.
     */
    public final void applyResetCode (String email, String code, Interfaces.StringResult rslt)
        {
        final CommCore.AccountData acc = new CommCore.AccountData(true);

        Params p = new Params().add(PAR_EMAIL, email).add(PAR_CODE, code).
                add("newPassword", Password.makeNew(acc.key.getPrivateKeyBytes())).
                    add("publicKey", Base64.encodeToString(acc.key.getPublicKeyBytes(), 2));
        call(CMD._users_resetConfirm).pars(p).run((reply) ->
            {
            acc.userid = ((JSONObject) reply).optString(PAR_USERID, null);
            if ( acc.userid != null )
                    {
                    acc.save(false);
                    rslt.rslt(null);
                    }
            else
                    rslt.rslt("verification_email_hz");
            },

            (err) ->
            {
            rslt.rslt(Bench.desqbr(err));
            });
        }

    /**
     * Makes sure a connection with login is being established, and returns false while not yet
     * logged in. Error text is mapped to a string resource, and unknown errors give null text.
     */
    public final boolean setPromo (String promo, Interfaces.StringBoolResult onpromo)
        {
        keepConnected(true);
        if ( !isLoggedIn() ) return false;

        call(CMD.promocodes_activate).pars("promocode", promo, PAR_LANG, App.tr.syslng).run((reply) ->
            {
            if ( onpromo != null )
                    {
                    JSONObject prpl = (JSONObject) reply;

                    onpromo.rslt(prpl.optString("alertText", null), prpl.optBoolean("result"));
                    }
            }
            ,

            (err) ->
        {
        if ( onpromo != null )
            {
            String ers = Bench.desqbr(err);
            int id = Utils.string2id(ers);

            onpromo.rslt(id != 0 ? App.gets(id): null, false);
            }
        });

        return true;
        }

    /**
     * An empty email answers false without a call. The check runs only when G.gridCall(3, this)
     * returns true, and errors give no callback.
     */
    public final void checkEmail (final String email, Interfaces.StringBoolResult onresult)
        {
        if ( email.isEmpty() ) { onresult.rslt(email, false); return; }

        new Runnable()
            {
            @Override
            public void run ()
                {
                if ( G.gridCall(3, this) )
                        call(CMD.email_existCheck).pars(PAR_EMAIL, email).run((reply) ->
                                onresult.rslt(email, (Boolean) reply));
                }
            }.run();
        }


    /**
     * Sends a verification request; success stores the address as regemail and saves settings.
     */
    public final boolean setEmail (final String address, Interfaces.StringResult result)
            {
            if ( !isLoggedIn() ) return false;

            call(CMD.emailVerification_init).pars(PAR_EMAIL, address, PAR_LANG, App.tr.syslng, PAR_LINK, true).run((reply) ->
                    {
                    App.settings.regemail = address;

                    if ( result != null ) result.rslt(null);
                    App.saveSettings();
                    },

                    (err) ->
                    {
                    if ( result != null ) result.rslt(err);
                    });

            return true;
            }


    public final void emailConfirm (String email, String code)
        {
        call(CMD.emailVerification_confirm).pars(PAR_EMAIL, email, PAR_CODE, code).run();
        }


    /**
     * Updates a known friend or adds a new one, so the result is never null. New friends are
     * queued for a full message load and written to the database.
     */
    private Data.Friend getaddfriend (String id, JSONObject obj)
        {
        Data.Friend fip = null;
        boolean addone = true;

        for ( Data.Friend f : profile.friends )
            if ( f.fid.equals(id) )
                {
                fip = f;
                addone = false;
                fip.update(obj);
                break;
                }

        if ( addone )
                {
                fip = new Data.Friend(id, obj);
                profile.friends.add(fip);
                App.tick1000.entick(LoadAllMessages.class, id);
                App.db().updateFriend(fip);
                }

        return fip;
    }


    /**
     * statistics documents carry name only when added, and changes arrive by id, so docid2name
     * maps them back. Example: an add of {name: users_count, value: 10}, then a change of {value:
     * 12} on the same id, calls Search.statAll(12).
     */
    private void upds (String id, JSONObject obj)
        {
        String name = obj.optString("name", null);

        boolean uppd = true;
        if ( name == null )
                {
                name = docid2name.get(id);
                uppd = false;
                }

        if ( name != null )
                {
                if ( uppd ) docid2name.put(id, name);

                if ( name.equals("users_count") )
                        {
                        Search.statAll(Data.mapdef(obj, "value", 0));
                        }
                else if ( name.equals("pickups_count") )
                        {
                        Search.statPickups(Data.mapdef(obj, "value", 0));
                        }
                }
        else
            Log.d("zzz", "zzz");
        }


    public interface likelike
        {
        void process (Data.LikeItem item);
        }


    /**
     * Passes only the likes whose tag is below lvst.
     */
    public final void itereateLikes (int lvst, likelike itlik)
        {
        for ( Data.LikeItem li : profile.likes )
            if ( li.tag < lvst ) itlik.process(li);
        }


    public final Data.LikeItem findLike (String docid)
            {
            for ( Data.LikeItem li : profile.likes )
                if ( li.docid.equals(docid) ) return li;
            return null;
            }


    /**
     * An existing like is updated and summoned; a new like is appended without a summon.
     */
    private void addLike (String docid, JSONObject props)
        {
        Data.LikeItem li;

        li = findLike(docid);
        if ( li != null )
                {
                li.update(props);
                G.get().summon(4194304, li);

                return;
                }

        for ( int i=0; i<profile.likes.size(); i++ )
            if ( profile.likes.get(i).docid.equals(docid) )
                {
                Data.LikeItem ll = profile.likes.get(i);

                ll.update(props);

                G.get().summon(4194304, li);

                return;
                }

        li = new Data.LikeItem(docid, props);
        profile.likes.add(li);
        }


    /**
     * Removes the first like with this id and summons Karma and LikeItem classes; an unknown id
     * does nothing.
     */
    private void delLike (String docid)
        {
        for ( int i=0; i<profile.likes.size(); i++ )
            if ( profile.likes.get(i).docid.equals(docid) )
                {
                profile.likes.remove(i);

                G.get().summon(4194304, Karma.class);
                G.get().summon(4194304, Data.LikeItem.class);
                return;
                }
        }



    /**
     * Applies a users document for the own account: avatar, karma, limits, profile values, email,
     * level, master id and login name. Values still waiting for an offline resend (resendmask) are
     * not decoded, so server data does not overwrite them. Changes to email, level or master are
     * passed as PCH_ bits to summon(32768, ...).
     */
    private void onUserChanged (JSONObject up)
        {
        JSONObject profile = up.optJSONObject("profile");
        if ( profile != null )
                {
                JSONObject avatar = profile.optJSONObject("avatarP"); // fall back to the "avatar" field
                if ( avatar == null || !avatar.has("_id") )
                    avatar = profile.optJSONObject("avatar");

                if ( avatar != null )
                    {
                    String id = avatar.optString("_id", null);
                    if ( id != null ) this.profile.setProfileAva(id, avatar);
                    }


                JSONObject jkarma = profile.optJSONObject("karma");
                if ( jkarma != null )
                        {
                        this.profile.activeKarma = jkarma.optInt("activeKarma", this.profile.activeKarma);
                        this.profile.activeLikesCount = jkarma.optInt("activeLikesCount", this.profile.activeLikesCount);

                        this.profile.unActiveKarma = jkarma.optInt("unActiveKarma", this.profile.unActiveKarma);
                        this.profile.unActiveLikesCount = jkarma.optInt("unActiveLikesCount", this.profile.unActiveLikesCount);

                        Karma.refreshHeader();
                        }

                // An absent interestsLimit resets the limit to 10, not to the old value.
                this.profile.interlim = profile.optInt("interestsLimit", 10);
                this.profile.inviteCode = profile.optString(PAR_INVITE, this.profile.inviteCode);

                String oldemail;
                int changes = 0;
                int allch = 0;

                for ( int i=0; i<pv_rcvs.length; i++ )
                    if ( (App.settings.resendmask & pv_masks[i]) == 0 )
                        {
                        try {
                            allch |= pv_rcvs[i].decode(profile, null);
                            }
                        catch ( Exception ignored )
                            {
                            }
                        }

                // Profile.update receives the OR of the masks the decoders returned.
                if ( allch != 0 ) com.velrorix.odigo.frags.Profile.update(allch);


                oldemail = this.profile.email;
                this.profile.email = profile.optString(PAR_EMAIL, this.profile.email);
                if ( !Bench.same(oldemail, this.profile.email) )
                        {
                        changes |= PCH_EMAIL;
                        if ( !Bench.same(App.settings.email, this.profile.email) )
                                {
                                App.settings.email = this.profile.email;
                                App.settings_dirty = true;
                                }
                        }

                int oldlev = this.profile.level;
                this.profile.level = Data.parseLevel(this.profile.level, profile.optString("level"));
                if ( this.profile.level != oldlev )
                        {
                        changes |= PCH_LEVEL;
                        // Reaching LVL_VIP acknowledges the purchase.
                        if ( this.profile.level == LVL_VIP ) App.acknowledgePurchase();
                        if ( App.settings.level != this.profile.level )
                                {
                                App.settings.level = this.profile.level;
                                App.settings_dirty = true;
                                }
                        }

                // PCH_MASTER follows whether a master exists, not which one, so switching between
                // two ids does not set it.
                boolean ws = hasMaster();
                this.profile.masterUserId = profile.optString("masterUserId", this.profile.masterUserId);
                if ( ws != hasMaster() )
                        {
                        changes |= PCH_MASTER;

                        if ( !Bench.same(App.settings.msteruserid, this.profile.masterUserId) )
                                {
                                App.settings.msteruserid = this.profile.masterUserId;
                                App.settings_dirty = true;
                                }
                        }

                if ( changes != 0 )
                    {
                    G.get().summon(32768, new Integer(changes));
                    RuntimeStorage.invalidateUser(App.acc.getUserId());
                    }

                if ( App.settings_dirty ) App.saveSettings();
                }

        String oldname = App.settings.login;
        String lgn = up.optString(PAR_USERNAME, null);
        if ( lgn != null && (oldname == null || !oldname.equals(lgn)) )
                {
                App.settings_dirty = true;
                App.settings.login = lgn;

                G.get().summon(32768, new Integer(PCH_LOGIN));
                }

        if ( App.settings_dirty ) App.saveSettings();
        }


    /**
     * Offline, the saved master id is taken once. Needs a registered account and a non-empty id.
     */
    public final boolean hasMaster ()
            {
            if ( profile.masterUserId == null && !isLoggedIn() )
                    profile.masterUserId = App.settings.msteruserid;

            return App.acc.isRegistered() && (profile.masterUserId != null && profile.masterUserId.length() > 0);
            }




    //MeteorCallback ============================================= MeteorCallback

    @Override
    public void onDataAdded (String collectionName, String docId, JSONObject fieldsJson)
        {
        onDataAddedImpl(collectionName, docId, fieldsJson);
        }


    @Override
    public void onDataChanged (String collectionName, String docId, JSONObject fieldsJson)
        {
        onDataChangedImpl(collectionName, docId, fieldsJson);
        }



    /**
     * Dispatches added documents by collection name; unknown collections are only logged.
     */
    private void onDataAddedImpl (String collectionName, String docId, JSONObject fieldsJson)
        {
        if ( collectionName.equals("users") )
                {
                onUserChanged(fieldsJson);
                }
        else if ( collectionName.equals("pickups") )
                {
                String uid = fieldsJson.optString("userId", "");

                ActualPickup ap = findActualPickup(docId);
                // Only the own user's pickups create entries; an existing entry gets its match
                // flags refreshed.
                if ( uid.equals(App.acc.getUserId()) && ap == null )
                        {
                        ap = new ActualPickup(docId, fieldsJson);
                        ensearch(ap);
                        }

                if ( ap != null ) ap.parseCoincided(fieldsJson);
                }
        else if ( collectionName.equals("friends") )
                {
                Data.Friend fip = getaddfriend(docId, fieldsJson);
                if ( fip == null ) return;

                JSONObject lastmessage = fieldsJson.optJSONObject("lastMessage");
                if ( lastmessage != null )
                        {
                        // A new last message refreshes the list with flags 260 and is written to
                        // the friend's database row.
                        String lm = fip.loadLastMessage(lastmessage);
                        if ( lm != null )
                            {
                            G.get().summon(2097152, new Friends.RefreshParams(fip, 260));
                            App.db().updateFriendLastMessage(fip.dbid, lm);
                            }
                        }

                G.get().summon(2097152, new Friends.RefreshParams(fip, 0));

                }
        else if ( collectionName.equals("messages") )
                {
                String friendId = fieldsJson.optString("friendId");

                // while all messages of a chat are being loaded, store them directly
                if ( G.get().isBit(16384) )
                        {
                        LoadAllMessages lam = App.tick1000.getTickable(LoadAllMessages.class);
                        if ( lam.fip != null && lam.fip.fid.equals(friendId) )
                                {
                                Data.ChatMessage mess = lam.fip.getCommon().find(docId);
                                if ( mess == null ) mess = Data.ChatMessage.get(lam.fip, docId, fieldsJson);

                                final Data.ChatMessage fmess = mess;
                                mess.uncrypt(lam.fip.pk, fieldsJson, (decr) ->
                                    App.tick1000.entick(Data.SaveMessage.class, lam.fip.fid, fmess, decr, 5));
                                return;
                                }
                        }

                boolean meslGroup = false;
                for ( Data.Friend f : profile.friends )
                    if ( f.fid.equals(friendId) )
                            {
                            // addMessage's result picks refresh flags 260 or 4. Auto-translation
                            // is requested only when bit 8192 is clear. The pushed id also
                            // confirms a matching pending send.
                            meslGroup = f.addMessage(docId, fieldsJson, !G.get().isBit(8192) && f.isOptionAutoTr());
                            G.get().summon(2097152, new Friends.RefreshParams(f, meslGroup ? 260 : 4));
                            onSendMessage(docId);
                            break;
                            }
                }
        else if (collectionName.equals("s_messages"))
                {
                String storyId = fieldsJson.optString("storyId");
                boolean mGroup = false;
                Data.ChatHub chatHub = Chat.getCurrent();
                if (chatHub instanceof Data.Story)
                        {
                        // a comment for the open story goes to its chat, others are stored
                        if (((Data.Story) chatHub).id.equals(storyId))
                                {
                                ((Data.Story) chatHub).addMessage(docId, fieldsJson);
                                mGroup = true;
                                }
                        }

                if ( !mGroup )
                        {
                        // Comments for other stories are queued for storage with a sender built
                        // from the userId field.
                        String regal = fieldsJson.optString(PAR_USERID, null);

                        Data.ChatMessage chatMessage = Data.ChatMessage.get(new Data.StoryCommentSender(regal, fieldsJson), docId, fieldsJson);
                        App.tick1000.entick(Data.SaveComment.class, storyId, chatMessage, -1);
                        }

                StoryView.updateComment(docId, storyId);
                }
        else if ( collectionName.equals("blacklist") )
                {
                ListBlack.addItem(docId, fieldsJson);
                }
        else if ( collectionName.equals("likes") )
                {
                addLike(docId, fieldsJson);

                // Like events end a likes load. If bit 4096 is already clear, loadDone(4096) runs
                // anyway, so the summon still happens.
                if ( !G.get().isBit(4096) ) loadDone(4096);
                return;
                }
        else if ( collectionName.equals("avatars_u") )
                {
                // dirty is reset before each load so the flag describes this document only.
                dirty.v = false;
                Avas.Ava a = RuntimeStorage.avas.load(docId, fieldsJson, dirty);

                // Own avatars merge into the profile; other users' avatars are only passed to
                // summon(2048, a).
                if ( App.acc.getUserId().equals(a.userid) )
                    {
                    boolean main = fieldsJson.optBoolean("main", false);

                    profile.addAva(a, main, dirty.v);
                    }
                else
                    {
                    G.get().summon(2048, a);
                    }

                RuntimeStorage.subsAva(a);
                }
        else if ( collectionName.equals("statistics") )
                {
                upds(docId, fieldsJson);
                }
        else if ( collectionName.equals("profiles") )
                {
                profile.updateCounters(fieldsJson);
                }
        else
            Log.d("data add", collectionName);
        }


    /**
     * Dispatches changed documents by collection name; unknown collections are ignored.
     */
    private void onDataChangedImpl (String collectionName, String docId, JSONObject fieldsJson)
        {
        if ( collectionName.equals("friends") )
                {
                for ( int i=0; i<profile.friends.size(); i++ )
                    {
                    Data.Friend fip = profile.friends.get(i);
                    if ( fip.fid.equals(docId) )
                            {
                            String pkey = fieldsJson.optString("friendPublicKey", null);
                            // A new friend key arrives Base64 encoded and is decoded with the
                            // DEFAULT flag.
                            if ( pkey != null ) fip.pk = Base64.decode(pkey, Base64.DEFAULT);
                            fip.update(fieldsJson);
                            break;
                            }
                    }
                }
        else if ( collectionName.equals("statistics") )
                {
                upds(docId, fieldsJson);
                }
        else
        if ( collectionName.equals("messages") )
                {
                boolean chs;
                Data.ChatHub curr = Chat.getCurrent();

                // The open chat gets the update first; otherwise friends are tried in turn until
                // one reports that it holds the message.
                if ( curr != null )
                    chs = curr.updateMessage(docId, fieldsJson);
                else
                    chs = false;

                if ( !chs )
                    for ( Data.Friend f : profile.friends )
                        if ( f != curr )
                            {
                            if ( f.updateMessage(docId, fieldsJson) ) break;
                            }
                }
        else if ( collectionName.equals("users") )
                {
                String myuid = App.acc.getUserId();
                // Only changes to the own user are applied.
                if ( docId.equals(myuid) ) onUserChanged(fieldsJson);
                }
        else if ( collectionName.equals("avatars_u") )
                {
                dirty.v = false;
                Avas.Ava a = RuntimeStorage.avas.load(docId, fieldsJson, dirty);

                if ( App.acc.getUserId().equals(a.userid) )
                    {
                    boolean main = fieldsJson.optBoolean("main", false);

                    profile.addAva(a, main, dirty.v);
                    }
                else
                    {
                    G.get().summon(2048, a);
                    }

                RuntimeStorage.subsAva(a);
                }
        else if ( collectionName.equals("likes") )
                {
                addLike(docId, fieldsJson);
                }
        else if ( collectionName.equals("pickups") )
                {
                ActualPickup ap = findActualPickup(docId);
                if ( ap != null )
                        {
                        // Reloads the changed fields, including match flags, and passes the pickup
                        // to summon(16777216, ...).
                        ap.load(fieldsJson);
                        G.get().summon(16777216, ap);
                        }
                }
        else if ( collectionName.equals("stories") )
                {
                StoryView.update(docId, fieldsJson);
                }
        else if (collectionName.equals("profiles"))
                {
                profile.updateCounters(fieldsJson);
                }
        }


    @Override
    public void onDataRemoved (String collectionName, String docId)
        {
        // Removals of friends, messages and comments, pickups, likes and avatars are mirrored
        // locally; other collections are ignored.
        if ( collectionName.equals("friends") )
                delFriendFinalize(docId);
        else if ( collectionName.equals("messages") || collectionName.equals("s_messages") )
                Data.ChatMessage.localDelete(docId);
        else if ( collectionName.equals("pickups") )
                unsearch(docId);
        else if ( collectionName.equals("likes") )
                delLike(docId);
        else if ( collectionName.equals("avatars_u") )
            {
            profile.removeAva(docId);
            G.get().summon(2048, docId);
            RuntimeStorage.unsubsAva(docId);
            }
        }


    @Override
    public void onConnect ()
        {
        // Bit 64 is cleared first so the next onDisconnect is handled again. Callbacks that arrive
        // after disconnect set m to null are ignored.
        G.get().clrBit(64);

        if ( m == null ) return;

        onerror = false;
        connchecker = null;

        if ( logged_in )
                {
                throw new Error("abnormal connection situation");
                }

        ConnEvent ev = new ConnEvent();
        ev.connected = true;

        // A connection after a reported failure (bit 16) counts as restored: CallProxy.fin(13)
        // runs, the flag is cleared and firstScreen is reset.
        if ( G.get().isBit(16) )
                {
                CallProxy.fin(13);

                G.get().clrBit(16);
                firstScreen = null;

                ev.restored = true;
                }

        ev.summon();

        // Queued calls that need no login run now; the others wait for onSuccessLogin. The index
        // and length step back after each removal.
        for ( int i = 0, l = onconnect.size(); i < l; i++ )
            {
            caller cc = onconnect.get(i);
            if ( cc.needlogin ) continue;

            onconnect.remove(i);
            i--;
            l--;

            cc.run(cc.store_onok, cc.store_onfail);
            }

        // After login: start screen, pending messages and read marks.
        if ( App.acc.isRegistered() )
            signIn(new AccountData(), (ok) ->
                {
                if ( ok )
                        {
                        requestStartScreen();
                        resendAllUnsent();

                        resendUnread();
                        }
                });
        }


    /**
     * A negative unreadcount is made positive, and makeRead is sent for that friend.
     */
    private void resendUnread ()
            {
            for ( Data.Friend f : profile.friends )
                    {
                    Data.ChatHubCommon common = f.getCommon();

                    if ( common.unreadcount < 0 )
                            {
                            common.unreadcount = -common.unreadcount;
                            makeRead(f.fid, f.friendIamId);
                            }
                    }
            }


    @Override
    public void onDisconnect ()
        {
        // Bit 64 makes the rest run once per connection until onConnect clears it. It marks the
        // session disconnected and clears bits 128 and 8 (136). Friends get onDisconnect, unsent
        // messages are saved, and in-flight calls are run again, which now wait, queue or fail.
        connstate = 2;

        if ( G.get().isBit(64) )
                {
                return;
                }
        G.get().setBit(64);

        logged_in = false;
        connchecker = null;

        G.get().clrBit(136);

        if ( m != null )
                {
                // A connection failure is reported only while m is still set; after disconnect it
                // is not.
                ConnEvent.confail();
                }

        for ( Data.Friend f : profile.friends ) f.onDisconnect();

        if ( unsent.size() > 0 ) App.db().saveUnsent(unsent);

        ArrayList<caller> donl = callip;
        callip = new ArrayList<caller>();
        for ( caller cc : donl ) cc.run(cc.store_onok, cc.store_onfail);
        }


    @Override
    public void onError (String error)
        {
        // Handled once per connection (onerror) and only while m is set. An error containing SSL
        // calls I.askAlert with a close action; any other error posts keepConnected(true).
        if ( onerror || m == null ) return;
        onerror = true;

        disconnect();
        onDisconnect();

        if ( error.indexOf("SSL") >= 0 )
                {
                I.askAlert("We are very sorry, but we found that a secure connection between your device and our servers is not possible.",
                        null, () -> CoreApp.ca().close(), null, true);
                }
        else
                CallProxy.post(() -> keepConnected(true));
        }

    /**
     * No saved login, force, or a firstScreen containing "main" starts the main screen, on tab 1
     * unless a chat is waiting. "search" and "friends" choose tab 1 or 0 and open the waiting chat
     * if there is one. Returns 0 when firstScreen matches none of these.
     */
    public final int gotoStartScreen (boolean force)
            {
            if ( App.settings.login == null || force || firstScreen.indexOf("main") >= 0 )
                {
                MainActivity.inst().startMain(openChatFid == null ? 1 : 0);
                return OCH_FROM_REPLACE;
                }

            if ( firstScreen.indexOf("search") >= 0 )
                {
                if ( openChatFid != null )
                        {
                        Main.curtab = 1;
                        activateChatByFID(openChatFid);
                        return OCH_FROM_MAIN;
                        }
                MainActivity.inst().startMain(1);
                return OCH_FROM_REPLACE;
                }

            if ( firstScreen.indexOf("friends") >= 0 )
                {
                if ( openChatFid != null )
                        {
                        Main.curtab = 0;
                        activateChatByFID(openChatFid);
                        return OCH_FROM_MAIN;
                        }
                MainActivity.inst().startMain(0);
                return OCH_FROM_REPLACE;
                }

            return 0;
            }

    /**
     * Calls G.gridCall(2, null), the same slot resendAllUnsent uses.
     */
    private void noReSendFor5Sec ()
            {
            G.gridCall(2, null);
            }


    /**
     * Acts only when Register is the top screen; an unmatched firstScreen is forced to the main
     * screen.
     */
    private void tryGotoStartScreen ()
        {
        if ( CoreApp.ca().isTop(Register.class) )
            if ( gotoStartScreen(false) == 0 ) gotoStartScreen(true);
        }


    /**
     * Only for registered users with regpage <= 0. Once bit 256 is set here, this method does not
     * ask again.
     */
    private void requestStartScreen ()
        {
        if ( App.acc.isRegistered() && App.settings.regpage <= 0 )
            if ( !G.get().isBit(256) )
                {
                call(CMD.users_getStartScreen).run((reply) ->
                    {
                    firstScreen = reply != null ? reply.toString() : "main";

                    tryGotoStartScreen();
                    },

                (err) ->
                    {
                    firstScreen = "main";

                    tryGotoStartScreen();
                    });

                G.get().setBit(256);
                }
        }

    /**
     * Takes the oldest message not in flight out of the list. mintime starts one above the first
     * crtime so the first entry can win. Example: crtimes 100 (sip set), 90, 95 give mintime 101
     * and pick the 90 message.
     */
    private MessageBase getunsent ()
            {
            if ( unsent.size() == 0 ) return null;

            MessageBase headunsent = null;
            long mintime = unsent.get(0).crtime + 1;

            for ( MessageBase t : unsent )
                    if ( !t.sip && t.crtime < mintime )
                        {
                        mintime = t.crtime;
                        headunsent = t;
                        }

            if ( headunsent != null )
                    {
                    unsent.remove(headunsent);
                    }

            return headunsent;
            }

    /**
     * Sends the oldest unsent message and returns; its reply posts the next run after 100 ms, so
     * messages go one at a time. It waits for the file server address and runs only when
     * G.gridCall(2, ...) allows. Messages for unknown friends, and images that cannot be prepared,
     * are removed from the database.
     */
    public final void resendAllUnsent ()
            {
            App.db().readUnsent(unsent);
            if ( unsent.size() == 0 ) return;

            if ( App.meteor.getFileServer() == null )
                    {
                    CallProxy.post(1000, this::resendAllUnsent);
                    return;
                    }

            if ( !G.gridCall(2, this::resendAllUnsent) ) return;

            MessageBase headunsent;
            // Images for a friend whose ids are not known yet are put back after the loop.
            ArrayList<MessageBase> skipped = new ArrayList<>();

            while ( (headunsent = getunsent()) != null )
                {
                final MessageBase headunsentf = headunsent;

                Data.Friend f = findFriend(headunsent.friendId);
                if ( f == null )
                        {
                        App.db().removeUnsent(headunsent.id);
                        continue;
                        }

                Data.ChatImage img = null;
                Data.BitmapKeep ffb = null;
                boolean ok = true;

                if ( headunsent instanceof MessagePreFile )
                        {
                        ffb = new Data.BitmapKeep();

                        img = f.prepareUnsentImageSend(headunsent.id, ffb);
                        if ( img == null )
                                {
                                ok = false;
                                }
                        else
                                {
                                // An image for a friend whose user ids are still missing waits; it
                                // goes back into the list after the loop, so it is not picked
                                // again in this pass.
                                if ( f.friendUserId == null || f.friendIamId == null )
                                        {
                                        skipped.add(headunsent);
                                        continue;
                                        }
                                }
                        }

                if ( !ok )
                        {
                        App.db().removeUnsent(headunsent.id);
                        }
                else
                        {
                        // The message goes back into the list with sip set, so getunsent skips it
                        // until a reply; onSendMessage removes it when the server pushes its id.
                        unsent.add(headunsent);

                        final Data.BitmapKeep ffbf = ffb;
                        final Data.ChatImage zf = img;
                        final String ssid = headunsent.id;

                        headunsent.sip = true;

                        call(CMD.messages_send).par(headunsent).run((reply) ->
                            {
                            // For an image, the reply's message ids are needed to upload the file.
                            if ( ffbf != null )
                                    {
                                    JSONObject jobj = (JSONObject) reply;

                                    String msg = jobj.optString("myMessageId");
                                    zf.uploadImage(f, jobj.optString("friendMessageId"), msg, ffbf);
                                    }

                            if ( unsent.size() > 0 ) CallProxy.post(100, this::resendAllUnsent);
                            },

                            (err) ->
                                {
                                App.db().removeUnsent(ssid);
                                unsent.remove(headunsentf);

                                if ( unsent.size() > 0 ) CallProxy.post(100, CommCore.this::resendAllUnsent);
                                });

                        unsent.addAll(skipped);
                        return;
                        }
                }
            unsent.addAll(skipped);
            }


    /**
     * Removes a confirmed message from the list and the database by id; only the first match.
     */
    private void onSendMessage (String id)
            {
            for ( int i=0; i<unsent.size(); i++ )
                if ( unsent.get(i).id.equals(id) )
                        {
                        App.db().removeUnsent(id);
                        unsent.remove(i);

                        break;
                        }
            }


    /**
     * The message is added to unsent before sending, so a disconnect saves it. The reply's ids go
     * to mdone. After a delay, the list is saved if anything is still unsent.
     */
    public final void sendImageMessage (Data.Friend friend, String id, MessageDone mdone, int w, int h)
            {
            noReSendFor5Sec();

            final MessageBase mp = new MessagePreFile(friend.fid, id, w, h);

            unsent.add(mp);

            call(CMD.messages_send).par(mp).run((reply) ->
                {
                JSONObject jobj = (JSONObject) reply;
                mdone.onSent(jobj.optString("myMessageId"), jobj.optString("friendMessageId"));
                },

            (error) ->
                {
                if ( !FAIL_NOT_CONNECTED.equals(error) )
                    {
                    App.toast(error);
                    }
                });

            G.delayCall(15, () ->
                {
                if ( unsent.size() > 0 )
                    App.db().saveUnsent(unsent);
                });
            }


    /**
     * With a box size the message carries it as "[w,h]". A server error other than
     * FAIL_NOT_CONNECTED reports the failure to Data.SaveMessage, removes the message from unsent
     * and the database, and toasts. Offline, the message stays for resend.
     */
    public final void sendMessage (Data.Friend friend, String id, String tr, String newMessTextMy, Point boxSz, int msgtype)
            {
            noReSendFor5Sec();

            final String ssid = id;
            final MessageBase mp;

            if ( boxSz != null )
                mp = new MessageWithBoxSize(friend.fid, tr, newMessTextMy, id, boxSz, msgtype);
            else
                mp = new Message(friend.fid, tr, newMessTextMy, id, msgtype);

            unsent.add(mp);

            call(CMD.messages_send).par(mp).run((reply) ->
            {
            },

                    (error) ->
                    {
                    if ( !FAIL_NOT_CONNECTED.equals(error) )
                            {
                            Data.SaveMessage sv = App.tick1000.getTickable(Data.SaveMessage.class);
                            if ( sv != null ) sv.errorSend(ssid);
                            onSendMessage(ssid);

                            App.toast(error);
                            }

                    });

            G.delayCall(15, () ->
                {
                if ( unsent.size() > 0 )
                    App.db().saveUnsent(unsent);
                });
            }


    public final void sendTranslation (Data.ChatMessage m, String tr)
            {
            call(CMD.messages_setTranslate).pars(PAR_MESSAGEID, m.docid, PAR_MESSAGETEXTT, tr).run();
            }

    /**
     * 0 on success; otherwise a string resource id mapped from the error, or alert_unknown_error.
     */
    public final void sendChatRequest (String toid, String msgmsg, String msgmemess, Interfaces.IntResult rslt)
            {
            call(CMD.friends_request).pars(PAR_USERID, toid, "msg", msgmsg, "msgMy", msgmemess)
                .run((repply) ->
                {
                rslt.rslt(0);
                },

                (err) ->
                {
                String ers = Bench.desqbr(err);
                int id = Utils.string2id(ers);
                if ( id == 0 ) id = R.string.alert_unknown_error;

                rslt.rslt(id);
                });
            }

    public final void acceptRequest (String fid, Runnable ok)
            {
            call(CMD.friends_accept).pars(PAR_FRIENDID, fid).run((reply) -> ok.run());
            }

    public final void rejectRequest (String fid)
            {
            call(CMD.friends_reject).pars(PAR_FRIENDID, fid).run();
            }


    /**
     * The empty callbacks still arm the Timeout watch, since run arms it whenever onok is set.
     */
    public final void sendMessage (Data.Story story, String id, String tr, Point boxSz, int type, String messageId)
        {
        Comment comment = new Comment(id, story.id, tr, boxSz, type, messageId);
        call(CMD.sMessages_send).pars(comment).run((reply) -> {}, (err) -> {});
        }


    /**
     * Sets the until time to now, and the since time to the newest known message, or now when
     * there are none. Then it loads messages and the hub's own subscription. Bit 512 is set while
     * the open chat loads and cleared together with summon(4194304, Chat.class).
     */
    public final void subscribe (Data.ChatHub fip)
        {
        if ( fip == null || !isLoggedIn() ) return;

        Data.ChatHubCommon common = fip.getCommon();

        common.messagetimeforuntil = System.currentTimeMillis();

        if ( !fip.getCommon().isEmpty() )
                {
                long lmcrt = fip.getCommon().last().created;
                if ( lmcrt > common.messagetimeforsince )
                    common.messagetimeforsince = lmcrt;
                }
        else common.messagetimeforsince = common.messagetimeforuntil;

        if ( Frag.isActive(Chat.class) && Chat.getCurrent() == fip )
                G.get().setBit(512);

        loadMessages(fip, () ->
                {
                if ( Frag.isActive(Chat.class) && Chat.getCurrent() == fip )
                        {
                        G.get().clrBit(512);
                        G.get().summon(4194304, Chat.class);
                        }
                });

        Data.SubscribeFor sf = fip.genSubsFor();
        if ( sf != null ) sf.load();
        }



    /**
     * Offline calls do nothing; the variant with stopped still runs stopped.
     */
    public final void unsubscribe (int what)
        {
        if ( isLoggedIn() )
            m.unsubscribe(what);
        }


    public final void unsubscribe (int what, Runnable stopped)
        {
        if ( isLoggedIn() )
            m.unsubscribe(what, stopped);
        else
            stopped.run();
        }


    /**
     * The id returned by subscribe is kept in fi so the listener, created before the id exists,
     * can report it; errors give 0. Offline returns without calling rslt.
     */
    public final void subscribeForAvatars (String userid, Interfaces.IntResult rslt)
        {
        if ( !isLoggedIn() ) return;

        final Interfaces.FloatingInt fi = new Interfaces.FloatingInt();
        fi.v = m.subscribe("avatars.u", new Object[] {new UserId(userid)}, new Meteor.SubscribeListener()
            {
            @Override
            public void onSuccess ()
                {
                rslt.rslt(fi.v);
                }

            @Override
            public void onError (String error, String reason, String details)
                {
                rslt.rslt(0);
                }
            });
        }


    /**
     * Reports selfBonus from the reply; errors are toasted.
     */
    public final boolean activateInviteCode (String code, Interfaces.IntResult result)
            {
            if ( !isLoggedIn() ) return false;

            call(CMD.users_inviteActivate).par(PAR_INVITE, code).run((reply) ->
                    result.rslt(((JSONObject) reply).optInt("selfBonus")),

                    (err) -> App.toast(err));
            return true;
            }


    public final void abuseReport (String id, String reason, String comment, Runnable onok)
            {
            call(CMD.stories_abuse).pars("storyId", id, "reason", reason, "description", comment).run((reply) -> onok.run());
            }



    // ==================== INTERNALS ====================


    private void getStoriesTagsAndCats (catsntagsrecvs r)
            {
            // Fills the shared CatsAndTags object, sorts categories and tags, works out the
            // all-categories list, applies filters and delivers. Errors retry through r.fail().
            call(CMD.stories_getCatsAndTags).run((reply) ->
                {
                JSONObject jround = (JSONObject) reply;

                JSONArray jtags = jround.optJSONArray("tags");
                JSONArray jcats = jround.optJSONArray("cats");

                Data.CatsAndTags ct = RuntimeStorage.getSProps();

                ct.tags = new Data.StoryTag[jtags.length()];
                ct.cats = new Data.StoryCat[jcats.length()];

                JSONObject allcats = null;
                for ( int i=0; i<ct.cats.length; i++ )
                    {
                    JSONObject cat = jcats.optJSONObject(i);
                    ct.cats[i] = new Data.StoryCat(cat);

                    if ( ct.cats[i].allcats )
                            {
                            ct.allcat = ct.cats[i];
                            allcats = cat;
                            }
                    }

                Arrays.sort(ct.cats);
                for ( int i=0; i<ct.tags.length; i++ ) ct.tags[i] = new Data.StoryTag(jtags.optJSONObject(i));

                if ( allcats != null )
                    {
                    // cats_in of the all-category lists every non-system category whose tag is not
                    // in cExcludes, in sorted order. Example: news, sport and a system category
                    // with cExcludes [sport] give [news].
                    JSONArray excats = allcats.optJSONArray("cExcludes");
                    if ( excats != null )
                            {
                            ArrayList<String> all = new ArrayList<String>();
                            for ( Data.StoryCat sc : ct.cats )
                                if ( !sc.allcats && !sc.sys )
                                        {
                                        boolean sh = true;

                                        for ( int i=0; i<excats.length(); i++ )
                                                if ( excats.optString(i).equals(sc.getTag()) )
                                                    {
                                                    sh = false;
                                                    break;
                                                    }

                                        if ( sh ) all.add(sc.getTag());
                                        }

                            ct.allcat.cats_in = new String[all.size()];
                            all.toArray(ct.allcat.cats_in);
                            }
                    }

                Arrays.sort(ct.tags);

                App.loadFilters(ct);
                r.deliver(ct);
                },


                (error) ->
                {
                r.fail();
                });
            }


    /**
     * Answers at once when loaded. Otherwise it starts one loader, or adds cr to the running one
     * with summon(268435456, cr).
     */
    public final void getStoriesTagsAndCats (CatsRslt cr)
            {
            if ( RuntimeStorage.getSPropsLoaded() ) { cr.rslt(RuntimeStorage.getSProps()); return; }

            if ( G.get().find(catsntagsrecvs.class) == null )
                getStoriesTagsAndCats(new catsntagsrecvs(cr));
            else
                G.get().summon(268435456, cr);
            }


    public final void setStoryTitle (Data.Story story)
            {
            call(CMD.stories_editTitle).pars("storyId", story.id, "sTitle", story.getTitle()).run();
            }

    public final void setStoryText (Data.Story story)
            {
            call(CMD.stories_editText).pars("storyId", story.id, "sText", story.getText()).run();
            }

    public final void setStoryTags (Data.Story story)
            {
            call(CMD.stories_editTags).pars("storyId", story.id, "sTags", story.getTags()).run();
            }

    public final void setStoryCat (Data.Story story)
            {
            call(CMD.stories_editCat).pars("storyId", story.id, "sCat", story.cat.getTag()).run();
            }


    public final void storyDelete (String story, Runnable ack)
            {
            call(CMD.stories_delete).par("storyId", story).run((reply) ->
                {
                if ( ack != null ) ack.run();
                });
            }

    public final void storyHide (String story, Runnable ack)
            {
            call(CMD.stories_hide).par("storyId", story).run((reply) ->
                {
                if ( ack != null ) ack.run();
                });
            }

    public static class StoryCreate
            {
            public boolean draft;
            public String id;
            public boolean sAnon;
            public String sCat;
            public String sLang;
            public String[] sTags;
            public String sText;
            public String sTitle;
            public int sType; // text or image
            }


    /**
     * sType is 0 for text and 1 otherwise. The all-categories choice is sent as no category.
     */
    private StoryCreate genstory (Data.Story story, boolean draft)
            {
            StoryCreate sc = new StoryCreate();
            sc.id = story.id;
            sc.sAnon = story.anon;
            sc.draft = draft;
            sc.sLang = App.tr.syslng;
            sc.sType = (story.isText() ? 0 : 1);
            sc.sCat = story.cat != null && !story.cat.allcats ? story.cat.getTag() : null;
            sc.sTags = story.getTags();
            sc.sTitle = story.getTitle();
            sc.sText  = story.getText();

            return sc;
            }


    public final void storyPublish (Data.Story story, Interfaces.BoolResult rslt)
            {
            call(CMD.stories_create).par(genstory(story, false)).run((nil) ->
                    {
                    rslt.rslt(true);
                    },

                    (err) ->
                    {
                    rslt.rslt(false);
                    });
            }



    public final void storyPublish (String id, boolean anon, Interfaces.BoolResult rslt)
            {
            call(CMD.stories_publish).pars("storyId", id, "sAnon", anon).run((nil) ->
                {
                rslt.rslt(true);
                },

            (err) ->
                {
                rslt.rslt(false);
                });
            }


    public final void storyDraft (Data.Story story, Interfaces.BoolResult rslt)
            {
            call(CMD.stories_create).par(genstory(story, true)).run((nil) ->
                {
                rslt.rslt(true);
                },

            (err) ->
                {
                rslt.rslt(false);
                });
            }


    public interface StoriesResult
            {
            void r (ArrayList<Data.Story> stories, boolean hasnew);
            }


    /**
     * Needs categories and tags first: loads them and retries once, or answers null. f null asks
     * for every friend. read is true only for one friend with no unread stories, and hasnew is
     * always false here.
     */
    public final void storiesGetByUser (final Data.Friend f, final ArrayList<String> exclds, final int skip, final int limit, final StoriesResult r)
            {
            if ( !RuntimeStorage.getSPropsLoaded() )
                {
                getStoriesTagsAndCats((props) ->
                        {
                        if ( RuntimeStorage.getSPropsLoaded() ) storiesGetByUser(f, exclds, skip, limit, r);
                        else r.r(null, false);
                        });
                return;
                }

            String[] fids;
            if ( f != null )
                    {
                    fids = new String[] {f.fid};
                    }
            else
                    {
                    fids = new String[profile.friends.size()];
                    int i = 0;
                    for ( Data.Friend ff : profile.friends ) fids[i++] = ff.fid;
                    }

            Params p = new Params().add("friendIds", fids).add("read", f != null && !f.haveUnreadStories()).
                    add(PAR_SKIP, skip).add(PAR_LIMIT, limit).add("excludeIds", exclds);
            call(CMD.stories_getByFriendIds).pars(p).run((reply) ->
                        {
                        ArrayList<Data.Story> stories = new ArrayList<Data.Story>();

                        JSONArray s = ((JSONObject) reply).optJSONArray("s");

                        for ( int i=0, cnt=s != null ? s.length(): 0; i<cnt; i++ )
                            stories.add(new Data.Story(s.optJSONObject(i)));

                        r.r(stories, false);
                        },

                        (err) ->
                        {
                        r.r(null, false);
                        });
            }


    public final void storiesGetMy (int skip, int limit, int filter, StoriesResult r)
            {
            if ( !RuntimeStorage.getSPropsLoaded() )
                {
                getStoriesTagsAndCats((props) ->
                        {
                        if ( RuntimeStorage.getSPropsLoaded() ) storiesGetMy(skip, limit, filter, r);
                        else r.r(null, false);
                        });
                return;
                }

            // pub is sent only for non-favourite lists: true for SG_PUB, false for SG_ARCHIVE.
            call(filter == SG_FAVOR ? CMD.stories_getMyFavor: CMD.stories_getMy).pars(PAR_SKIP, skip, PAR_LIMIT, limit).
                    optpar("pub", filter == SG_PUB, filter != SG_FAVOR).run(

                        (reply) ->
                        {
                        ArrayList<Data.Story> stories = new ArrayList<Data.Story>();

                        JSONArray s = ((JSONObject) reply).optJSONArray("s");

                        for ( int i=0, cnt=s != null ? s.length(): 0; i<cnt; i++ )
                            {
                            JSONObject sobj = s.optJSONObject(i);
                            // Favourites with sStatus 2 are not returned; a posted
                            // storyFavorite(id, true) sends remove for each.
                            if ( filter == SG_FAVOR && 2 == sobj.optInt("sStatus", -1))
                                {
                                final String ssid = sobj.optString("_id");
                                CallProxy.post(() -> storyFavorite(ssid, true));
                                }
                            else
                                {
                                stories.add(new Data.Story(sobj));
                                }
                            }

                        r.r(stories, false);
                        },

                        (err) ->
                        {
                        r.r(null, false);
                        });
            }


    public final void storiesGet (int[] filterhashes, ArrayList<String> exclds, int limit, String[] cats, String[] tags, StoriesResult r)
            {
            if ( !RuntimeStorage.getSPropsLoaded() )
                {
                getStoriesTagsAndCats((props) ->
                        {
                        if ( RuntimeStorage.getSPropsLoaded() ) storiesGet(filterhashes, exclds, limit, cats, tags, r);
                        else r.r(null, false);
                        });
                return;
                }

            // Languages are fixed to en and ru.
            Params p = new Params().add("filterHashArray", filterhashes).add("excludeIds", exclds).add(PAR_LIMIT, limit).add("sLang", new String[] {"en", "ru"}).
            add("sCat", cats).add("sTags", tags);
            call(CMD.stories_get).pars(p).run((reply) ->
                        {
                        ArrayList<Data.Story> stories = new ArrayList<Data.Story>();

                        JSONObject reply2 = (JSONObject) reply;
                        JSONArray s = reply2.optJSONArray("s");
                        int reads = reply2.optInt("readS");

                        for ( int i=0, cnt=s != null ? s.length(): 0; i<cnt; i++ )
                            stories.add(new Data.Story(s.optJSONObject(i)));

                        // hasnew is true when readS is above 0.
                        r.r(stories, reads > 0);
                        },

                        (err) ->
                        {
                        r.r(null, false);
                        });
            }



    public interface StoryResult
            {
            void onLoad (Data.Story s);
            }


    /**
     * Loads categories and tags first when needed, then one story; errors give null.
     */
    public void loadOneStory (String storyid, StoryResult r)
            {
            if ( !RuntimeStorage.getSPropsLoaded() )
                    {
                    getStoriesTagsAndCats((props) ->
                            {
                            if ( RuntimeStorage.getSPropsLoaded() ) loadOneStory(storyid, r);
                            else r.onLoad(null);
                            });
                    return;
                    }

            call(CMD.stories_getOne).pars("storyId", storyid).run((reply) ->
                    {
                    JSONObject jobj = (JSONObject) reply;
                    r.onLoad(new Data.Story(jobj));
                    },

                    (err) -> r.onLoad(null));
            }


    public final void storyNotifyOption (String id, int mode)
            {
            // mode 0 turns both notifications off, 1 sends replies only, 2 sends all and replies.
            call(CMD.stories_notifySet).pars(PAR_STORYID, id, "notifyMeAll", (mode == 2), "notifyMeReplies", (mode >= 1)).run();
            }


    /**
     * Argument of the stories.byId subscription: story id, its friend id and the filter hash.
     */
    static class StoryHookPars
        {
        String storyId;
        String friendId;
        int filterHash;


        StoryHookPars (Data.Story story, int fltrhash)
                {
                storyId = story.id;
                friendId = story.fid;
                filterHash = fltrhash;
                }
        }


    /**
     * Plain subscription; the returned id is not kept here.
     */
    public final void storyHook (Data.Story story, int fltrhash)
            {
            load("stories.byId", 0, new StoryHookPars(story, fltrhash), null);
            }


    public final void storyFavorite (String story, boolean remove)
            {
            call(CMD.stories_favorite).pars(PAR_STORYID, story, "remove", remove).run();
            }


    public final void storyEmo (String id, String emoji)
            {
            call(CMD.stories_emo).pars(PAR_STORYID, id, "emoji", emoji).run();
            }


    final void getInviteStatus (Interfaces.LongIntResult rslt)
    {
        call(CMD._users_getInviteStatus).run((reply) ->
            {
            JSONObject pr = (JSONObject) reply;
            rslt.rslt(pr.optLong("millisecondsLeft"), pr.optInt("karmaReward"));
            });
    }

    /**
     * -1 for an empty reply or an error, an Integer reply is passed on, and any other reply gives
     * no callback.
     */
    public final void checkCode(String code, Interfaces.StringIntResult rslt)
    {
        call(CMD.users_codeCheck).par(PAR_CODE, code).run(
                (reply) ->
                {
                if ( Bench.isEmpty(reply) ) rslt.rslt(code, -1);
                else if ( reply instanceof Integer ) rslt.rslt(code, (Integer) reply);
                },

                (e) ->
                {
                rslt.rslt(code, -1);
                });
    }


    // ==================== CONNECTION EVENTS ====================

    public static class ConnEvent
        {
        /**
         * State object passed to summon(134217728, ...). Each factory below sets one flag;
         * onConnect sets connected and, after a failure, restored.
         */
        public boolean connected;
        public boolean failed;
        public boolean loggedin;
        public boolean login_error;
        public boolean restored;

        /**
         * Only the first failure (bit 16 clear) schedules G.delayCall(13, ...), which sets bit 32
         * if the failure still stands then and clears it otherwise. Bit 16 stays set until
         * onConnect clears it.
         */
        static void confail ()
            {
            if ( !G.get().isBit(16) )
                {
                G.delayCall(13, () ->
                    {
                    if ( G.get().isBit(16) ) G.get().setBit(32);
                    else G.get().clrBit(32);
                    });
                }

            G.get().setBit(16);

            ConnEvent ev = new ConnEvent();
            ev.failed = true;
            ev.summon();
            }

        /**
         * Bit 8 marks a reported login failure; loginwaiter stops on it and onFailLogin skips
         * repeat alerts.
         */
        static void loginfail ()
            {
            G.get().setBit(8);

            ConnEvent ev = new ConnEvent();
            ev.login_error = true;
            ev.summon();
            }

        static void onlogin ()
            {
            G.get().clrBit(8);

            ConnEvent ev = new ConnEvent();
            ev.loggedin = true;
            ev.summon();
            }

        public final void summon ()
            {
            G.get().summon(134217728, this);
            }
        }


    // ==================== PROFILE VALUES ====================

    interface PVDec
        {
        /**
         * Applies the value in obj to info (a friend) or, with null info, to the own settings, and
         * returns the value's PV_ bit when something changed, else 0.
         */
        int decode (JSONObject obj, Data.FriendInfo info);
        }


    /**
     * Argument of users_setProfileValue: name is the server field and the subclass's public value
     * field is the value. isEmpty() true skips the send.
     */
    public abstract static class PV_base
        {
        public String name;

        public void log ()
            {
            FBALog.set("set_" + name);
            }

        public abstract boolean isEmpty ();
        }


    /**
     * Sends "f" for my_gender 2, "m" for 1, otherwise an empty string.
     */
    public static class PV_gender extends PV_base
        {
        public String value = "";

        PV_gender ()
            {
            name = "gender";
            if ( App.settings.my_gender == 2 ) value = "f"; else
            if ( App.settings.my_gender == 1 ) value = "m";
            }

        /**
         * Only f and m are understood; anything else, including a missing key, returns 0.
         */
        public static int decode (JSONObject obj, Data.FriendInfo info)
            {
            String g = obj.optString("gender");
            if ( g == null ) return 0;

            if ( g.equals("f") )
                {
                if ( info != null )
                    {
                    if ( info.gender == 2 ) return 0;
                    info.gender = 2;
                    }
                else
                    {
                    if ( App.settings.my_gender == 2 ) return 0;
                    App.settings.my_gender = 2;
                    }
                return PV_GENDER;
                }

            if ( g.equals("m") )
                {
                if ( info != null )
                    {
                    if ( info.gender == 1 ) return 0;
                    info.gender = 1;
                    }
                else
                    {
                    if ( App.settings.my_gender == 1 ) return 0;
                    App.settings.my_gender = 1;
                    }
                return PV_GENDER;
                }

            return 0;
            }

        @Override
        public boolean isEmpty ()
            {
            return false;
            }
        }


    public static class PV_age extends PV_base
        {
        /**
         * Read from settings when the object is made, at send time.
         */
        public Integer[] value = {App.settings.my_age_0, App.settings.my_age_1};

        PV_age ()
            {
            name = "age";
            }

        /**
         * An empty array means no age (0 and 0), two entries are a range, and any other length is
         * ignored. For the own profile every accepted array reports a change.
         */
        public static int decode (JSONObject obj, Data.FriendInfo info)
            {
            JSONArray ja = obj.optJSONArray("age");
            if ( ja == null ) return 0;

            if ( ja.length() == 0 )
                {
                if ( info != null )
                    {
                    if ( info.age_0 == 0 && info.age_1 == 0 ) return 0;
                    info.age_0 = 0;
                    info.age_1 = 0;
                    }
                else
                    {
                    App.settings.my_age_0 = 0;
                    App.settings.my_age_1 = 0;
                    }
                return PV_AGE;
                }

            if ( ja.length() == 2 )
                {
                if ( info != null )
                    {
                    int a0 = ja.optInt(0);
                    int a1 = ja.optInt(1);
                    if ( info.age_0 == a0 && info.age_1 == a1 ) return 0;
                    info.age_0 = a0;
                    info.age_1 = a1;
                    }
                else
                    {
                    App.settings.my_age_0 = ja.optInt(0);
                    App.settings.my_age_1 = ja.optInt(1);
                    }
                return PV_AGE;
                }

            return 0;
            }

        @Override
        public boolean isEmpty ()
            {
            return false;
            }
        }


    /**
     * value is the first four characters of Utils.findCountry's result, or empty when it finds
     * none.
     */
    public static class PV_country extends PV_base
        {
        public String value = "";

        PV_country ()
            {
            name = "country";
            String c = Utils.findCountry(App.settings.country);
            if ( c != null ) value = c.substring(0, 4);
            }

        /**
         * The own profile always reports a change; for a friend, only a different id does.
         */
        public static int decode (JSONObject obj, Data.FriendInfo info)
            {
            String c = obj.optString("country", null);
            if ( c == null ) return 0;

            if ( info != null )
                {
                int cid = Utils.countryId(c);
                if ( cid == info.country ) return 0;
                info.country = cid;
                }
            else
                {
                App.settings.country = Utils.countryId(c);
                }
            return PV_COUNTRY;
            }

        @Override
        public boolean isEmpty ()
            {
            return false;
            }
        }


    public static class PV_interests extends PV_base
        {
        public String[] value = makeArray();

        PV_interests ()
            {
            name = "interests";
            }

        /**
         * Keeps only positive ids listed in R.array.intids. Example: hobby "5,0,12" with known ids
         * {5, 7} gives ["5"]. A null hobby gives an empty array.
         */
        static String[] makeArray ()
            {
            if ( App.settings.hobby == null ) return new String[0];

            int[] known = App.ctx().getResources().getIntArray(R.array.intids);
            // binarySearch needs a sorted array.
            Arrays.sort(known);

            ArrayList<String> list = new ArrayList<String>();
            StringTokenizer st = new StringTokenizer(App.settings.hobby, ",");
            while ( st.hasMoreTokens() )
                {
                // A non-numeric token throws NumberFormatException; sendProfileNow catches it and
                // skips the interests value.
                int id = Integer.parseInt(st.nextToken());
                if ( id <= 0 || Arrays.binarySearch(known, id) < 0 ) continue;

                list.add("" + id);
                }

            String[] res = new String[list.size()];
            list.toArray(res);
            return res;
            }

        /**
         * For a friend, interestsMatched sets hobbymatch, and interests minus those ids sets
         * hobby. Example: matched [3] with interests [3, 9] gives hobbymatch [3] and hobby [9].
         * For the own profile the ids are stored comma-joined with a trailing comma, e.g. "3,9,".
         */
        public static int decode (JSONObject obj, Data.FriendInfo info)
            {
            int ch = 0;
            if ( info != null )
                {
                Integer[] matched = decode("interestsMatched", obj, null);
                if ( matched != null && !Utils.cmpa(info.hobbymatch, matched) )
                    {
                    info.hobbymatch = matched;
                    ch = PV_INTERESTS;
                    }

                Integer[] other = decode("interests", obj, info.hobbymatch);
                if ( other != null && !Utils.cmpa(info.hobby, other) )
                    {
                    info.hobby = other;
                    return PV_INTERESTS;
                    }
                return ch;
                }

            JSONArray ja = obj.optJSONArray("interests");
            if ( ja != null )
                {
                StringBuilder sb = new StringBuilder();
                for ( int i=0; i<ja.length(); i++ )
                    {
                    sb.append(Integer.parseInt(ja.optString(i)));
                    sb.append(',');
                    }
                App.settings.hobby = sb.toString();
                return PV_INTERESTS;
                }

            return 0;
            }

        static boolean isPresent (Integer[] list, int id)
            {
            for ( Integer x : list )
                if ( x.intValue() == id ) return true;

            return false;
            }

        /**
         * null when the key is missing; ids found in exclude are left out.
         */
        public static Integer[] decode (String key, JSONObject obj, Integer[] exclude)
            {
            JSONArray ja = obj.optJSONArray(key);
            if ( ja == null ) return null;

            ArrayList<Integer> list = new ArrayList<Integer>();
            for ( int i=0; i<ja.length(); i++ )
                {
                int id = Integer.parseInt(ja.optString(i));
                if ( exclude == null || !isPresent(exclude, id) ) list.add(id);
                }

            Integer[] res = new Integer[list.size()];
            list.toArray(res);
            return res;
            }

        @Override
        public boolean isEmpty ()
            {
            return false;
            }
        }


    public static class PV_about extends PV_base
        {
        /**
         * Taken from settings when the object is made.
         */
        public String value = Bench.notNull(App.settings.selfinfo);

        PV_about ()
            {
            name = "about";
            }

        @Override
        public boolean isEmpty ()
            {
            return value == null;
            }

        /**
         * A missing key returns 0; an unchanged text also returns 0.
         */
        public static int decode (JSONObject obj, Data.FriendInfo info)
            {
            String about = obj.optString("about", null);
            if ( about == null ) return 0;

            if ( info != null )
                {
                if ( about.equals(info.selfinfo) ) return 0;
                info.selfinfo = about;
                }
            else
                {
                if ( about.equals(App.settings.selfinfo) ) return 0;
                App.settings.selfinfo = about;
                }
            return PV_ABOUT;
            }
        }


    public static class PV_language extends PV_base
        {
        /**
         * Read from settings when the object is made; an empty array skips the send.
         */
        public String[] value = App.settings.buildLangsArray();

        PV_language ()
            {
            name = "language";
            }

        @Override
        public boolean isEmpty ()
            {
            return value.length == 0;
            }

        /**
         * For a friend, a change is reported only when the list differs. For the own profile the
         * entries are joined with '|' plus a trailing one, e.g. [en, ru] gives "en|ru|", and a
         * change is always reported.
         */
        public static int decode (JSONObject obj, Data.FriendInfo info)
            {
            JSONArray ja = obj.optJSONArray("language");
            if ( ja == null ) return 0;

            if ( info != null )
                {
                ArrayList<String> list = new ArrayList<String>();
                for ( int i=0; i<ja.length(); i++ ) list.add(ja.optString(i));

                if ( Utils.cmpa(info.language, list) ) return 0;

                info.language = new String[list.size()];
                list.toArray(info.language);
                return PV_LANGUAGE;
                }

            StringBuilder sb = new StringBuilder();
            for ( int i=0; i<ja.length(); i++ )
                {
                sb.append(ja.optString(i));
                sb.append('|');
                }
            App.settings.setLangs(sb.toString());
            return PV_LANGUAGE;
            }
        }


    /**
     * Flag values: value is the current bit from profile.bits, read when the object is made.
     * decode handles only the own profile and keeps a pending local change (bit in dirtyprofile)
     * instead of the server value.
     */
    static class PV_hidegender extends PV_base
        {
        public Boolean value = null;

        PV_hidegender ()
            {
            // The dotted name addresses the nested hiddenFields object on the server.
            name = "hiddenFields.gender";
            value = App.meteor.isProfileBit(PV_HIDEGENDER);
            }

        @Override
        public boolean isEmpty ()
            {
            return value == null;
            }

        public static int decode (JSONObject obj, Data.FriendInfo info)
            {
            if ( info != null ) return 0;

            JSONObject hidden = obj.optJSONObject("hiddenFields");
            Object v = hidden != null ? hidden.opt("gender") : null;
            if ( v == null ) return 0;

            if ( (dirtyprofile & PV_HIDEGENDER) == 0 ) App.meteor.setProfileBit(PV_HIDEGENDER, (Boolean) v);
            return PV_HIDEGENDER;
            }
        }


    /**
     * Same scheme as PV_hidegender, for hiddenFields.age.
     */
    static class PV_hideage extends PV_base
        {
        public Boolean value = null;

        PV_hideage ()
            {
            name = "hiddenFields.age";
            value = App.meteor.isProfileBit(PV_HIDEAGE);
            }

        @Override
        public boolean isEmpty ()
            {
            return value == null;
            }

        public static int decode (JSONObject obj, Data.FriendInfo info)
            {
            if ( info != null ) return 0;

            JSONObject hidden = obj.optJSONObject("hiddenFields");
            Object v = hidden != null ? hidden.opt("age") : null;
            if ( v == null ) return 0;

            if ( (dirtyprofile & PV_HIDEAGE) == 0 ) App.meteor.setProfileBit(PV_HIDEAGE, (Boolean) v);
            return PV_HIDEAGE;
            }
        }


    /**
     * Same scheme as PV_hidegender, for hiddenFields.interests.
     */
    static class PV_hideinterests extends PV_base
        {
        public Boolean value = null;

        PV_hideinterests ()
            {
            name = "hiddenFields.interests";
            value = App.meteor.isProfileBit(PV_HIDEINTERESTS);
            }

        @Override
        public boolean isEmpty ()
            {
            return value == null;
            }

        public static int decode (JSONObject obj, Data.FriendInfo info)
            {
            if ( info != null ) return 0;

            JSONObject hidden = obj.optJSONObject("hiddenFields");
            Object v = hidden != null ? hidden.opt("interests") : null;
            if ( v == null ) return 0;

            if ( (dirtyprofile & PV_HIDEINTERESTS) == 0 ) App.meteor.setProfileBit(PV_HIDEINTERESTS, (Boolean) v);
            return PV_HIDEINTERESTS;
            }
        }


    /**
     * Same scheme, for the top-level hideLevelIcon field.
     */
    static class PV_hidevipicon extends PV_base
        {
        public Boolean value = null;

        PV_hidevipicon ()
            {
            name = "hideLevelIcon";
            value = App.meteor.isProfileBit(PV_HIDEVIPICON);
            }

        @Override
        public boolean isEmpty ()
            {
            return value == null;
            }

        public static int decode (JSONObject obj, Data.FriendInfo info)
            {
            if ( info != null ) return 0;

            Object v = obj.opt("hideLevelIcon");
            if ( v == null ) return 0;

            if ( (dirtyprofile & PV_HIDEVIPICON) == 0 ) App.meteor.setProfileBit(PV_HIDEVIPICON, (Boolean) v);
            return PV_HIDEVIPICON;
            }
        }


    /**
     * Same scheme, for the top flag, which profile.bits starts with set.
     */
    static class PV_intop extends PV_base
        {
        public Boolean value = null;

        PV_intop ()
            {
            name = "top";
            value = App.meteor.isProfileBit(PV_INTOP);
            }

        @Override
        public boolean isEmpty ()
            {
            return value == null;
            }

        public static int decode (JSONObject obj, Data.FriendInfo info)
            {
            if ( info != null ) return 0;

            Object v = obj.opt("top");
            if ( v == null ) return 0;

            if ( (dirtyprofile & PV_INTOP) == 0 ) App.meteor.setProfileBit(PV_INTOP, (Boolean) v);
            return PV_INTOP;
            }
        }


    // ==================== OFFLINE HANDLERS ====================

    public static class OfflineDeletePickup
        {
        /**
         * Records a deletion in the database to be sent later.
         */
        private void store2del (ActualPickup ap)
            {
            App.db().addOfflinePickupDel(ap.did);
            }

        /**
         * par is the call's first argument: null to delete all, a map holding pickupId, or the id
         * string. Pickups the server knows (waitingOnline false) get a stored deletion; ones made
         * only offline just lose their local record. With no pickups, only the summon runs and
         * result is not called.
         */
        public OfflineDeletePickup (Object par, Interfaces.ObjResult result)
            {
            if ( App.meteor.pickups.size() == 0 )
                {
                G.get().summon(16777216);
                return;
                }

            if ( par == null )
                {
                for ( ActualPickup ap : App.meteor.pickups )
                    {
                    if ( !ap.waitingOnline ) store2del(ap);
                    else App.db().delOfflinePickup(ap.did);
                    }

                App.meteor.pickups.clear();
                G.get().summon(16777216);
                }
            else
                {
                String did = par instanceof HashMap ? (String) ((HashMap) par).get(PAR_PICKUPID) : (String) par;
                ActualPickup ap = App.meteor.findActualPickup(did);
                if ( ap != null )
                    {
                    if ( !ap.waitingOnline ) store2del(ap);
                    App.meteor.unsearch(did);
                    }
                }

            result.rslt(null);
            G.get().summon(16777216);
            }
        }


    public static class OfflineNewPickup
        {
        /**
         * par is the Pickup passed to pickups_newPickup. It becomes a local ActualPickup marked
         * waitingOnline, which ensearch stores so onSuccessLogin can resend it. A wrong argument
         * type is caught, and result is then not called.
         */
        public OfflineNewPickup (Object par, Interfaces.ObjResult result)
            {
            try {
                Pickup p = (Pickup) par;
                ActualPickup ap = new ActualPickup(p);
                App.meteor.ensearch(ap);
                result.rslt(null);
                }
            catch ( Exception e )
                {
                e.printStackTrace();
                }
            }
        }


    public static class OfflineSetProfileValue
        {
        /**
         * par is the PV_ object, and its class finds the mask. The mask is added to resendmask,
         * and for flag bits the current flag value goes into resendbits. Settings are saved only
         * when one of them changed.
         */
        public OfflineSetProfileValue (Object par, Interfaces.ObjResult result)
            {
            try {
                int oldmask = App.settings.resendmask;
                int oldbits = App.settings.resendbits;

                for ( int i=0; i<pv_sends.length; i++ )
                    if ( par.getClass() == pv_sends[i] )
                        {
                        int mask = pv_masks[i];
                        App.settings.resendmask |= mask;

                        if ( (mask & PV_PROFILE_BITS) != 0 )
                            {
                            if ( App.meteor.isProfileBit(mask) ) App.settings.resendbits |= mask;
                            else App.settings.resendbits &= ~mask;
                            }
                        break;
                        }

                if ( oldmask != App.settings.resendmask || oldbits != App.settings.resendbits ) App.saveSettings();

                result.rslt(null);
                }
            catch ( Exception ignored )
                {
                }
            }
        }


    /**
     * Argument of users_event: the event name and extra details.
     */
    static class PAY_EVENT
        {
        String name = "pay_screen";
        PAY_EXTRA extra = new PAY_EXTRA();
        }

    static class PAY_EXTRA
        {
        public String lang = App.tr.syslng;
        /**
         * Region is the country code of the device's configured locale.
         */
        public String region = App.ctx().getResources().getConfiguration().locale.getCountry();
        }
}
