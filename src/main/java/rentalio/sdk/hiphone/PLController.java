/*
 * Gives the host app one shared entry point to the softphone SDK and forwards each request to
 * other SDK objects. Most call and account methods hand off to the service returned by
 * LSdk.getInstance().getsys(), or to the PAccSet, PAccTSet, PCallSet, PVidSet and PLAudio helpers,
 * and keep no state of their own. The option setters write static fields of PLSysConfig, so every
 * user of that config sees the change. The only state held here is the Context saved by Init, so
 * Init must run before setLogWrite, setLogLv and upLoadLog, which otherwise silently do nothing.
 */
package rentalio.sdk.hiphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.io.File;

import rentalio.sdk.hiphone.ctr.PLAudio;
import rentalio.sdk.hiphone.evnt.BroadcastEventEmitter;
import rentalio.sdk.hiphone.i.RentaLioListener;
import rentalio.sdk.hiphone.sys.PLSysConfig;
import rentalio.sdk.hiphone.sys.function.LSdk;
import rentalio.sdk.hiphone.sys.function.LSdkc;
import rentalio.sdk.hiphone.sys.function.PAccSet;
import rentalio.sdk.hiphone.sys.function.PAccTSet;
import rentalio.sdk.hiphone.sys.function.PCallSet;
import rentalio.sdk.hiphone.sys.function.PVidSet;
import rentalio.sdk.hiphone.utils.L;
import rentalio.sdk.hiphone.utils.PLFileUtils;
import rentalio.sdk.hiphone.utils.PLUpload;

@Keep
public class PLController {
	private final String TAG = PLController.class.getSimpleName();
	public static PLController plSoftphoneKit = null;
	/**
	 * Assigned only by the Init overloads and stays null until one of them runs.
	 */
	private Context context;
	private String ACTION;

	/**
	 * Returns the one shared instance, creating it under a class lock on first use; the second
	 * null check inside the lock stops two threads that both saw null from each building an
	 * instance.
	 */
	public static PLController getInstance() {
		if (plSoftphoneKit == null) {
			synchronized (PLController.class) {
				if (plSoftphoneKit == null) {
					plSoftphoneKit = new PLController();
				}
			}
		}
		return plSoftphoneKit;
	}



    @Keep
	public LSdkc Init(Context activity) { // 初始化sdk
		// Keeps the context for later log setup and upload; each call builds, initializes and
		// returns a fresh LSdkc.
		context = activity;
		LSdkc sdk = new LSdkc();
		sdk.init(activity);
		return sdk;
	}

    @Keep
	public LSdkc Init(Activity activity, RentaLioListener.OnInitSDKListener onInitSDKListener) { //初始化sdk带账号配置
		// Same as the plain Init, but the listener is handed to LSdkc.init along with the
		// activity.
		context = activity;
		LSdkc sdk = new LSdkc();
		sdk.init(activity, onInitSDKListener);
		return sdk;
	}

    @Keep
	public PLController setLogWrite(boolean iswrite) { //是否打开日志
		// Before Init this returns without effect; PLFileUtils is initialized with the saved
		// context before the write flag is set.
		if (context != null) {
			PLFileUtils.getInstance().Init(context);
			PLSysConfig.isWrite = iswrite;
		}
		return this;
	}

    @Keep
	public PLController setLogLv(int code) { //设置打印日志等级
		// The level is stored in a static config field, but only once Init has saved a context.
		if (context != null) {
			PLSysConfig.lv = code;
		}
		return this;
	}

    @Keep
	public PLController isOpenRing(boolean isopen) { //是否开启回铃音
		// Unlike the log setters there is no context check, so this works even before Init.
		PLSysConfig.isOpenRing = isopen;
		return this;
	}

    @Deprecated
    @Keep
	public void makeCall(String accountId, String number) { //直接拨号
		// A null or empty number is dropped without any error or callback.
		if (!TextUtils.isEmpty(number)) {
			LSdk.getInstance().getsys().makeCall(accountId, number, false);
		}
	}

    /**
     * 账号相关
     */
    @Deprecated
    @Keep
	public void addAcount(String username, String password, String domain, String accName, String displayName) { //添加账号接口
		new PAccSet().username(username).password(password).domain(domain).accName(accName).displayName(displayName).add();
	}

    @Deprecated
    @Keep
	public void addAcount(String username, String password, String domain, String accName, String displayName,
			boolean istcp) { //添加账号接口，可指定TCP
		new PAccSet().username(username).password(password).domain(domain).accName(accName).displayName(displayName).istcp(istcp)
				.add();
	}

    @Deprecated
    @Keep
	public void unRegisterAccounts() { //注销所有账号
		PAccTSet.getInstance().Do();
	}

    @Deprecated
    @Keep
	public void unRegisterAccount(final String accountId) { //注销指定账号
		PAccTSet.getInstance().accountID(accountId).Do();
	}

    /**
     * 通话接口
     */

    @Deprecated
    @Keep
	public void acceptCall(String callId, RentaLioListener.CallStates callStates) { //接听
		SipService sipService = LSdk.getInstance().getsys();
		// The listener is set on the shared service before acceptcall, so it is already in place
		// when the answer goes through.
		sipService.setCallStates(callStates);
		sipService.acceptcall(callId);
	}

	@Deprecated
	@Keep
	public void acceptCall(String callId) { //接听
		LSdk.getInstance().getsys().acceptcall(callId);
	}

	@Deprecated
	@Keep
	public void unAcceptCall(String callId) { //拒接
		LSdk.getInstance().getsys().unacceptcall(callId);
	}

