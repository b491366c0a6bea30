/*
 * Switches call audio between the earpiece receiver, the loudspeaker and a connected Bluetooth
 * headset. It records the chosen route and the one before it in audioInfo. init picks the starting
 * route. initCall picks it again when a call arrives, preferring a wired headset and then the
 * first connected Bluetooth headset. ChangeTo takes a route name and ends in setSpeekModle, which
 * sets the AudioManager speaker flag, mode and volume. Bluetooth lookups go through getBlues,
 * whose listener may run later, so audioInfo can change after the calling method has returned.
 */
package rentalio.sdk.hiphone.ctr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import rentalio.sdk.hiphone.utils.L;

/**
 * Process-wide singleton that tracks the audio route as a string: INFO_RECEIVER, INFO_SPEAKER or a
 * Bluetooth device name. init must run first, because it sets context, audioManager and audioInfo;
 * until then the isXxx checks return false.
 */
public class PLAudio {
    private static final String TAG = PLAudio.class.getSimpleName();
    public static final String INFO_RECEIVER = "receiver";
    public static final String INFO_SPEAKER = "speaker";
    private Context context;
    private static PLAudio instance;

    private AudioManager audioManager;
    /**
     * Holds the current and previous route names. It is null until init, so initCall and
     * ChangeTo's receiver case need init to have run first.
     */
    public AudioInfo audioInfo;

    /**
     * Double-checked locking: only the first call constructs the object, and later calls return
     * the same one without taking the lock.
     */
    public static PLAudio getInstance() {
        if (instance == null) {
            synchronized (PLAudio.class) {
                if (instance == null) {
                    instance = new PLAudio();
                }
            }
        }
        return instance;
    }

    /** 初始化音频信息
     * @param context
     *  扬声器已打开则当前和之前的输出都为扬声器，否则为听筒；
     *  如果有蓝牙设备连接：有线耳机插入时切换到听筒，否则切换到蓝牙设备
     */
    public void init(Context context) {
        // The context is kept for getProfileProxy in getBlues and serves as the readiness check in
        // setSpeekModle.
        this.context=context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioInfo=new AudioInfo();//声音状态管理
        // The starting route mirrors the system speaker flag, and current and old get the same
        // value because there is no earlier route yet.
        if(isSpeakOn()){//扬声器是否已打开
            audioInfo.setCurrentInfo(INFO_SPEAKER);
            audioInfo.setOldInfo(INFO_SPEAKER);
        }else{
            audioInfo.setCurrentInfo(INFO_RECEIVER);
            audioInfo.setOldInfo(INFO_RECEIVER);
        }
        if(isBlueOn()){//如果有蓝牙，先切换到蓝牙设备
            this.getBlues(new BlueInfoListener() {
                @Override
                public void Blues(List<BluetoothDevice> blues) {
                    if(blues==null||blues.size()==0){

                    }else{
                        // Only the first connected headset is used. A wired headset outranks it:
                        // current is set to receiver first, so ChangeTo(INFO_RECEIVER) goes
                        // straight to setSpeekModle(false,false), turning the speaker off and
                        // setting MODE_IN_COMMUNICATION.
                        BluetoothDevice device=blues.get(0);
                        if(isWiredHeadOn()){
                            audioInfo.setCurrentInfo(INFO_RECEIVER);
                            audioInfo.setOldInfo(INFO_RECEIVER);
                            ChangeTo(INFO_RECEIVER);
                        }else{
                            audioInfo.setCurrentInfo(device.getName());
                            audioInfo.setOldInfo(device.getName());
                            // ChangeTo repeats the headset lookup and starts SCO if the first
                            // device still has this name. Because current already equals the name,
                            // old ends up holding the name as well.
                            ChangeTo(device.getName());
                        }
                    }
                }
            });

        }

    }
   //来电的时候调用进行初始化
    public void initCall(){
        // Precondition: init has run, since audioInfo is read here. A wired headset takes priority
        // over any Bluetooth device.
        L.e(TAG,"initCall CurrentInfo:"+audioInfo.getCurrentInfo()+"OldInfo:"+audioInfo.getOldInfo());
        if(isWiredHeadOn()){
            ChangeTo(INFO_RECEIVER);
        }else{
            this.getBlues(new BlueInfoListener() {
                @Override
                public void Blues(List<BluetoothDevice> blues) {
                    if(blues==null||blues.size()==0){
                        // No connected headset: falls back to the receiver, which also records
                        // receiver in audioInfo.
                        setSpeekModle(false,false);
                        L.e(TAG,"initCall bluetoothDevices:null");
                    }else{
                        BluetoothDevice device=blues.get(0);
                        // If the route before was the speaker, the speaker is turned off first.
                        // That also copies current into old and sets current to receiver.
                        if(audioInfo.getOldInfo().equals(INFO_SPEAKER)){
                            setSpeekModle(false,false);
                            L.e(TAG,"initCall Bules INFO_SPEAKER:"+audioInfo.getCurrentInfo()+"OldInfo:"+audioInfo.getOldInfo());
                        }
                        // If isBlueOn is false, the route stays as set above, which is the
                        // receiver when the old route was the speaker.
                        if(isBlueOn()){
                            audioInfo.setOldInfo(audioInfo.getCurrentInfo());
                            audioInfo.setCurrentInfo(device.getName());
                            ChangeTo(device.getName());
                            L.e(TAG,"initCall CurrentInfo:"+audioInfo.getCurrentInfo()+"OldInfo:"+audioInfo.getOldInfo());
                            L.e(TAG,"initCall ChangeTo:"+device.getName());
                        }
                    }
                }
            });
        }

    }


