/*
 * Keeps one BLE link to the parent device whose address is stored in Settings, caches what that
 * device reports, and announces each change with an app broadcast. onCreate and the broadcasts
 * handled by commandReceiver start and stop the link through PsimProxyLeCommon. Its status
 * callback fills the cached fields and then sends ACTION_NOTIFY_REQUEST_READ naming the one that
 * changed, so bound views read it back through LocalBinder and the getters. After a connect, five
 * requests go out in a fixed order with pauses between them, and any failed request drops the
 * link. Commands are text written to the UART RX characteristic; replies come back on TX and are
 * told apart by regex.
 */
package com.dorravio.simchanger.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.dorravio.simchanger.CDApplication;
import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.R;
import com.dorravio.simchanger.ble.PsimProxyLeCommon;
import com.dorravio.simchanger.ble.util.BleUuid;
import com.dorravio.simchanger.utility.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Firefly接続情報サービスクラス
 * 目的 : BLE接続を維持して、Firefly情報(SIMカード状態、選択しているSLOT番号など)の
 * 　　　情報維持と要求処理を行うためのサービスクラス
 */

public class DeltaService extends Service{

	/* BroadcastIntent Action */
	public static final String ACTION_NOTIFY_CONNECT = "com.dorravio.simchanger.action.NOTIFY_CONNECT";
	/**
	 * Sent both when the link reports a disconnect and from case 6 of the status callback.
	 */
	public static final String ACTION_NOTIFY_DISCONNECT = "com.dorravio.simchanger.action.NOTIFY_DISCONNECT";
	public static final String ACTION_NOTIFY_ERR_CONNECT = "com.dorravio.simchanger.action.NOTIFY_ERR_CONNECT";
	public static final String ACTION_NOTIFY_START_CONNECT = "com.dorravio.simchanger.action.NOTIFY_START_CONNECT";
	public static final String ACTION_NOTIFY_ERR_START_DFU = "com.dorravio.simchanger.action.NOTIFY_ERR_START_DFU";
	public static final String ACTION_NOTIFY_REQUEST_READ = "com.dorravio.simchanger.action.NOTIFY_REQUEST_READ";
	/**
	 * The service does not send this action; its own commandReceiver listens for it.
	 * sendBroadcastRquestDisconnect uses this constant, so the string, trailing space included,
	 * matches on both sides.
	 */
	public static final String ACTION_REQUEST_DISCONNECT = "com.dorravio.simchanger.action.ACTION_REQUEST_DISCONNECT ";

	/* BroadcastIntent Extra String */
	public static final String EXTRA_VALUE_REQUEST_READ = "com.dorravio.simchanger.service.extra.value.REQUEST_READ";
	/**
	 * These four keys are the values carried in EXTRA_VALUE_REQUEST_READ, and each one tells
	 * receivers which getter now holds new data.
	 */
	public static final String DELTA_SIM_CARDINFO = "DELTA_SIM_CARDINFO";
	public static final String DELTA_FIRMWARE_VERSION = "DELTA_FIRMWARE_VERSION";
	public static final String DELTA_BATTERY_LEVEL = "DELTA_BATTERY_LEVEL";
	public static final String DELTA_SELECTED_SLOT_NUM = "DELTA_SELECTED_SLOT_NUM";
	
	/* Regex Pattern */
	private Pattern usimPattern = null;
	private Pattern simCardInfoPattern = null;
	/**
	 * Not anchored and used with find(), so any reply that contains eleven letters or digits in a
	 * row counts as a serial number.
	 */
	private Pattern serialNumberPattern = null;
	
	/* Bluetooth */
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothManager bluetoothManager = null;
	/**
	 * Null until the first connect request and again after releaseBleConnectionToDelta;
	 * writeWithRetry and readWithRetry call it directly, so they need it to be set.
	 */
	private PsimProxyLeCommon leCommon = null;
	
	/* State Value */
	private boolean connected = false;
	
