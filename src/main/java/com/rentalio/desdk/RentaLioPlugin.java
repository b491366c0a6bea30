/*
 * Connects the web layer to a calling SDK through the PLController singleton. The methods that
 * take an IWebview and a JSONArray are entry points for the web side. Each reads its callback id
 * from index 0 and its other arguments from later indices, calls the controller, and answers
 * through JSUtil.execCallback. Most of them reply "1" as soon as the controller call returns;
 * getSIPStatus, acceptIncomingCall, the audio queries and setPermission reply from callbacks
 * instead. Several pieces of state carry over between calls: the account id stored by the listener
 * that registerAllAccount installs, the wake lock taken in initialize, and the notification
 * counter that createLocalMsg uses.
 */
package com.rentalio.desdk;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.HBuilder.integrate.SDK_Runtime;
import com.nostra13.dcloudimageloader.utils.L;
import com.rentalio.desdk.util.NotificationUtils;
import com.rentalio.desdk.util.Permission;
import com.putiannst.app.moshare.R;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rentalio.sdk.hiphone.PLController;
import rentalio.sdk.hiphone.evnt.BroadcastEventEmitter;
import rentalio.sdk.hiphone.i.RentaLioListener;

public class RentaLioPlugin extends StandardFeature {
    private final String TAG = RentaLioPlugin.class.getSimpleName();
    /**
     * Account id last reported by the account-state listener set in registerAllAccount. It is null
     * until that listener fires, and getSIPStatus and makeOutgoingCall pass it to the controller
     * as it is.
     */
    private String mAccountID;
    /**
     * Partial wake lock created by initialize and replaced on each later initialize call.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Next notification id for createLocalMsg. It starts at 1 and grows by one per call, so each
     * local message in this process gets a new id.
     */
    private int notification_flag=1;

    /**
     * Runtime lifecycle hook that only logs. All SDK setup waits for initialize.
     */
    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {

        Log.e(TAG, "onStart");

    }