	@Deprecated
	@Keep
	public void handUpCall(String callId) { //挂断
		LSdk.getInstance().getsys().handUpCall(callId);
	}

	@Deprecated
	@Keep
	public void handUpAllCall() { //挂断所有
		LSdk.getInstance().getsys().handUpCallAll();
	}

    @Keep
	public void onResume(Context context) { //发送来电注册广播
		// The PJPL_SDK_TO_COMECALL_REGIST broadcast is handled by PLStatusReceiver, which
		// re-registers the accounts only when the screen is off or the app is not in the
		// foreground.
		if (context != null) {
			Intent intent = new Intent();
			intent.setAction(BroadcastEventEmitter.getSipAction(BroadcastEventEmitter.SipBroadcastAction.PJPL_SDK_TO_COMECALL_REGIST));
			context.sendBroadcast(intent);
		}
	}

	@Deprecated
    @Keep
	public void getAccountState(String accountId) {
		LSdk.getInstance().getsys().getAccountState(accountId, null);
	}

	@Deprecated
	@Keep
	public void getAccountState(String accountId, RentaLioListener.AccountState accountState) {
		LSdk.getInstance().getsys().getAccountState(accountId, accountState);
	}

    @Keep
	public void sendDtmf(String callId, String digits) {
		LSdk.getInstance().getsys().sendDtmf(callId, digits);
	}

	@Deprecated
	@Keep
	public void setSpeekModle(boolean isopen) {
		PLAudio.getInstance().setSpeekModle(isopen, false);
		L.e(TAG, "setSpeekModle--isopen:" + isopen);
	}
    @Deprecated
	@Keep
	public void setMicrophoneMute(String callId) {
		LSdk.getInstance().getsys().setMicrophoneMute(callId);
	}

	@Deprecated
	@Keep
	public void getAudioInfo() {
		// getAudioInfo takes two listener slots, one per listener type; each overload fills at
		// most one of them and passes null for the other.
		LSdk.getInstance().getsys().getAudioInfo(null, null);
	}

	@Deprecated
	@Keep
	public void getAudioInfo(RentaLioListener.onAudioInfo2 onAudioInfo2) {
		LSdk.getInstance().getsys().getAudioInfo(null, onAudioInfo2);

	}

	@Deprecated
	@Keep
	public void getAudioInfo(RentaLioListener.onAudioInfo onAudioInfo) {
		LSdk.getInstance().getsys().getAudioInfo(onAudioInfo, null);

	}

	@Deprecated
	@Keep
	public void getCalltime(String callId) {

		// getCalltime is called with no callback, matching the overload below, which takes one.
		LSdk.getInstance().getsys().getCalltime(callId, null);
	}

	@Deprecated
	@Keep
	public void getCalltime(String callId, RentaLioListener.callTime callTime) {
		LSdk.getInstance().getsys().getCalltime(callId, callTime);
	}

    @Keep
	public void setAudioModel(String modle) {
		// The mode string is passed to PLAudio unchanged, with no check here.
		PLAudio.getInstance().ChangeTo(modle);
	}

	/**
	 * @UseThis 账号相关功能，如添加账号<br>
	 */
    @Keep
	public PAccSet Account() {
		// Each call returns a new builder, unlike Vid, registAll and unregist, which work on
		// shared singleton instances.
		return new PAccSet();
	}

	/**
	 * @UseThis 通话相关功能，如拨打，挂断电话等<br>
	 */
    @Keep
	public PCallSet Call() {
		return new PCallSet();
	}

	/**
	 * @UseThis 通话相关功能，带通话监听<br>
	 */

    @Keep
	public PCallSet Call(RentaLioListener.OnCallListener onCallListener) {
		return new PCallSet(onCallListener);
	}

	/**
	 * @UseThis 视频设置<br>
	 */
    @Keep
	public PVidSet Vid() {
		return PVidSet.getInstance();
	}

	/**
	 * @UseThis 注册所有账号<br>
	 */

    @Keep
	public void registAll(RentaLioListener.OnRegistListener onRegistListener) {
		// The listener is set on the shared PAccTSet before regist, so it is in place when
		// registration starts.
		PAccTSet accr = PAccTSet.getInstance();
		accr.setOnRegistListener(onRegistListener);
		accr.regist();
	}

    @Keep
	public void registAll() {
		PAccTSet.getInstance().regist();
	}

	/**
	 * @UseThis 获取注销相关功能<br>
	 */

    @Keep
	public PAccTSet unregist() {
		return PAccTSet.getInstance();
	}

	/**
	 * 
	 * @param url
	 *            log服务地址
	 * @param module
	 *            模块名
	 * @param appVersion
	 *            版本号
	 */

    @Keep
	public void upLoadLog(String url, String module, String appVersion) {
		if (context != null) {
			// Uploads the fixed file plsdk_tlog.log from the app's private files directory;
			// nothing is sent before Init has saved a context.
			File file = new File(context.getFilesDir(), "plsdk_tlog.log");
			new PLUpload("444", file, url, module, appVersion).start();
		}
	}

	/**
	 * 
	 * @param onDestroyListener
	 *            在需要销毁sdk时调用本方法，详细参照 RentaLioListener.OnDestroyListener -详情
	 */

    @Keep
	public void onDestroy(RentaLioListener.OnDestroyListener onDestroyListener) {
		// The listener is set on LSdk before teardown begins, so it is in place when onDestroy
		// runs.
		LSdk.getInstance().setOnDestroyListener(onDestroyListener);
		LSdk.getInstance().onDestroy();
	}

	/**
	 *     直接销毁sdk
	 */

	@Keep
	public void onDestroy() {
		LSdk.getInstance().onDestroy();
	}

}