	/**
	 * Reset value used on every disconnect or error: four 0/1 characters, the same shape a card
	 * info reply must have.
	 */
	private String deltaSimState = "0000";
	private int selectedSlot = 0;
	/**
	 * Set to an "unknown" string resource in onCreate and never cleared on disconnect, so the last
	 * version read stays visible.
	 */
	private String firmwareVersion;
	/**
	 * Stays null until a serial reply arrives; that reply is also saved to Settings.
	 */
	private String serialNumber;
	private int batteryLevel = 0;
	/**
	 * The address in Settings at the moment of the last successful connect; it is compared with
	 * the current Settings value to detect a newly chosen parent.
	 */
	private String parentAddress = null;
	
	/**
	 * True from requestEnterDfuMode until the next NG reply; an NG reply produces
	 * ACTION_NOTIFY_ERR_START_DFU only while this is true.
	 */
	private boolean dfuPending = false;
	
	/* Utility */
	private Settings settings = null;
	
	@Override
	public void onCreate(){

		// Created first because both the address lookup and the connect below read from it.
		settings = new Settings(this);

		/* Initialize */
		firmwareVersion = getString(R.string.delta_version_unknown);

		/* 接続先の親Device(Firefly)のBDアドレスを取得 */
		parentAddress = settings.getPsimParentAddress();

		/* Regex Pattern 設定 */
		// The whole reply must be the four characters, so a serial number holding four 0s and 1s
		// in a row is not taken for card info.
		this.simCardInfoPattern = Pattern.compile("^[01]{4}$");
		this.usimPattern = Pattern.compile("^USIM");
		this.serialNumberPattern = Pattern.compile("[0-9a-zA-Z]{11}");
		
		/* Bluetoothの初期化 */
		this.bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter returns null on devices without Bluetooth, and the connect step below checks
		// for that.
		this.bluetoothAdapter = bluetoothManager.getAdapter();
		
		/* コマンド用BroadCastReceive */
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_REQUEST_DISCONNECT);
		// This literal must stay identical to the one tested in commandReceiver.
		intentFilter.addAction("com.dorravio.simchanger.action.ACTION_REQUEST_CONNECT ");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			// Android 13 added this flag argument; RECEIVER_NOT_EXPORTED keeps broadcasts from
			// other apps out of commandReceiver.
			registerReceiver(commandReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(commandReceiver, intentFilter);
		}
		
		/* Fireflyとの接続処理 */
		if(!connected){
			if(bluetoothAdapter != null){ /* Adapter Availability */
				if(bluetoothAdapter.isEnabled()){
					// If Bluetooth is off or missing, nothing connects here, and only a later
					// connect request broadcast starts the link.
					requestConnectToDelta();
				}
			}
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flag, int startId){
		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// ignored, so a null redelivery does no harm.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy(){
		unregisterReceiver(commandReceiver);
		releaseBleConnectionToDelta();
	}


	@Override
	public IBinder onBind(Intent unused) {
		return binder;
	}
	
	/**
	 * Handed out by onBind so that clients in the same process get the service instance itself.
	 */
	private final IBinder binder = new LocalBinder();
	
	public class LocalBinder extends Binder {
		/* サービスをbindした元のビューにサービスのインスタンスを取得させる */
	    public DeltaService getService() {
	        return DeltaService.this;
	    }
	}
	
	
	/**
	 * requestConnectToDelta
	 * 
	 * Firefly接続要求メソッド
	 */
	public void requestConnectToDelta(){
		
		// Delta接続先Address取得
		if(!connected){
			final String deltaBdAdress = settings.getPsimParentAddress();
			
			// An empty stored address means no parent has been chosen, so nothing happens and no
			// start-connect broadcast is sent.
			if(!deltaBdAdress.equals("")){
				/* 接続処理 */
				if(leCommon == null){
					// Built once and reused for later connects until a connect error or a release
					// sets it back to null.
					this.leCommon = new PsimProxyLeCommon(this, leStatusCallback, false, false, false );
				}

				// 接続開始を通知
				broadcastStartConnect();

				// The address is uppercased before connecting. A false return is only logged:
				// connected stays false and no error broadcast follows.
				if( leCommon.connect(deltaBdAdress.toUpperCase(),false) == false ) {
		        	DcmLog.error("psimproxy.service", "DeltaService.requestConnectToDelta: connect faild.");
		        }
			}
		}
	}