    //初始化
    public void initialize(IWebview webView, JSONArray array) {
        // Keeps the screen on while this activity's window is visible. The flag is set again on
        // each initialize call.
        webView.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.e(TAG, "initialize");
        // Hands the hosting activity to the controller singleton, which the later entry points all
        // reach through getInstance, and turns on SDK debug mode.
        PLController.getInstance().Init(webView.getActivity()).setDebug(true);
        //关闭响铃
        PLController.getInstance().isOpenRing(false);
        // Index 0 of the argument array is the callback id in every entry point. optString gives
        // "" when the index is missing.
        final String callId = array.optString(0);
        //键盘弹出时平移布局
        webView.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );
        // The reply goes out before the wake lock is taken. Each call to initialize releases the
        // wake lock of the call before, then creates and acquires a fresh partial one.
        JSUtil.execCallback(webView, callId, "1", JSUtil.OK, false);
        //获取系统服务的
        PowerManager pm = (PowerManager) webView.getActivity().getSystemService(Context.POWER_SERVICE);
        //保持CPU运行的
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rentalio");
        //加锁的  这里没有关闭
        wakeLock.acquire();
    }
    //注册所有账户
    public void registerAllAccount(IWebview webView, JSONArray array) {
        Log.e(TAG, "registerAllAccount");
        final String callId = array.optString(0);
        //账户状态监听
        PLController.getInstance().Account().setOnAccountListener(new RentaLioListener.OnAccountStateListener() {

            @Override
            public void Listener(String accountID, String codeMsg) {

                // Only the id is kept and codeMsg is dropped. Each report overwrites the last, so
                // with several accounts the most recent reporter is the one later calls use.
                mAccountID = accountID;
            }
        });
        PLController.getInstance().registAll();
        // The reply is sent without waiting for the listener to fire.
        JSUtil.execCallback(webView, callId, "1", JSUtil.OK, false);
    }
    //注销所有账户
    public void removeAllAccount(IWebview webView, JSONArray array) {
        Log.e(TAG, "removeAllAccount");
        final String callId = array.optString(0);
        PLController.getInstance().unRegisterAccounts();
        JSUtil.execCallback(webView, callId, "1", JSUtil.OK, false);
    }
    //注册账户
    public void addAccount(IWebview webView, JSONArray array) {
        // Argument layout: 0 callback id, 1 user name, 2 password, 3 domain, 5 client id. Index 4
        // is not read.
        final String callId = array.optString(0);
        final String userName = array.optString(1);
        final String password = array.optString(2);
        final String domain = array.optString(3);
        final String clientId = array.optString(5);
        // The log line carries the user name and domain but not the password.
        Log.e(TAG, String.format("addAccount userName=%s, domain=%s", userName, domain));
        // The user name also serves as the account name and display name, and the app type is
        // fixed.
        PLController.getInstance().Account().username(userName).password(password).domain(domain).accName(userName).displayName(userName).clientId(clientId)
                .appType("WeTalkUCPro")
                .add();
        JSUtil.execCallback(webView, callId, "1", JSUtil.OK, false);
    }

    /**
     * 获取账户注册状态
     */
    public void getSIPStatus(IWebview mWebView, JSONArray array) {
        final String sipStatusCallId = array.optString(0);
        // addr is read only for the log line below.
        final String addr = array.optString(1);
        Log.e(TAG, String.format("getSIPStatus addr=%s", addr));
        // Asks for the state of the account whose id the listener stored last. The reply is sent
        // from inside the callback as a JSON string such as {"status": ...}.
        PLController.getInstance().getAccountState(mAccountID, status -> {
            Log.e(TAG, "getSIPStatus return" + status);
            JSONObject jsonObjects = new JSONObject();
            try {
                jsonObjects.put("status", status);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSUtil.execCallback(mWebView, sipStatusCallId, jsonObjects.toString(), JSUtil.OK, false);
        });
    }

    public void makeOutgoingCall(IWebview mWebView, JSONArray array) {
        final String callId = array.optString(0);
        // Argument layout: 0 callback id, 1 number to dial, 2 domain.
        final String number = array.optString(1);
        final String domain = array.optString(2);
        // The log's accountId label prints the domain argument. The call itself is placed from
        // mAccountID.
        Log.i(TAG, String.format("makeOutgoingCall number=%s, accountId=%s", number, domain));
        PLController.getInstance().makeCall(mAccountID, number);
        JSUtil.execCallback(mWebView, callId, "1", JSUtil.OK, false);
    }

    public void hangupByUuid(IWebview mWebView, JSONArray array) {
        final String callId = array.optString(0);
        // The uuid names which call to end. It is the same value acceptIncomingCall reports as
        // "uuid".
        final String uuid = array.optString(1);
        Log.i(TAG, String.format("hangupByUuid callId=%s", uuid));
        PLController.getInstance().handUpCall(uuid);
        JSUtil.execCallback(mWebView, callId, "1", JSUtil.OK, false);
    }

    public void hangupAll(IWebview mWebView, JSONArray array) {
        Log.i(TAG, "hangupAll");
        final String callId = array.optString(0);
        // Ends every call the controller holds, so no uuid is read.
        PLController.getInstance().handUpAllCall();
        JSUtil.execCallback(mWebView, callId, "1", JSUtil.OK, false);
    }

    public void rejectIncomingCall(IWebview mWebView, JSONArray array) {
        final String callId = array.optString(0);
        final String uuid = array.optString(1);
        Log.i(TAG, String.format("rejectIncomingCall callId=%s", uuid));
        // Rejecting goes through the controller's unAcceptCall with the call's uuid.
        PLController.getInstance().unAcceptCall(uuid);
        JSUtil.execCallback(mWebView, callId, "1", JSUtil.OK, false);
    }

    public void acceptIncomingCall(final IWebview mWebView, JSONArray array) {
        final String callId = array.optString(0);
        final String uuid = array.optString(1);
        Log.i(TAG, String.format("acceptIncomingCall callId=%s", uuid));
        // The reply is sent from the state callback, so the web side hears back only once the
        // controller reports a state for the accepted call.
        PLController.getInstance().acceptCall(uuid, new RentaLioListener.CallStates() {
            @Override
            public void OnState(String linphoneAccountsInfo, String callID, String code, String codeMsg, String number, String callToken) {
                JSONObject json = new JSONObject();
                try {
                    // Field mapping into the reply: codeMsg becomes otherNumber, code becomes
                    // callStatus, and callID becomes uuid.
                    json.put("otherNumber", codeMsg);
                    json.put("callStatus", code);
                    json.put("uuid", callID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String result = json.toString();
                Log.i(TAG, String.format("acceptIncomingCall result=%s", result));
                JSUtil.execCallback(mWebView, callId, result, JSUtil.OK, false);
            }
        });
    }

    public void switchAudioDevice(final IWebview mWebView, JSONArray array) {
        final String callId = array.optString(0);
        final String targetDevice = array.optString(1);
        Log.i(TAG, String.format("switchAudioDevice target=%s", targetDevice));
        // The device string is passed through as it is. changeToDefaultAudioDevice sends
        // "speaker", "receiver" or a Bluetooth device name.
        PLController.getInstance().setAudioModel(targetDevice);
        JSUtil.execCallback(mWebView, callId, "1", JSUtil.OK, false);
    }

    public void muteCall(IWebview mWebView, JSONArray array) {
        final String callId = array.optString(0);
        final String uuid = array.optString(1);
        Log.i(TAG, String.format("muteCall callId=%s", uuid));
        // Only the call uuid is passed, so the mute state is left to the controller.
        PLController.getInstance().setMicrophoneMute(uuid);
        JSUtil.execCallback(mWebView, callId, "1", JSUtil.OK, false);
    }

    public void getAllAudioDevice(final IWebview mWebView, JSONArray array) {
        final String callId = array.optString(0);
        final String uuid = array.optString(1);
        Log.i(TAG, String.format("getAllAudioDevice callId=%s", uuid));
        PLController pc = PLController.getInstance();
        // Shared by both callbacks below, so the duration added later lands in the same object as
        // the audio fields.
        final JSONObject json = new JSONObject();
        pc.getAudioInfo((info, audio_is_blue, bluename,audio_is_receiver) -> {
            Log.i(TAG,"==getAudioInfo info==="+info);
            JSONArray blueToothList = null;
            try {
                blueToothList = new JSONArray();
                // The list always holds exactly one entry, bluename, whatever hasBlueTooth says.
                blueToothList.put(bluename);
                json.put("hasBlueTooth", audio_is_blue?"1":"0");
                json.put("blueToothList", blueToothList);
                json.put("currentAudioDevice", info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With no uuid there is no call to time, so the reply goes out without a duration
            // field.
            if (TextUtils.isEmpty(uuid)) {
                JSUtil.execCallback(mWebView, callId, json.toString(), JSUtil.OK, false);
            } else {
                pc.getCalltime(uuid, (times) -> {
                    try {
                        // Call time arrives in milliseconds and is cut to whole seconds by integer
                        // division, so 65432 becomes 65.
                        json.put("duration", times / 1000L);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String result = json.toString();
                    Log.i(TAG, String.format("getAllAudioDevice result=%s", result));
                    JSUtil.execCallback(mWebView, callId, result, JSUtil.OK, false);
                });
            }
        });
    }

    public void sendDTMF(IWebview mWebView, JSONArray array) {
        final String callId = array.optString(0);
        final String uuid = array.optString(1);
        final String num = array.optString(2);
        Log.i(TAG, String.format("sendDTMF callId=%s, digists=%s", uuid, num));
        // The whole digit string goes to the controller in one call.
        PLController.getInstance().sendDtmf(uuid, num);
        JSUtil.execCallback(mWebView, callId, "1", JSUtil.OK, false);
    }

    public void getSDKLogs(IWebview mWebView, JSONArray array) {
        final String callId = array.optString(0);
        // email is only logged. url, module and appVersion are what reach upLoadLog, and the reply
        // does not wait for the upload.
        final String email = array.optString(1);
        final String url = array.optString(2);
        final String module = array.optString(3);
        final String appVersion = array.optString(4);
        Log.i(TAG, String.format("getSDKLogs email=%s, url=%s, module=%s, appVersion=%s", email, url, module, appVersion));
        PLController.getInstance().upLoadLog(url, module, appVersion);
        JSUtil.execCallback(mWebView, callId, "1", JSUtil.OK, false);
    }

    public void addLog(IWebview mWebView, JSONArray array) {
        final String callId = array.optString(0);
        final String msg = array.optString(1);
        // Writes the web page's message to logcat under this class's tag and does nothing else.
        Log.i(TAG, String.format("APP UI msg=%s", msg));
        JSUtil.execCallback(mWebView, callId, "1", JSUtil.OK, false);
    }

    public void isEarphoneConnected(final IWebview mWebView, JSONArray array) {
        final String callId = array.optString(0);
        PLController.getInstance().getAudioInfo((info, audio_is_blue, bluename,audio_is_receiver) -> {
            // Reply codes: "2" means receiver, "3" means Bluetooth, "1" means neither. Receiver is
            // checked first, so when both flags are true the answer is "2".
            if(audio_is_receiver){
                JSUtil.execCallback(mWebView, callId, "2", JSUtil.OK, false);
            }else{
                if(audio_is_blue){
                    JSUtil.execCallback(mWebView, callId, "3", JSUtil.OK, false);
                }else{
                    JSUtil.execCallback(mWebView, callId, "1", JSUtil.OK, false);
                }
            }
        });
    }
    /**
     * Static, so it can run without a plugin instance. It posts a high-priority notification whose
     * intent targets SDK_Runtime, then passes the context to the controller's onResume.
     */
    public static void onResumeComeCall(Context context){
        Intent intent = new Intent(context, SDK_Runtime.class);
        // The 1 is the notification id, in the argument order createLocalMsg uses.
        NotificationUtils.send(context, intent, R.drawable.icon, "来电提醒", "来电提醒", Notification.PRIORITY_HIGH, 1, "1", "1");
        PLController.getInstance().onResume(context);
    }
    /**
     * 切换到默认音频设备
     */
    public void changeToDefaultAudioDevice(final IWebview mWebView, JSONArray array) {
        final String callId = array.optString(0);
        PLController.getInstance().getAudioInfo((info, audio_is_blue, bluename,audio_is_receiver) -> {
            // Device priority is Bluetooth, then receiver, then speaker. With both the Bluetooth
            // and receiver flags true the Bluetooth name wins. The chosen name is applied and also
            // sent back as the reply.
            String targetDevice = "speaker";
            if (audio_is_blue) {
                targetDevice = bluename;
            } else if( audio_is_receiver){
                targetDevice = "receiver";
            }
            PLController.getInstance().setAudioModel(targetDevice);
            JSUtil.execCallback(mWebView, callId, targetDevice, JSUtil.OK, false);
        });
    }
    //需要监听的sip状态
    public void getActions(final IWebview actionWebView, JSONArray array) {
        Log.e(TAG,"getActions");
        final String callId = array.optString(0);
        // Builds the nine broadcast action strings in a fixed order, so the web side can subscribe
        // to registration, call, stack and codec events.
        JSONArray mActions = new JSONArray();
        mActions.put(BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.REGISTRATION));
        mActions.put(BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.INCOMING_CALL));
        mActions.put(BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.CALL_STATE));
        mActions.put(BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.OUTGOING_CALL));
        mActions.put(BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.STACK_STATUS));
        mActions.put(BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.CODEC_PRIORITIES));
        mActions.put(BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.CODEC_PRIORITIES_SET_STATUS));
        mActions.put(BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.UN_REGISTRATION));
        mActions.put(BroadcastEventEmitter.getAction(BroadcastEventEmitter.BroadcastAction.CALL_RECORD_GENERATED));
        JSUtil.execCallback(actionWebView, callId, mActions.toString(), JSUtil.OK, false);
    }

    //权限申请
    public void setPermission(final IWebview actionWebView, JSONArray array) {
        final String callId = array.optString(0);
        final String str = array.optString(1);
        // Takes a comma-separated list matched exactly, with case and spaces significant.
        // "MICROPHONE,CAMERA" yields record_audio and camera, while "MICROPHONE, CAMERA" yields
        // only record_audio because " CAMERA" matches no case. Unknown names are skipped, and
        // repeated names are added again.
        String[] names = str.split(",");
        List<String> appOps = new ArrayList<String>();
        List<String> permission = new ArrayList<String>();
        for(int i=0;i<names.length;i++){
            switch (names[i]){
                case "MICROPHONE":
                    // Each name adds an app-op name to appOps and the runtime permission to
                    // permission. CONTACTS adds two of each.
                    appOps.add("android:record_audio");
                    permission.add("android.permission.RECORD_AUDIO");
                    break;
                case "EXTERNAL_STORAGE":
                    appOps.add("android:write_external_storage");
                    permission.add("android.permission.WRITE_EXTERNAL_STORAGE");
                    break;
                case "CAMERA":
                    appOps.add("android:camera");
                    permission.add("android.permission.CAMERA");
                    break;
                case "CONTACTS":
                    appOps.add("android:read_contacts");
                    appOps.add("android:write_contacts");
                    permission.add("android.permission.READ_CONTACTS");
                    permission.add("android.permission.WRITE_CONTACTS");
                    break;
            }
        }
        // When no name matched, the reply is "0" and no permission dialog is started.
        if(appOps.size()==0){
            JSUtil.execCallback(actionWebView, callId, "0", JSUtil.OK, false);
            return;
        }
        //调用权限
        Permission.Perm(actionWebView.getActivity(), new Permission.PermissionListener() {
            @Override
            public void ok() {
                JSUtil.execCallback(actionWebView, callId, "1", JSUtil.OK, false);
            }

            @Override
            public void no() {
                JSUtil.execCallback(actionWebView, callId, "0", JSUtil.OK, false);
            }
        }, appOps,permission);
    }

    /**
     * 退出
     */


    public void destroySDK(final IWebview actionWebView, JSONArray array) {
        L.e(TAG,"destroySDK");
        final String callId = array.optString(0);
        // A value of "1" ends the process. Any other value, including a missing one, relaunches
        // the app first.
        final String isDestory = array.optString(1);

        // Everything below runs only after the controller reports that its teardown is done.
        PLController.getInstance().onDestroy(() -> {
            //需要关闭webview关闭整个应用
            boolean iswebsdk=true;
            if(iswebsdk){
                if("1".equals(isDestory)){
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }else{
                    //重新启动应用
                    Intent intent = actionWebView.getActivity().getPackageManager().getLaunchIntentForPackage(actionWebView.getActivity().getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    actionWebView.getActivity().startActivity(intent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    //退出的时候释放
                    wakeLock.release();
                }
                JSUtil.execCallback(actionWebView, callId, "1", JSUtil.OK, false);
            }else{
                //需要关闭webview 回到h5
                JSUtil.execCallback(actionWebView, callId, "0", JSUtil.OK, false);
            }
         });
    }

    /**
     * Argument layout: 0 callback id, 1 title, 2 text, 3 click value, 4 num. This method posts a
     * notification with a fresh id from notification_flag and sends no callback.
     */
    public void createLocalMsg(final IWebview actionWebView, JSONArray array) {
        final String callId = array.optString(0);
        final String contentTitle = array.optString(1);
        final String contentText = array.optString(2);
        final String ClickIntent = array.optString(3);
        final String num = array.optString(4);
        Intent intent = new Intent(actionWebView.getContext(), SDK_Runtime.class);
        NotificationUtils.send(actionWebView.getActivity(), intent, R.drawable.icon, contentTitle, contentText, Notification.PRIORITY_HIGH, notification_flag++, ClickIntent, num);
    }


}
