/*
 * Carries the app's chat messages and account and contact control data over MQTT through a Paho
 * MqttAndroidClient. setUp stores provider, username and password once; connect opens the client
 * with them, and on success it subscribes to the account's message-receive and iq topics,
 * publishes a resend request on its notification topic and sends a local connect-success
 * broadcast. Incoming payloads reach BaseTransportMqttCallback.messageArrived, which decodes them
 * by topic prefix and passes them to onMessageTopic (chat, handed to CoreService) or onIqTopic
 * (profile, introduction, withdraw, lockout, email auth, roster groups). Every access to the
 * client is serialized on mMqttLock, and a static flag marks a connect in flight so that further
 * connect calls return false until it settles.
 */
package com.renvetro.ss.teamnote_chatt.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.manager.GroupManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.service.core.Roster;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.jivesoftware.smack.packet.Message;

public class MQTTManager {

    private static final String TAG = "MQTTManager";
    private static final int MAX_CONNECT_RETRY = 3;

    /**
     * Static, so every instance's client shares one in-memory store for in-flight QoS state, which
     * does not outlive the process.
     */
    private static final MemoryPersistence sMemoryPersistence = new MemoryPersistence();
    /**
     * Set true when a connect request is issued and cleared by the connect listener's success or
     * failure or by a thrown MqttException; the constructor creates it once and reset replaces it.
     */
    private static AtomicBoolean sIsConnecting;

    /**
     * Guards every read, creation and nulling of mMqttClient.
     */
    private final Object mMqttLock = new Object();
    /**
     * Attached to the client in mqtt_connect and detached in mqtt_disconnect; it receives
     * lost-connection, incoming-message and delivery events.
     */
    private final BaseTransportMqttCallback mMqttCallback = new BaseTransportMqttCallback();
    /**
     * Shared by subscribe, publish and reset's disconnect; it only logs, so failures of those
     * calls show up only in the log.
     */
    private final BaseTransportMqttActionListener mMqttActionListener = new BaseTransportMqttActionListener();

    private App mApp;
    private CoreService mCoreService;
    private Handler mHandler;

    /**
     * Null until setUp receives a bundle with all three values non-empty; while it is null,
     * connect, sendMessage and sendReceive return false and group or party addresses on incoming
     * messages are not rewritten.
     */
    private Options mOptions;

    /**
     * Created by the first mqtt_connect and reused across reconnects until mqtt_disconnect sets it
     * back to null.
     */
    private MqttAndroidClient mMqttClient = null;

    /**
     * Completion listener used only by connect(); the broadcasts it sends are the only place where
     * the real outcome of a connect attempt becomes visible.
     */
    private IMqttActionListener mqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            Logger.dbg(TAG, "#mqtt_connect | success");
            // Cleared before the subscriptions so that connect() accepts a new attempt once this
            // one has settled.
            sIsConnecting.set(false);
            // For example, username "alice@host" gives "alice" followed by the fixed domain that
            // Utils appends.
            String jid = Utils.parseJid(mOptions.username);
            // the account's own person record (its vCard), kept as every other person's
            mCoreService.updPersonAsync(jid, false);
            String topic = Utils.topicMessageRecv(jid);
            // The "+" level in /message/{jid}/recv/+ matches any one sender, so this single QoS 2
            // subscription covers messages from every sender.
            mqtt_subscribe(topic);
            topic = Utils.topicIq(jid);
            mqtt_subscribe(topic);
            // request resend on notification : {jid}
            topic = Utils.topicNotification(jid);

            // The resend request carries only a type field and no message id; it goes out at QoS 2
            // through the same client as the subscriptions above.
            BaseMap ntfMap = new NtfMap().setType(NtfMap.TYPE_RESEND);
            MqttMessage publishMessage = new MqttMessage();
            publishMessage.setQos(2);
            publishMessage.setPayload(ntfMap.toMsgPack());
            mqtt_publish(topic, publishMessage);