    /***************************************************************************
     * LeStatusCallback
     ***************************************************************************/
    private final PsimProxyLeCommon.LeStatusCallback leStatusCallback = new PsimProxyLeCommon.LeStatusCallback() {

        @Override
        public void onLeStatusCallback(int status, UUID uuid, byte[] value) {

            switch (status) {

            /* 接続成功通知 */
            case PsimProxyLeCommon.LE_STATUS_CONNECTED: {
            	connected = true;
            	// Records the address just connected, which the disconnect case and
            	// commandReceiver compare against to notice a changed parent.
            	parentAddress = settings.getPsimParentAddress();
            	broadcastConnect(); //Broadcast Connect

				/*
				 * Fireflyから情報を読み出す。
				 * 　失敗した場合は、切断処理。
				 */

				/* --- SIMカード情報要求 --- */
        		if(!requestSimCardInfo()){
        			// A failed request drops the link, and the break skips the requests that
        			// remain.
        			leCommon.disconnect(true);
        			break;
        		}
            	//読出し要求間の遅延を入れる。
        		try{ Thread.sleep(400); }catch(InterruptedException e){}

				/* --- 現在選択しているSlot番号の要求 --- */
        		if(!requestSelectedSlotNum()){
        			leCommon.disconnect(true);
        			break;
        		}
            	//読出し要求間の遅延を入れる。
            	try{ Thread.sleep(400); }catch(InterruptedException e){}

				/* --- 現在のシリアル番号の要求 --- */
        		if(!requestSerialNumber()){
        			leCommon.disconnect(true);
        			break;
        		}
            	//読出し要求間の遅延を入れる。
            	try{ Thread.sleep(400); }catch(InterruptedException e){}

				/* --- ファームウェアバージョンを要求 --- */
				if(!requestFirmwareVersion()){
					leCommon.disconnect(true);
					break;
				}
            	//読出し要求間の遅延を入れる。
				try{ Thread.sleep(400); }catch(InterruptedException e){}

				/* --- バッテリー情報を要求 --- */
				if(!requestBatteryLevel()){
					leCommon.disconnect(true);
				}
				
                break;
            }

            /* 切断成功通知 */
            case PsimProxyLeCommon.LE_STATUS_DISCONNECTED: {
            	connected = false;
				/* 状態保持変数をクリアする。 */
            	deltaSimState = "0000";
    			selectedSlot = 0;
    			batteryLevel = 0;
    			broadcastDisconnect(); //Broadcast Disconnect
    			// A parent picked while the old one was linked is connected once the old link is down.
    			if(!settings.getPsimParentAddress().equals(parentAddress)){
    				requestConnectToDelta();
    			}
    			break;
            }

            /* 接続に失敗 */
            case PsimProxyLeCommon.LE_STATUS_ERR_CONNECT: {
                connected = false;
            	/* 状態保持変数をクリアする。 */
                deltaSimState = "0000";
                selectedSlot = 0;
    			batteryLevel = 0;
    			broadcastConnectError(); //Broadcast Connect Error
    			//BLEの接続を解放する。
    			releaseBleConnectionToDelta();
    			break;
            }
            
            /* 切断要求後、状態をクリアする */
            case 6: {
            	// Clears the same state as the disconnect case, but unlike that case it never goes
            	// on to connect a newly chosen parent.
            	leCommon.disconnect(true);
            	connected = false;
            	/* 状態保持変数をクリアする。 */
                deltaSimState = "0000";
    			selectedSlot = 0;
    			batteryLevel = 0;
    			broadcastDisconnect(); //Broadcast Disconnect
    			break;
            }

            /* UART TX・バッテリー値の受信 */
            case PsimProxyLeCommon.LE_STATUS_RECV_DATA: {
                /* NORDIC UART SERVICE TX */
            	if(uuid.toString().equals(BleUuid.STR_UUID_TX_CHARACTERISTIC)){
            		String deltaRxString = null;
            		try{ deltaRxString = new String(value, "UTF-8");}
            		catch (UnsupportedEncodingException e){
            			leCommon.disconnect(true); /* Disconnect */
            			break;
            		}
            		// Strips CRLF pairs so the anchored patterns see only the payload, e.g.
            		// "1010\r\n" becomes "1010".
            		deltaRxString = deltaRxString.replaceAll("\r\n", "");
            		// Checked before any pattern, and it clears dfuPending whether or not a DFU
            		// request was outstanding.
            		if(deltaRxString.equals("NG")){
            			if(dfuPending)
            				broadcastDfuError(); //Broadcast DFU Start Error
            			dfuPending = false;
            			break;
            		}
            		// The patterns are tried in order and only the first match is used. For
            		// example, "0110" becomes the card state and is never also taken as a slot or
            		// serial number.
            		if(simCardInfoPattern.matcher(deltaRxString).find()){
            			deltaSimState = deltaRxString;
            			broadcastRequestRead(DELTA_SIM_CARDINFO); //Broadcast Request Read
            		}else if(usimPattern.matcher(deltaRxString).find()){
            			// The single character after USIM is the slot, so "USIM2" gives 2; the
            			// reply needs at least five characters with a digit at index 4.
            			final int slot = Integer.parseInt(deltaRxString.substring(4, 5));
            			selectedSlot = slot;
            			broadcastRequestRead(DELTA_SELECTED_SLOT_NUM); //Broadcast Request Read
            			
            		}else if(serialNumberPattern.matcher(deltaRxString).find()){
            			// The serial number is cached and stored in Settings, but no broadcast is
            			// sent for it.
            			settings.setDeltaSerialNumber(deltaRxString);
            			serialNumber = deltaRxString;
            		}
            		

            		// A reply that matches none of the patterns is dropped without any state
            		// change.
            		break;
            	}
            	
            	/* BATTERY LEVEL */
            	if(uuid.toString().equals(BleUuid.STR_UUID_BATTERY_LEVEL)){
            		// The byte is sign-extended, so values 0 to 127 pass through unchanged, e.g.
            		// 0x55 gives 85.
            		batteryLevel = value[0]; // byte to int 
            		broadcastRequestRead(DELTA_BATTERY_LEVEL); //Broadcast Request Read
            		break;
            	}

                /* 上記以外のUUIDは無効 */
                break;
            }

            /* ソフトウェアリビジョン・バッテリー値の受信 */
            case PsimProxyLeCommon.LE_STATUS_READ_DATA: {
            	/*  SOFTWARE VERSION */
            	if(uuid.toString().equals(BleUuid.STR_UUID_SOFTWARE_REVISION)){
            		String version = null;
            		// Decoded as US-ASCII and stored as is, with no trimming.
            		try{ version = new String(value, "US-ASCII");}
            		catch (UnsupportedEncodingException e){
            			leCommon.disconnect(true); /* Disconnect */
            			break;
            		}
            		firmwareVersion = version; // SAVE
            		broadcastRequestRead(DELTA_FIRMWARE_VERSION); //Broadcast Request Read
            		break;
            	}
            	
            	/* BATTERY LEVEL */
            	if(uuid.toString().equals(BleUuid.STR_UUID_BATTERY_LEVEL)){
            		// Battery level arrives both as a notification and as a read result, and both
            		// are handled the same way.
            		batteryLevel = value[0]; // byte to int 
            		broadcastRequestRead(DELTA_BATTERY_LEVEL); //Broadcast Request Read
            		break;
            	}
            	break;
            }

            default:
            	break;
            }
        }
    };
    
    
    public void releaseBleConnectionToDelta(){
    	if(leCommon != null){
    		// Nulling the field after release makes repeated calls do nothing and makes the next
    		// connect build a new instance.
    		leCommon.release(false);
    		leCommon = null;
    		 DcmLog.debug("psimproxy.service", "DeltaService.releaseBleConnectionToDelta");
    	}
    	
    }
    
    
    