    /*
     * @param isopen 是否打开扬声器
     * @param isBlue  是否是蓝牙设备，为true时不更新audioInfo
     */
    public void setSpeekModle(boolean isopen,boolean isBlue) {
        // Before init, context is null and the call does nothing, not even updating audioInfo.
        if(context!=null){
            L.e(TAG,"setSpeekModle isopen:"+isopen+"--isbule:"+isBlue);
            if(isopen){
                // With isBlue true, the caller has already stored the device name as current, so
                // audioInfo is left as is.
                if(!isBlue){
                    audioInfo.setOldInfo(audioInfo.getCurrentInfo());
                    audioInfo.setCurrentInfo(INFO_SPEAKER);
                }
                // The speaker route uses MODE_NORMAL. The music stream volume is written back at
                // its current level with flags 0, so no volume UI is shown.
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                        0);

            }else{
                if(!isBlue){
                    audioInfo.setOldInfo(audioInfo.getCurrentInfo());
                    audioInfo.setCurrentInfo(INFO_RECEIVER);
                }
                audioManager.setSpeakerphoneOn(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // The receiver route uses MODE_IN_COMMUNICATION and puts the voice-call stream
                    // at maximum volume. Both API branches do the same.
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                    audioManager.setStreamVolume(
                            AudioManager.STREAM_VOICE_CALL,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                            0);

                } else {

                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                    audioManager.setStreamVolume(

                            AudioManager.STREAM_VOICE_CALL,

                            audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),

                            0);
                }


            }
        }
    }

    /**
     * Returns the requested state as passed, whether or not the mute was applied. Before init,
     * audioManager is null and nothing changes.
     */
    public boolean setMicrophoneMute(boolean isopen) {

        if (audioManager != null) {
            audioManager.setMicrophoneMute(isopen);
        }
        return isopen;
    }

    public boolean isWiredHeadOn(){
        return (audioManager == null) ? false : audioManager.isWiredHeadsetOn();
    }
    /*
     *
     *判断设备是否连接蓝牙
     */
    public boolean isBlueOn(){
        // Any one of the three AudioManager flags is enough to report true.
        if (audioManager != null) {
            boolean scoOn = audioManager.isBluetoothScoOn();
            boolean a2dpOn = audioManager.isBluetoothA2dpOn();
            boolean scoAvailableOffCall = audioManager.isBluetoothScoAvailableOffCall();
            if (scoOn||a2dpOn||scoAvailableOffCall){
                return true;
            }
        }
        return false;
    }

    /*
     * 判断扬声器是否打开
     */
    public boolean isSpeakOn() {
        return (audioManager == null) ? false : audioManager.isSpeakerphoneOn();
    }

    /*
     * 获取已连接的蓝牙耳机设备，结果通过回调返回
     */

    public void getBlues(BlueInfoListener blue){
        // This list is filled only inside the proxy callback, and it is final so the anonymous
        // listener can add to it.
        final List<BluetoothDevice> bluetoothDevices = new ArrayList<>();
        // Only the HEADSET profile is checked. When the device has no Bluetooth or it is not
        // connected, the listener gets an empty list before this method returns. Otherwise it is
        // called later from the proxy callback, so callers must not rely on results being ready on
        // return.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                != BluetoothProfile.STATE_CONNECTED) {
            if (blue != null)
                blue.Blues(bluetoothDevices);
            return;
        }
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Each device is checked again, so only those in STATE_CONNECTED reach the
                // listener, in the order the proxy returns them. Callers that use index 0 get that
                // first one.
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                for (BluetoothDevice device : devices) {
                    L.i("onServiceConnected", "|" + device.getName() + " | " + device.getAddress() + " | " + proxy.getConnectionState(device) + "(connected = " + BluetoothProfile.STATE_CONNECTED + ")");
                    if(proxy.getConnectionState(device)==BluetoothProfile.STATE_CONNECTED){
                        bluetoothDevices.add(device);
                    }
                }
                if (blue != null)
                    blue.Blues(bluetoothDevices);
                // The proxy is closed after the listener has run, so each lookup opens and closes
                // its own proxy.
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
            }
        }, BluetoothProfile.HEADSET);
    }
    public interface BlueInfoListener{
        void Blues(List<BluetoothDevice> bluetoothDevices);
    }
    /*info 扬声器（speaker） ,蓝牙(设备名),
     *手机（receiver）听筒
     */
    public void ChangeTo(String info) {
        // info must not be null, because a switch on a null String throws NullPointerException
        // before any case is reached.
        L.e(TAG,"ChangeTo ChangeTo:"+info);
        if (audioManager != null) {
            switch (info) {
                case INFO_SPEAKER://扬声器
                    // SCO is stopped before the speaker is turned on, so the voice path leaves the
                    // headset.
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    setSpeekModle(true,false);
                    break;
                case INFO_RECEIVER:
                    String currentinfo=audioInfo.getCurrentInfo();
                    // Coming from receiver or speaker there is no SCO link to tear down, so the
                    // receiver is set at once. Otherwise current is a device name: SCO is stopped
                    // only if a headset is still connected, and the receiver is then set inside
                    // the callback.
                    if(INFO_RECEIVER.equals(currentinfo)||INFO_SPEAKER.equals(currentinfo)){
                        setSpeekModle(false,false);
                    }else{
                        getBlues(new BlueInfoListener() {
                            @Override
                            public void Blues(List<BluetoothDevice> blues) {
                                if(blues==null||blues.size()==0){
                                }else{
                                    audioManager.stopBluetoothSco();
                                    audioManager.setBluetoothScoOn(false);
                                }
                                setSpeekModle(false,false);
                            }

                        });
                    }


                    break;
                // Any other string is taken as a Bluetooth device name, and only the first
                // connected headset is compared. If isBlueOn is false, no headset is connected or
                // its name differs, nothing changes. Example: ChangeTo("X") while the first
                // headset is "Y" leaves the route and audioInfo as they were.
                default:
                    if (isBlueOn()) {
                        this.getBlues(new BlueInfoListener() {
                            @Override
                            public void Blues(List<BluetoothDevice> bluetoothDevices) {
                                if (bluetoothDevices != null && bluetoothDevices.size() != 0) {
                                    BluetoothDevice device = bluetoothDevices.get(0);
                                    if (info.equals(device.getName())) {
                                        audioInfo.setOldInfo(audioInfo.getCurrentInfo());
                                        audioInfo.setCurrentInfo(device.getName());
                                        // The order matters: audioInfo already holds the device
                                        // name, the speaker is turned off without overwriting it,
                                        // and then SCO starts.
                                        setSpeekModle(false, true);
                                        audioManager.startBluetoothSco();
                                        audioManager.setBluetoothScoOn(true);
                                    }

                                }
                            }
                        });
                    }
                    break;
            }
        }


    }

    /**
     * Inner class tied to the PLAudio instance. currentInfo is the active route and oldInfo the
     * one before. Callers copy current into old before writing the new current.
     */
    public class AudioInfo{

        private String currentInfo;
        private String oldInfo;

        public String getCurrentInfo() {
            return currentInfo;
        }

        public void setCurrentInfo(String currentInfo) {
            this.currentInfo = currentInfo;
        }

        public String getOldInfo() {
            return oldInfo;
        }

        public void setOldInfo(String oldInfo) {
            this.oldInfo = oldInfo;
        }
    }


}
