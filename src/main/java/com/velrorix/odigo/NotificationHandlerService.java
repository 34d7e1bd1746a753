/*
 * Turns Firebase data messages into Android notifications, branching on the message's "type"
 * field. The custom, search, smsg, new, msg_friendship and like types each post a standalone
 * notification; custom and search get rotating IDs tracked in cnots, the others a fixed ID per
 * type. "msg" messages add to per-sender counts in the static nots list and redraw one combined
 * notification under MESSAGE_NOTIFICATION_ID through updateNotification. That notification's
 * builder is cached statically and rebuilt when it is dropped, when the context changes or when
 * the sound channel changes. Channels are created once per process before the first notify, and
 * messages about the chat or story open and expanded in Chat are dropped.
 */
package com.velrorix.odigo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velrorix.odigo.frags.Chat;
import com.velrorix.odigo.frags.Karma;
import com.velrorix.odigo.frags.StoryView;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ImageProc;

import java.util.ArrayList;
import java.util.Map;

public class NotificationHandlerService extends FirebaseMessagingService
{
    /**
     * One pending chat in the combined notification: sender key, avatar URL, display title and the
     * number of unread messages n.
     */
    class IMNotification
    {
        String fid;
        String ava;
        String title;
        int n;
    }
    /**
     * Shared by onMessageReceived, removeByFriend and updateNotification; order is first-message
     * order, which is also the order in the combined text.
     */
    static ArrayList<IMNotification> nots = new ArrayList<>();
    /**
     * IDs of custom notifications currently posted, so removeCNOts can cancel them all and new
     * ones avoid reusing a live ID.
     */
    static ArrayList<Integer> cnots = new ArrayList<>();
    /**
     * Rotating offset kept in 0..1023 by the mask in showCustomNotification.
     */
    static int cni = 0;
    public static void removeCNOts()
    {
        NotificationManager notificationManager = (NotificationManager)App.ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Integer i : cnots)
            notificationManager.cancel(i);
        cnots.clear();
    }
    /**
     * Notificator friends are stored under the key "ime", so their entry is looked up by that key.
     * Only the first match is removed, and the notification is not redrawn here. Returns false
     * when nothing matched.
     */
    public static final boolean removeByFriend(Data.Friend friend)
    {
        String fid = friend.fid;
        if (friend.isNotificator())
            fid = "ime";
        for (int i = 0; i < nots.size(); ++i) {
            if (nots.get(i).fid.equals(fid)) {
                nots.remove(i);
                if (nots.size() < 2)
                    msgNotBuilder = null; // roll back to single chat
                return true;
            }
        }
        return false;
    }

    private static final String TAG = "NotificationHandlerService";

    public static final int MESSAGE_NOTIFICATION_ID_NEW = 7767;
    /**
     * Custom IDs count down from this base: 7000 - cni with cni in 0..1023 gives 5977..7000, below
     * the fixed IDs 7766..7772.
     */
    public static final int MESSAGE_NOTIFICATION_ID_CUSTOM = 7000;
    public static final int MESSAGE_NOTIFICATION_ID = 7766;
    public static final int MESSAGE_NOTIFICATION_ID_FRIENDSHIP = 7769;
    public static final int MESSAGE_NOTIFICATION_ID_LIKE = 7771;
    public static final int MESSAGE_NOTIFICATION_ID_STORY = 7772;

    public static final String CHANNEL_DEFAULT = "chdef";
    public static final String CHANNEL_MESSAGE = "chmsg";
    public static final String CHANNEL_FOUND = "chfnd";
    public static final String CHANNEL_MUTE = "chmut"; // for the mute mode

    /**
     * Cached builder for the combined chat notification, reused so later redraws update the same
     * notification in place.
     */
    static NotificationCompat.Builder msgNotBuilder = null;
    static String msgNotBuilderCh;
    static Object msgNotBuildermContext = null;


    static boolean chnls = false;
    /**
     * The flag is set before the version check, so on older systems the check also happens only
     * once.
     */
    private static void createChannels()
    {
        if (!chnls) {
            chnls = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                setupNotificationChannels();
        }
    }
    /**
     * Four channels: the message and found channels play raw sound resources, the default one uses
     * the system sound, and the mute one has its sound cleared.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void setupNotificationChannels() {
        NotificationChannel nc;

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        NotificationManager notificationManager = (NotificationManager)App.ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        nc = new NotificationChannel(CHANNEL_MESSAGE, "New message notifications", NotificationManager.IMPORTANCE_DEFAULT);
        nc.setSound( CoreApp.rawRes(R.raw.message), audioAttributes);
        notificationManager.createNotificationChannel(nc);

        nc = new NotificationChannel(CHANNEL_FOUND, "New chat notifications", NotificationManager.IMPORTANCE_DEFAULT);
        nc.setSound(CoreApp.rawRes(R.raw.found), audioAttributes);
        notificationManager.createNotificationChannel(nc);

        nc = new NotificationChannel(CHANNEL_DEFAULT, App.gets(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(nc);

        nc = new NotificationChannel(CHANNEL_MUTE, App.gets(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        nc.setSound(null, null );
        notificationManager.createNotificationChannel(nc);
    }

    @Override
    public void onNewToken(@NonNull String newToken)
    {

    }

    @Override
    public void onMessageReceived(RemoteMessage messageRaw)
    {
        // The settings are read throughout the handling below, so they are loaded first when that
        // has not happened yet.
        if (!App.settings_loaded)
            App.loadSettings();

        // Any exception while handling is logged and swallowed, so a malformed payload posts
        // nothing.
        try {
            Map<String, String> message = messageRaw.getData();
            String type = message.get("type");
            String altText = message.get("title");

            if ("custom".equals(type)) {
                showCustomNotification(altText, message.get("body"), false);
                return;
            }
			// search differs from custom only by the flag, which makes title and body
			// string-resource names rather than literal text.
			if ("search".equals(type)) {
				showCustomNotification(altText, message.get("body"), true);
				return;
			}

            // With the notshist setting off, story messages are dropped.
            if ("smsg".equals(type)) {
                if (!App.settings.notshist) // system is off in settings
                    return;
                String storyId = message.get("objId");
                if (CoreApp.ca() != null
                        && CoreApp.ca().isTop(Chat.class)
                        && !Chat.collapsed // not collapsed!
                        && Chat.getCurrent() instanceof Data.Story
                        && ((Data.Story)Chat.getCurrent()).id.equals(storyId))
                    return;
                showStoryNotification(storyId, altText);
                return;
            }

            String friendId = message.get("friendId");
            // Suppression by friendId covers every type handled below, like included.
            if (CoreApp.ca() != null
                    && CoreApp.ca().isTop(Chat.class)
                    && !Chat.collapsed
                    && Chat.getCurrent() instanceof Data.Friend
                    && ((Data.Friend)Chat.getCurrent()).fid.equals(friendId))
                return;
            String ava = message.get("avatarUrl");

            if ("new".equals(type)) {
                showNewNotification(friendId, altText, ava);
                return;
            }

           if ("msg_friendship".equals(type)) {
                showFriendshipNotification(friendId, altText, ava);
                return;
            }

            if ("like".equals(type)) {
                if (CoreApp.ca() != null
                        && CoreApp.ca().isTop(Karma.class))
                    return;
                // The body is a string-resource name whose text becomes the like notification's
                // title.
                showLikeNotification(friendId, altText, ava, Utils.string2id(message.get("body")));
                return;
            }

            // Types not matched above are ignored without touching nots.
            if (!"msg".equals(type))
                return;
            int n_before = nots.size();
            boolean found = false;
            // The loop has no break, so every entry with this friendId is counted.
            for (int i = 0; i < nots.size(); ++i) {
                IMNotification inot = nots.get(i);
                if (inot.fid.equals(friendId)) {
                    inot.n++;
                    found = true;
                }
            }
            if (!found) {
                IMNotification inot = new IMNotification();
                inot.fid = friendId;
                inot.ava = ava;
                inot.title = altText;
                inot.n = 1;
                nots.add(inot);
            }
            // Going from one sender to several drops the builder, because its content intent was
            // built for the single sender and must now target "all".
            if (n_before == 1 && nots.size() > 1)
                msgNotBuilder = null; // roll back to single chat
            updateNotification();
        }
        catch (Exception x)
        {
            Log.d("notification", x.toString());
            x.printStackTrace();
        }
    }

    private void showCustomNotification( String title, String text, boolean search )
    {
        // Each call posts a separate notification under a fresh ID rather than replacing the
        // previous one.
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        // A random action makes each Intent distinct, so PendingIntent.getActivity with request
        // code 0 and FLAG_UPDATE_CURRENT does not overwrite the extras of another notification's
        // pending intent.
        intent.setAction("com.velrorix.odigo." + Math.random() + Integer.MAX_VALUE);
        intent.putExtra("custom", true );
        // Example: cni 0 gives nid 7000 and cni becomes 1; after 1023 the mask wraps cni to 0. IDs
        // still in cnots are skipped for up to 1024 tries, after which the last candidate is used
        // anyway.
        int nid =  MESSAGE_NOTIFICATION_ID_CUSTOM - cni++; cni &= 1023; int i = 1024; while (i > 0 && cnots.contains(nid)) { --i; nid = MESSAGE_NOTIFICATION_ID_CUSTOM - cni++; cni &= 1023; }
        intent.putExtra("nid", nid );
        cnots.add(nid );
		// The raw title key goes into the extras before the title is replaced by its looked-up
		// text.
		if (search)
			intent.putExtra("title", title );
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (search) {
			title = App.gets(Utils.string2id(title), true);
			text = App.gets(Utils.string2id(text), true);
		}

        // sndapp chooses between a sounding channel and the mute one; the channel sets the sound
        // on Android O and later, while setDefaults and setSound apply on older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, App.settings.sndapp? CHANNEL_DEFAULT : CHANNEL_MUTE)
                .setColor(0xffcfab00)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle( title)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText( text))
                .setContentIntent(pending);

        if (App.settings.sndapp)
            builder.setDefaults(Notification.DEFAULT_ALL);
        else {
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            builder.setSound(null);
        }
        createChannels();
        notificationManager.notify( nid, builder.build());
    }
	
     private void showNewNotification( String friendId, String altText, String avatar)
    {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID allows only one such notification; cancelling first makes the new one post
        // fresh instead of updating the old one in place.
        notificationManager.cancel(MESSAGE_NOTIFICATION_ID_NEW);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.velrorix.odigo." + Math.random() + Integer.MAX_VALUE);
        intent.putExtra("friendId", friendId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, App.settings.sndapp? CHANNEL_FOUND : CHANNEL_MUTE)
                .setColor(0xffcfab00)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(App.gets(R.string.notification_new, true))
                .setContentText( altText)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound( App.settings.sndapp? CoreApp.rawRes(R.raw.found) : null)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        setava(builder, avatar);

        createChannels();
        notificationManager.notify( MESSAGE_NOTIFICATION_ID_NEW, builder.build());
    }
     private void showStoryNotification( String storyId, String text)
    {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(MESSAGE_NOTIFICATION_ID_STORY);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.velrorix.odigo." + Math.random() + Integer.MAX_VALUE);
        intent.putExtra("storyId", storyId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, App.settings.sndapp? CHANNEL_MESSAGE : CHANNEL_MUTE)
                .setColor(0xffcfab00)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(App.gets(R.string.notification_smsg, true))
                .setContentText( text)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound( App.settings.sndapp? CoreApp.rawRes(R.raw.message) : null)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        createChannels();
        notificationManager.notify( MESSAGE_NOTIFICATION_ID_STORY, builder.build());
        // After posting, a StoryView.UpdateStory for this story is passed to G.get().summon.
        G.get().summon(4194304, new StoryView.UpdateStory(storyId, null));
    }

    /**
     * Blocks the calling thread while the avatar loads at 128 px and sets it as the large icon.
     */
    private static void setava( NotificationCompat.Builder builder, String url)
    {
        Bitmap ava = ImageProc.loadSync( url, 128, true);
        builder.setLargeIcon(ava);
    }

    private void showFriendshipNotification( String friendId, String altText, String avatar )
    {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(MESSAGE_NOTIFICATION_ID_FRIENDSHIP);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.velrorix.odigo." + Math.random() + Integer.MAX_VALUE);
        // With more than one chat pending, the intent targets "all" instead of this sender.
        if (nots.size() > 1)
            friendId = "all";
        intent.putExtra("friendId", friendId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, App.settings.sndapp? CHANNEL_DEFAULT : CHANNEL_MUTE)
                .setColor(0xffcfab00)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(App.gets(R.string.notification_msg_friendship, true))
                .setContentText( altText)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (App.settings.sndapp)
            builder.setDefaults(Notification.DEFAULT_ALL);
        else {
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            builder.setSound( null);
        }
        setava(builder, avatar);
        createChannels();
        notificationManager.notify( MESSAGE_NOTIFICATION_ID_FRIENDSHIP, builder.build());
    }

    private void showLikeNotification( String friendId, String altText, String avatar, int msgid)
    {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(MESSAGE_NOTIFICATION_ID_LIKE);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.velrorix.odigo." + Math.random() + Integer.MAX_VALUE);
        intent.putExtra("like", true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, App.settings.sndapp? CHANNEL_DEFAULT : CHANNEL_MUTE)
                .setColor(0xffcfab00)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle( App.gets(msgid, true))
                .setContentText( altText)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (App.settings.sndapp)
            builder.setDefaults(Notification.DEFAULT_ALL);
        else {
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            builder.setSound(null);
        }
        setava(builder, avatar);
        createChannels();
        notificationManager.notify( MESSAGE_NOTIFICATION_ID_LIKE, builder.build());
    }

    private void updateNotification()
    {
        updateNotification(true);
    }
    /**
     * With upd true the old notification is cancelled, so the repost appears anew and may sound;
     * with upd false and a cached builder, notify updates it in place and stays silent. Example: A
     * with 2 messages and B with 1 give text "A (2), B (1)" and a title from notification_chats
     * filled with 3 and 2.
     */
    public static void updateNotification( boolean upd /*true to brign on top*/)
    {
        NotificationManager nmgr = (NotificationManager)App.ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        if (upd || msgNotBuilder == null) {
            nmgr.cancel(MESSAGE_NOTIFICATION_ID);
        }
        // An empty list only cancels (when upd is set or no builder is cached) and posts nothing.
        if (nots.size() == 0)
            return;

        Intent intent = new Intent(App.ctx(), MainActivity.class);
        intent.setAction("com.velrorix.odigo." + Math.random() + Integer.MAX_VALUE);
        if (nots.size() > 1)
            intent.putExtra("friendId", "all");
        else
            intent.putExtra("friendId", nots.get(0).fid);
        PendingIntent pending = PendingIntent.getActivity(App.ctx(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        StringBuilder title = new StringBuilder();
        StringBuilder text = new StringBuilder();
        int ncnt = 0;
        int totcnt = 0;
        for (IMNotification inot : nots) {
            totcnt += inot.n;
            ++ncnt;
            if (text.length() > 0)
                text.append(", ");
            text.append(inot.title).append(" (").append(inot.n + ")");
        }
        if (ncnt > 1)
            title.append(Utils.replacer(App.gets(R.string.notification_chats, true), "" + totcnt, "" + ncnt));
        else
            title.append( Utils.replacer( App.gets(R.string.notification_chat, true), "" + totcnt));

        String curCh;
        if (App.settings.sndapp)
            curCh = CHANNEL_MESSAGE;
        else
            curCh = CHANNEL_MUTE;
        // The content intent is set only when the builder is made, which is why callers drop
        // msgNotBuilder when the single-or-many target changes.
        if (msgNotBuilder == null || msgNotBuildermContext != App.ctx() || !Bench.same(msgNotBuilderCh, curCh)) {
            msgNotBuildermContext = App.ctx();
            msgNotBuilderCh = curCh;
            msgNotBuilder = new NotificationCompat.Builder(App.ctx(), curCh)
                    .setColor(0xffcfab00)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setContentIntent(pending);
        }

        if (upd && App.settings.sndapp) {
            msgNotBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            Uri soundUri = Uri.parse("android.resource://" + App.ctx().getPackageName() + "/" + R.raw.notification);
            msgNotBuilder.setSound(soundUri);
            msgNotBuilder.setOnlyAlertOnce(true); // sound doesn't appear too often
        }
        else {
            msgNotBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            msgNotBuilder.setSound(null);
        }
        msgNotBuilder.setContentTitle( title.toString());
        msgNotBuilder.setContentText( text.toString());
        msgNotBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        Bitmap ava = null;
        // Only a single sender gets an avatar; with several, null clears any icon left on the
        // reused builder.
        if (nots.size() == 1)
            ava = ImageProc.loadSync( nots.get(0).ava, 128, true);
        msgNotBuilder.setLargeIcon(ava);
        createChannels();
        nmgr.notify(MESSAGE_NOTIFICATION_ID, msgNotBuilder.build());
    }
}