    public void requestDisconnectToDelta(){
    	if(leCommon != null){
    		// Only asks for the disconnect; connected and the cached state change when the status
    		// callback reports it.
    		leCommon.disconnect(true);
    	}
    }
    
    /**
     * getIsConnectedDelta
     * @return connected
     * 
     * Fireflyの接続状態を返す
     */
    public boolean getIsConnectedDelta(){
    	return connected;
    }
   
    /**
     * Overwrites the flag without touching the link; requestConnectToDelta and commandReceiver
     * rely on this flag to decide what to do.
     */
    public void setIsConnectedDelta(boolean connectionState){
    	connected = connectionState;
    }
    
    /**
     * getDeltaSimState
     * @return deltaSimState
     * 
     * Fireflyが管理するSimカードの状態を返す。
     */
    public String getDeltaSimState(){
    	
    	return deltaSimState;
    }
    
    public int getDeltaSelectedSlot(){
    	return selectedSlot;
    }
    
    public String getDeltaFirmwareVersion(){
    	return firmwareVersion;
    }
    
    public int getDeltaBatteryLevel(){
    	return batteryLevel;
    }
    
    public String getDeltaSerialNumber(){
    	return serialNumber;
    }
    
    
    /**
     * broadcastConnect
     */
    private void broadcastConnect(){
    	Intent intent = new Intent();
    	intent.setAction(ACTION_NOTIFY_CONNECT);
    	sendBroadcast(intent);
    }
    
