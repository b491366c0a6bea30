/*
 * Keeps the SDK's account registrations in step with the screen state and with SDK broadcasts. It
 * only acts when PLSysConfig.IS_AUTO_REGIST is true. Screen on and off are tracked in the static
 * BackService.isScreen_off flag, which the incoming-call branch then reads. Screen off and the
 * unregister action both run reunRegist, and the register action registers every account.
 * registReceiver must be called before any of these broadcasts reach onReceive.
 */
package rentalio.sdk.hiphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import java.util.List;

import rentalio.sdk.hiphone.evnt.BroadcastEventEmitter;
import rentalio.sdk.hiphone.sys.PLAccount;
import rentalio.sdk.hiphone.sys.PLCall;
import rentalio.sdk.hiphone.sys.PLSysConfig;
import rentalio.sdk.hiphone.sys.function.PAccSet;
import rentalio.sdk.hiphone.sys.function.PAccTSet;
import rentalio.sdk.hiphone.utils.L;

public class PLStatusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// With auto registration off, every action is ignored, though the receiver stays
		// registered.
		if(PLSysConfig.IS_AUTO_REGIST) {
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {

				BackService.isScreen_off = false;

			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {

				BackService.isScreen_off = true;
				reunRegist();


			} else if (BroadcastEventEmitter.getSipAction(BroadcastEventEmitter.SipBroadcastAction.PJPL_SDK_TO_REGIST).equals(intent.getAction())) {
				PAccTSet.getInstance().regist();

			}else if (BroadcastEventEmitter.getSipAction(BroadcastEventEmitter.SipBroadcastAction.PJPL_SDK_TO_UN_REGIST).equals(intent.getAction())) {
				reunRegist();


			}else if(BroadcastEventEmitter.getSipAction(BroadcastEventEmitter.SipBroadcastAction.PJPL_SDK_TO_COMECALL_REGIST).equals(intent.getAction())){

				if(BackService.isScreen_off||!BackService.isRunningForeground(context)){
					BackService.isComeCall = true;
					// isComeCall stays true for 10000 ms and then resets; new Handler() binds to
					// the looper of the thread that runs onReceive, which for a receiver
					// registered without a handler is the main thread.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							BackService.isComeCall = false;
						}
					},10000);
					PAccTSet.getInstance().regist();
				}
			}



		}

	}

	/**
	 * Registers this instance for the five actions that onReceive handles.
	 */
	public void registReceiver(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

		intentFilter.addAction(BroadcastEventEmitter.getSipAction(BroadcastEventEmitter.SipBroadcastAction.PJPL_SDK_TO_REGIST));

		intentFilter.addAction(BroadcastEventEmitter.getSipAction(BroadcastEventEmitter.SipBroadcastAction.PJPL_SDK_TO_UN_REGIST));

		intentFilter.addAction(BroadcastEventEmitter.getSipAction(BroadcastEventEmitter.SipBroadcastAction.PJPL_SDK_TO_COMECALL_REGIST));

		// Not exported: only the system and this app may send it these actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, intentFilter);
		}

	}

	/**
	 * Example: account A has one call and account B is registered with none. B gets readd with its
	 * stored settings, A is left alone, and isUnregist becomes false, so unregist(true) is
	 * skipped. Only when no account has a call does the global unregister run.
	 */
	private void reunRegist() {

		L.e("onReceive", "isScreen_off " + true);
		boolean isUnregist = true;
		// Walks the static account list shared with SipService.
		for (int i = 0; i < SipService.PLAccounts.size(); i++) {
			PLAccount plAccount = SipService.PLAccounts.get(i);
			List<PLCall> calls = plAccount.getCalls();
			if (calls.size() > 0) {// 有通话时不注销
				isUnregist = false;
			} else {
				L.e("onReceive", SipService.PLAccounts.size() + "");
				L.e("onReceive", "username" + plAccount.getUsername());
				L.e("onReceive", "domain" + plAccount.getDomain());

				// Only accounts flagged as registered are re-added; unregistered accounts without
				// calls are skipped.
				boolean hasRegist = plAccount.isHasRegist();
				if (hasRegist) {
					new PAccSet().username(plAccount.getUsername()).password(plAccount.getPassword())
							.domain(plAccount.getDomain()).accName(plAccount.getRealm())
							.displayName(plAccount.getDisplayname()).istcp(plAccount.isTcpTransport()).appType(plAccount.getApptype())
							.clientId(plAccount.getClientid()).readd();
				}
			}
		}

		if (isUnregist) {
			L.e("onReceive", SipService.PLAccounts.size() + "");
			PAccTSet.getInstance().unregist(true);

			L.e("onReceive", SipService.PLAccounts.size() + "");
		}
	}
}