            // send mqtt connect success broadcast.
            Intent intent = new Intent();
            intent.setAction(TransportConst.ACTION_MQTT_CONNECT_SUCCESS);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mApp);
            // sendBroadcastSync runs the registered receivers before onSuccess returns, on this
            // callback's thread.
            localBroadcastManager.sendBroadcastSync(intent);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            Logger.dbg(TAG, "#mqtt_connect | failure");
            // The client is kept after a failure, so the next mqtt_connect reuses it rather than
            // building a new one.
            sIsConnecting.set(false);

            // send mqtt connect failure broadcast.
            Intent intent = new Intent();
            intent.setAction(TransportConst.ACTION_MQTT_CONNECT_FAILURE);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mApp);
            localBroadcastManager.sendBroadcastSync(intent);
        }
    };

    /**
     * The context is reduced to its application context and cast to App, so the app's Application
     * class must be App or a ClassCastException is thrown; new Handler() needs a Looper on the
     * calling thread.
     */
    public MQTTManager(Context context, CoreService coreService) {
        mApp = (App)context.getApplicationContext();
        mCoreService = coreService;
        mHandler = new Handler();
        if(sIsConnecting == null) {
            sIsConnecting = new AtomicBoolean(false);
        }
    }

    /**
     * Only the first usable bundle takes effect; later calls are ignored until reset clears
     * mOptions. If Options.newInstance returns null, mOptions stays null and a later setUp can
     * still fill it.
     */
    public void setUp(Bundle options) {
        if(mOptions == null) {
            Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
            mOptions = Options.newInstance(options);
        }
    }

    public boolean isConnected() {
        return mqtt_isConnected();
    }

    /**
     * Returns true only when a connect request was issued; whether it succeeded is reported
     * asynchronously through mqttActionListener.
     */
    public boolean connect() {
        if(sIsConnecting.get()) {
            return false;
        }

        if(mOptions == null) {
            return false;
        }

        return mqtt_connect(mOptions.provider,
                mOptions.username,
                mOptions.password,
                mqttActionListener);
    }

    /**
     * Acts only while connected; mqtt_disconnect also discards the client, so the next connect
     * builds a fresh one.
     */
    public void disconnect() throws RemoteException {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        if(mqtt_isConnected()) {
            mqtt_disconnect(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Logger.dbg(TAG, "#mqtt_disconnect | success");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Logger.dbg(TAG, "#mqtt_disconnect | failure");
                }
            });
        }
    }

    /**
     * The sender is always forced to the account's own jid, whatever params holds. params must
     * include a "to" value, or the replace call throws NullPointerException. The return value
     * tells only whether a client existed.
     */
    public boolean sendMessage(Map params) throws RemoteException {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        if(mOptions == null)
            return false;

        String username = mOptions.username;

        MsgMap messageMap = new MsgMap().fromMap(params);
        messageMap.setFromJid(Utils.parseJid(username));

        String fromJid = messageMap.getFromJid();
        String toJid = messageMap.getToJid();
        String newToJid = toJid.replace("@broadcast.", "@");
        messageMap.setToJid(newToJid);

        String topic = Utils.topicMessageSend(newToJid, fromJid);
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName() + " | topic = " + topic);

        byte[] payload = messageMap.toMsgPack();
        MqttMessage publishMessage = new MqttMessage(payload);
        // QoS 1 means at least once, so the receiving side may see the same message twice.
        publishMessage.setQos(1);

        return mqtt_publish(topic, publishMessage);
    }

    /**
     * Publishes a "received" receipt carrying msgId to the account's own notification topic at QoS
     * 1; it returns false when setUp has not succeeded or no client exists.
     */
    public boolean sendReceive(String msgId) throws RemoteException {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        if(mOptions == null)
            return false;

        String username = mOptions.username;
        String jid = Utils.parseJid(username);

        String topic = Utils.topicNotification(jid);
        BaseMap ntfMap = new NtfMap().setMsgId(msgId).setType(NtfMap.TYPE_RECEIVED);
        MqttMessage publishMessage = new MqttMessage();
        publishMessage.setQos(1);
        publishMessage.setPayload(ntfMap.toMsgPack());
        return mqtt_publish(topic, publishMessage);
    }

    /*
     * MqttClient
     */
    private boolean mqtt_isConnected() {
        boolean isConnected = false;
        synchronized (mMqttLock) {
            if(mMqttClient != null) {
                try {
                    isConnected = mMqttClient.isConnected();
                } catch (Exception e) { /* eat it */ }
            }
        }
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName() + " | result = " + isConnected);

        return isConnected;
    }

    /**
     * Returns false when a connect is already in flight or when connect throws MqttException, in
     * which case the flag is cleared again. Otherwise the client is built on first use, with the
     * server URI from Api.toServer(provider) and mOptions.username as the client id, and the
     * connect is issued asynchronously.
     */
    private boolean mqtt_connect(String provider, String username, String password, IMqttActionListener action) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName() + " | now on connecting = " + sIsConnecting.get());

        if(sIsConnecting.get()) {
            return false;
        }

        synchronized (mMqttLock) {
            sIsConnecting.set(true);

            if(mMqttClient == null) {
                MqttAndroidClient client = new MqttAndroidClient(mApp, Api.toServer(provider), mOptions.username, sMemoryPersistence);
                // The callback is attached before connecting so that messages arriving right after
                // the subscriptions reach messageArrived.
                client.setCallback(mMqttCallback);
                mMqttClient = client;
            }

            try {
                MqttConnectOptions options = new MqttConnectOptions();
                options.setUserName(username);
                // password must be non-null here; Options only holds non-empty values.
                options.setPassword(password.toCharArray());
                mMqttClient.connect(options, null, action);
            } catch (MqttException e) {
                e.printStackTrace();
                sIsConnecting.set(false);
                return false;
            }

            return true;
        }
    }

    /**
     * Even when the disconnect call throws, the client is unregistered, detached and dropped, so
     * no later call uses it. The disconnect itself is asynchronous, and its listener may fire
     * after mMqttClient is already null.
     */
    private void mqtt_disconnect(IMqttActionListener action) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        synchronized (mMqttLock) {
            if (mMqttClient == null) {
                return;
            }
            try {
                if (mMqttClient.isConnected()) {
                    mMqttClient.disconnect(null, action);
                }
            } catch (IllegalArgumentException | MqttException e) { /* eat it */
            }
            // Releases the Android service binding and receiver that MqttAndroidClient holds.
            mMqttClient.unregisterResources();
            mMqttClient.setCallback(null);
            mMqttClient = null;
        }
    }

    /**
     * Subscribes at QoS 2. Returns false only when there is no client, because MqttException is
     * swallowed.
     */
    private boolean mqtt_subscribe(String topic) {
        synchronized (mMqttLock) {
            if (mMqttClient == null) {
                return false;
            }
            IMqttActionListener action = mMqttActionListener;
            try {
                IMqttToken token = mMqttClient.subscribe(topic, 2, null, action);
                Logger.dbg(TAG, "#mqtt_subscribe messageId=" + token.getMessageId());
            } catch (MqttException e) {/* eat it */
            }
            return true;
        }
    }

    /**
     * Uses the QoS set on the message. As with subscribe, false means only that there was no
     * client.
     */
    private boolean mqtt_publish(String topic, MqttMessage message) {
        synchronized (mMqttLock) {
            if (mMqttClient == null) {
                return false;
            }
            IMqttActionListener action = mMqttActionListener;
            try {
                IMqttToken token = mMqttClient.publish(topic, message, null, action);
                Logger.dbg(TAG, "#mqtt_publish messageId=" + token.getMessageId());
            } catch (MqttException e) {/* eat it */
            }
            return true;
        }
    }

    /*
     * MessageTopicDevice =========================================================================
     */
    public void onMessageTopic(Map params) throws RemoteException {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        MsgMap messageMap = new MsgMap().fromMap(params);

        String mtype = messageMap.getMsgType();
        Options options = mOptions;
        if(MsgMap.MTYPE_MESSAGE.equals(mtype) && options != null) {
            String jid = Utils.parseJid(options.username);
            if(jid.equals(messageMap.getFromJid())) {
                // 送信に対するレスポンス
                mCoreService.updMessage(messageMap);
            } else {
                // 受信時

                // build message
                Message message = new Message(messageMap.getToJid(),Message.Type.fromString(messageMap.getType()));
                message.setFrom(messageMap.getFromJid());
                message.setBody(messageMap.getBody());
                for(String key : messageMap.getPropertyNames()) {
                    // Empty property keys are dropped; friend-property keys are copied without
                    // that check.
                    if(!TextUtils.isEmpty(key))
                        message.setProperty(key, messageMap.getProperty(key));
                }
                for(String key : messageMap.getFriendPropertyNames()) {
                    message.setFriendProperty(key, messageMap.getFriendProperty(key));
                }

                // build parameter
                Date timestamp = messageMap.getTimestamp();
                // A payload without a timestamp is stamped with the local time of arrival, and a
                // missing resend flag counts as false.
                if(timestamp == null) {
                    timestamp = new Date();
                }
                Boolean resend = messageMap.isResend();
                if(resend == null) {
                    resend = Boolean.FALSE;
                }

                // proc message
                mCoreService.procMessage(message, timestamp, resend, messageMap.getMsgId());
            }
        }
    }

    /*
     * Iq =========================================================================================
     */
    public void onIqTopic(Map params) throws RemoteException {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        IqMap iqMap = new IqMap().fromMap(params);

        if(iqMap.containVCard()) {
            // vCard

            // 1st: parse params

            String fromId = iqMap.getFromJid();
            String nickname = iqMap.getVCard().getNickname();
            String binval = iqMap.getVCard().getPhotoBinval();
            iqMap.getVCard().getBirthday();
            iqMap.getVCard().getSex();

            String imagePath = null;
            byte[] data = null;
            // A malformed Base64 photo makes Base64.decode throw IllegalArgumentException, which
            // leaves this method. imagePath stays null, so the person is updated from the raw
            // bytes.
            if(!TextUtils.isEmpty(binval)) {
                data = Base64.decode(binval, Base64.DEFAULT);
            }

            // 2nd: update person, and send broadcast to contact handler

            boolean changed = mCoreService.updPersonByData(fromId, nickname, imagePath, data);
            if(changed) {
                Intent contactUpdated = new Intent(App.ACTION_CONTACT_UPDATED);
                // Only this branch names the changed user in EXTRA_USERS; the introduction and
                // withdraw broadcasts carry no extra.
                contactUpdated.putExtra(App.EXTRA_USERS, new String[]{ fromId });
                // send to local receiver
                LocalBroadcastManager.getInstance(mCoreService.getApplicationContext()).sendBroadcast(contactUpdated);
            }

            // FIXME: Not use birthday and sex now
        }
        else if (iqMap.containIntroduction()) {
            // introduction

            String fromId = iqMap.getFromJid();
            String introduction = iqMap.getIntroduction();

            boolean changed = mCoreService.updateIntroduction(fromId, introduction);
            if(changed) {
                Intent contactUpdated = new Intent(App.ACTION_CONTACT_UPDATED);
                LocalBroadcastManager.getInstance(mCoreService.getApplicationContext()).sendBroadcast(contactUpdated);
            }

        }
        else if (iqMap.containWithdraw()) {
            // withdraw

            String fromId = iqMap.getFromJid();
            // The contact-updated broadcast and the member-leave request are sent only when
            // delContact2 reports a removal.
            boolean ret = mCoreService.delContact2(fromId);
            if(ret) {
                Intent contactUpdated = new Intent(App.ACTION_CONTACT_UPDATED);
                LocalBroadcastManager.getInstance(mCoreService.getApplicationContext()).sendBroadcast(contactUpdated);
                sendMemberLeave();
            }
        }
        else if (iqMap.isTypeLockout()) {
            // A lockout payload makes CoreService disconnect asynchronously.
            mCoreService.disconnectAsync();
        }
        else if (iqMap.isTypeEmailAuth()) {
            String emailAuth = iqMap.getAuthedEmail();

            // The authenticated address replaces the stored email, and the temporary email is
            // cleared before receivers are told.
            mApp.setUserEmail(emailAuth);
            mApp.setUserTmpEmail("");

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mApp);
            Intent intent = new Intent(App.ACTION_EMAIL_AUTHORIZED);
            localBroadcastManager.sendBroadcast(intent);
        }
        else if(iqMap.containQuery()) {
            // For each query entry, the roster entry's groups are replaced and a full roster sync
            // is queued, so a payload with three entries queues three syncs. Any exception stops
            // the remaining entries and is only printed.
            try {
                List<IqMap.QueryMap> queries = iqMap.getQuery();
                for(IqMap.QueryMap query : queries) {

                    // start group name
                    String groupId = query.getJid();
                    List<String> groups = query.getGroup();
                    Roster.getInstance()._updateRosterEntery(groupId, null, null, groups);

                    mCoreService.syncAllRosterAsync();

                    /*
                     * @ In case of group withdraw
                     */
                    if(query.getAction() != null) {
                        // Only the exact action "remove" erases the group locally and broadcasts
                        // ACTION_GROUP_WITHDRAW with its id.
                        if(query.getAction().equals("remove")) {
                            // local broadcast
                            Intent intent = new Intent(App.ACTION_GROUP_WITHDRAW);
                            intent.putExtra(App.EXTRA_GROUP, groupId);
                            GroupManager.getInstance(mCoreService.getApplicationContext()).erase(groupId);
                            LocalBroadcastManager.getInstance(mCoreService.getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The action string is defined only here, so receivers must register this same literal.
     */
    private void sendMemberLeave() {
        final String ACTION_MEMBER_LEAVE_REQUEST = "member-leave-request";

        Intent intent = new Intent(ACTION_MEMBER_LEAVE_REQUEST);
        LocalBroadcastManager.getInstance(mCoreService.getApplicationContext()).sendBroadcast(intent);
    }

    /*
     * Options
     */
    public void reset() {
        mqtt_disconnect(mMqttActionListener);
        mOptions = null;
        sIsConnecting = new AtomicBoolean(false);
    }

    /**
     * An immutable set of connection credentials. newInstance returns null for a null bundle or
     * for any missing or empty value; for example, a bundle with provider and username but an
     * empty password gives null.
     */
    protected static class Options {
        protected final String provider;
        protected final String username;
        protected final String password;

        private Options(String provider, String username, String password) {
            this.provider = provider;
            this.username = username;
            this.password = password;
        }

        public static Options newInstance(Bundle b) {
            if(b == null)
                return null;

            String provider = b.getString(TransportConst.SETUP_OPTIONS_PROVIDER);
            String username = b.getString(TransportConst.SETUP_OPTIONS_USERNAME);
            String password = b.getString(TransportConst.SETUP_OPTIONS_PASSWORD);

            if(!TextUtils.isEmpty(provider) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
                return new Options(provider, username, password);

            return null;
        }
    }

    /**
     * connectionLost only logs, and this class makes no reconnect attempt itself.
     */
    protected class BaseTransportMqttCallback implements MqttCallback {

        @Override
        public void connectionLost(Throwable cause) {
            Logger.dbg(TAG, "#connectionLost");
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            Logger.dbg(TAG, "#messageArrived| topic=" + topic + ", message=" + message);

            if(TextUtils.isEmpty(topic))
                return;

            if(Utils.isTopicMessage(topic)) {
                byte[] payload = message.getPayload();
                MsgMap map = new MsgMap().fromMsgPack(payload);

                // A message without a message id is dropped before any processing.
                if(TextUtils.isEmpty(map.getMsgId()))
                    return;

                // messages addressed to a group or party are delivered as addressed to own jid
                if(mOptions != null) {
                    String to = map.getToJid();
                    // The prefix test is case-sensitive and runs only after setUp; for example,
                    // "group.x@host" is replaced with the account's own jid.
                    if (to != null && (to.startsWith("group.") || to.startsWith("party."))) {
                        String myId = Utils.parseJid(mOptions.username);
                        map.setToJid(myId);
                    }
                }

                // recv
                onMessageTopic(map.toMap());

            } else if (Utils.isTopicIq(topic)) {
                byte[] payload = message.getPayload();
                BaseMap map = new IqMap().fromMsgPack(payload);

                // recv
                onIqTopic(map.toMap());
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Logger.dbg(TAG, "#deliveryComplete| messageId=" + token.getMessageId());
        }
    }

    protected class BaseTransportMqttActionListener implements IMqttActionListener {

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            Logger.dbg(TAG, "#mqtt:onSuccess| asyncActionToken=" + asyncActionToken);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            Logger.dbg(TAG, "#mqtt:onFailure| asyncActionToken=" + asyncActionToken);
        }
    }
}