    /**
     * broadcastDisconnect
     */
    private void broadcastDisconnect(){
    	Intent intent = new Intent();
    	intent.setAction(ACTION_NOTIFY_DISCONNECT);
    	sendBroadcast(intent);
    }
    
    /**
     * broadcastConnectError
     */
    private void broadcastConnectError(){
    	Intent intent = new Intent();
    	intent.setAction(ACTION_NOTIFY_ERR_CONNECT);
    	sendBroadcast(intent);
    }
    
    /**
     * broadcastStartConnect
     */
    private void broadcastStartConnect(){
    	Intent intent = new Intent();
    	intent.setAction(ACTION_NOTIFY_START_CONNECT);
    	sendBroadcast(intent);
    }
    
    private void broadcastDfuError(){
    	Intent intent = new Intent();
    	intent.setAction(ACTION_NOTIFY_ERR_START_DFU);
    	sendBroadcast(intent);
    }
    
    /**
     * broadcastRequestRead
     */
    private void broadcastRequestRead(String dataSource){
    	Intent intent = new Intent();
    	intent.setAction(ACTION_NOTIFY_REQUEST_READ);
    	
    	// Only the four known keys get the extra; any other string sends the action without one.
    	switch(dataSource){
    	case DELTA_SIM_CARDINFO:
    		intent.putExtra(EXTRA_VALUE_REQUEST_READ, DELTA_SIM_CARDINFO);
    		break;
    	case DELTA_FIRMWARE_VERSION:
    		intent.putExtra(EXTRA_VALUE_REQUEST_READ, DELTA_FIRMWARE_VERSION);
    		break;
    	case DELTA_BATTERY_LEVEL:
    		intent.putExtra(EXTRA_VALUE_REQUEST_READ, DELTA_BATTERY_LEVEL);
    		break;
    	case DELTA_SELECTED_SLOT_NUM:
    		intent.putExtra(EXTRA_VALUE_REQUEST_READ, DELTA_SELECTED_SLOT_NUM);
    		break;
    	}
    	sendBroadcast(intent);
    }
    
    
    /**
	 * commandReceiver
	 * 
	 * コマンド受診用BroadcastReceiver
	 */
	private final BroadcastReceiver commandReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Both actions are compared as exact strings, trailing spaces included.
			if(intent.getAction().equals(ACTION_REQUEST_DISCONNECT)){ // ACTION_REQUEST_DISCONNECT Receive
				requestDisconnectToDelta();
			}else if (intent.getAction().equals("com.dorravio.simchanger.action.ACTION_REQUEST_CONNECT ")) {
				/* 接続未の場合は、接続処理 */
				if(connected == false){
					requestConnectToDelta();
				}else{ /* 接続時の場合、接続先を確認する。 */
					// parentAddress holds the address saved at the last connect. When it changes,
					// the old link is dropped here and the disconnect callback (status 2) connects
					// the new one.
					if(!settings.getPsimParentAddress().equals(parentAddress)){
						/* 接続先が新しい場合は、新接続先へ接続 */
						requestDisconnectToDelta();
					}
					//接続先が変化なしの場合は何もしない。
				}
			    
			}
			
		}
		
	};
	
	
	/*** DELTA PROPERTY COMMAND ***/
	/*
	 * 接続中のSimカード情報を要求を発行する。
	 * 要求の成功はTrue, 失敗はFalseを返す。
	 */
	public boolean requestSimCardInfo(){
		// Each command is text encoded with the platform default charset and written to RX; the
		// reply arrives later on TX as LE_STATUS_RECV_DATA.
		String strCmd = "cardinfo";
		byte[] byteCommand = strCmd.getBytes();
		if(writeWithRetry(BleUuid.UUID_RX_CHARACTERISTIC, byteCommand) != true){
    		return false;
    	}
		
		return true;
	}
	
	/*
	 * 接続中のFireflyが選択しているSlotNumを要求する。
	 * 要求の成功はTrue, 失敗はFalseを返す。
	 */
	public boolean requestSelectedSlotNum(){
		String strCmd = "usim";
		byte[] byteCommand = strCmd.getBytes();
		if(writeWithRetry(BleUuid.UUID_RX_CHARACTERISTIC, byteCommand) != true){
    		return false;
    	}
		return true;
	}
	
	/*
	 * 接続中のFireflyの選択Slot番号を変更する。
	 * 要求の成功はTrue, 失敗はFalseを返す。
	 */
	public boolean requestChangeSelectedSlot(int slotNumber){
		// Slot 3, for example, sends "usim 3"; any USIM reply that follows is handled by the USIM
		// branch of the status callback.
		String strCmd = "usim " + Integer.toString(slotNumber);
		byte[] byteCommand = strCmd.getBytes();
		if(writeWithRetry(BleUuid.UUID_RX_CHARACTERISTIC, byteCommand) != true){
			return false;
		}
		
		return true;
	}
	
	/*
	 * 接続中のFireflyのSerialNumberを要求する。
	 */
	public boolean requestSerialNumber(){
		String strCmd = "serial";
		byte[] byteCommand = strCmd.getBytes();
		if(writeWithRetry(BleUuid.UUID_RX_CHARACTERISTIC, byteCommand) != true){
			return false;
		}

		return true;
	}
	
	/*
	 * 接続中のFireflyのDFUモードへの移行要求
	 */
	public boolean requestEnterDfuMode(){
		String strCmd = "dfu start";
		byte[] byteCommand = strCmd.getBytes();
		// Set before the write so an NG reply that arrives during the write is counted, and it
		// stays true if the write fails.
		this.dfuPending = true;
		if(writeWithRetry(BleUuid.UUID_RX_CHARACTERISTIC, byteCommand) != true){
			return false;
		}
		return true;
	}
	
	
	public boolean requestFirmwareVersion(){
		// Only the request is made here; the value arrives later as LE_STATUS_READ_DATA.
		if(readWithRetry(BleUuid.UUID_SOFTWARE_REVISION) != true){
			return false;
		}
		
		return true;
	}
	
	public boolean requestBatteryLevel(){
		if(readWithRetry(BleUuid.UUID_BATTERY_LEVEL) != true){
			return false;
		}
		
		return true;
	}
	
	private boolean writeWithRetry(UUID UUID, byte[] byteCommand){

		boolean isWriteReq = false;
		final int retryCount = 5;
		
		for(int count = 0; count < retryCount; count++){
			// Up to five attempts with no pause between them, stopping at the first one writeReq
			// accepts; false comes back only after all five fail.
			isWriteReq = leCommon.writeReq(UUID, byteCommand);
			if(isWriteReq) break;
		}
		
		return isWriteReq;
	}
	
	
	private boolean readWithRetry(UUID UUID){
		
		boolean isReadReq = false;
		final int retryCount = 5;
		
		for(int count = 0; count < retryCount; count++){
			// Same five-attempt pattern as writeWithRetry, using readReq.
			isReadReq = leCommon.readReq(UUID);
			if(isReadReq) break;
		}
		
		return isReadReq;
		
	}

	
	/**
	 * DELTAとの接続、切断要求を行うために、本アプリ内部にブロードキャストを
	 * 送信するメソッド。
	 */
	public static void sendBroadcastRquestDisconnect(){

		/* 接続停止命令を発行する。 */
		DcmLog.debug("psimproxy.service", "ACTION_REQUEST_DISCONNECTインテントを発行");
		// Static, so callers with no bound instance can ask for a disconnect; the broadcast goes
		// through the application context to commandReceiver.
		Intent intent = new Intent();
		intent.setAction(DeltaService.ACTION_REQUEST_DISCONNECT);
		CDApplication.context().sendBroadcast(intent);
		
	};
	

}
