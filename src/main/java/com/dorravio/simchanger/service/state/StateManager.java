/*
 * Tracks one service-hub connection state and changes it only when the transition table allows a
 * move from the current state. set() asks checkChangeStateDone, which ignores a request equal to
 * the current state and otherwise dispatches on the current state to one check method listing its
 * permitted targets. A rejected move logs two warnings and leaves the state unchanged. The state
 * starts at SERVICE_IDLE, and isState and toString only read it.
 */
package com.dorravio.simchanger.service.state;

import com.dorravio.simchanger.DcmLog;

/**************************************************************
   状態変更
 **************************************************************/
public class StateManager {
    /**
     * Gates only the debug-level logs; the info log for an accepted change and the warnings for a
     * refused one are written whatever this flag holds.
     */
    boolean debugLog = false;
	/**
	 * 定数定義
	 */
	public enum State {
		SERVICE_IDLE,
		SERVICE_HUB_CONNECTING,
		SERVICE_HUB_CONNECTED,
		SERVICE_HUB_DISCONNECTING,
        SERVICE_HUB_OUT_OF_RANGE,
		SERVICE_HUB_ERROR,
	}
	
	/**
	 * 状態
	 */
	private State state = State.SERVICE_IDLE;

	/**
	 * 状態更新チェック
	 * @param newState 状態
	 * @return true:正常に状態更新された/false:状態変更せず
	 */
	public boolean set(State newState) {
	    // A null newState throws NullPointerException at the latest in the per-state switch,
	    // because Java cannot switch on a null enum.
	    if (debugLog)
	        DcmLog.debug("psimproxy.service.state","StateManager.setState: start state:" + newState.toString() );
	    boolean bRet = false;

		// 状態更新チェック
	    if (this.checkChangeStateDone(newState)) {
	        // Logged before the assignment so that this.state still holds the old value for the
	        // "[old]->[new]" text.
	        DcmLog.info("psimproxy.service.state","StateManager.setState: state change:[" + this.state + "]->[" + newState + "]");
			this.state = newState;
			bRet = true;
		}
	    if (debugLog)
	        DcmLog.debug("psimproxy.service.state","StateManager.setState: end ret:" + bRet);

		// True only when the state actually changed; a refused move and a request for the current
		// state both return false.
		return bRet;
	}
	
	/**
	 * 状態判定
	 * @param cmpState 状態
	 * @return true:同じ状態/false:違う状態
	 */
	public boolean isState(State cmpState) {
        if (debugLog)
            DcmLog.debug("psimproxy.service.state","StateManager.isState: state:" + this.state.toString() );
		return (state==cmpState);
	}
	
	/**
	 * 状態文字列取得
	 * @return 状態文字列
	 */
	@Override
	public String toString() {
		return state.toString();
	}
	
	//-------------------------------------------------------------------------------------------------
	/**
	 * 状態変更チェック(IDLE状態⇒?)
	 * @param newState 変更する状態
	 */
	private boolean checkIdleState( State newState ) {
		boolean ret = false;
		// From IDLE a connection must pass through CONNECTING; for example,
		// set(SERVICE_HUB_CONNECTED) while idle is refused.
		switch( newState ) {
			case SERVICE_HUB_CONNECTING:			// 接続開始
			case SERVICE_HUB_ERROR:					// エラー
				ret = true;
				break;
			default:
				break;
		}
        if (debugLog)
            DcmLog.debug("psimproxy.service.state","StateManager.checkIdleState: new state:" + newState.toString() + " result:" + ret );
		return ret;
	}
	
	/**
	 * 状態変更チェック(接続中⇒?)
	 * @param newState 変更する状態
	 */
	private boolean checkConnectingState( State newState ) {
		boolean ret = false;
		// DISCONNECTING and OUT_OF_RANGE cannot be reached while a connection is still being made.
		switch( newState ) {
			case SERVICE_HUB_ERROR:					// エラー
			case SERVICE_IDLE:						// IDLE状態
			case SERVICE_HUB_CONNECTED:				// 接続／監視
				ret = true;
				break;
			default:
				break;
		}
        if (debugLog)
            DcmLog.debug("psimproxy.service.state","StateManager.checkConnectingState: new state:" + newState.toString() + " result:" + ret );
		return ret;
	}

	/**
	 * 状態変更チェック(接続／監視中⇒?)
	 * @param newState 変更する状態
	 */
	private boolean checkConnectCompleteState( State newState ) {
		boolean ret = false;
		// OUT_OF_RANGE is not reachable directly from CONNECTED; the path is CONNECTED, then
		// DISCONNECTING, then OUT_OF_RANGE.
		switch( newState ) {
			case SERVICE_HUB_ERROR:					// エラー
			case SERVICE_IDLE:						// IDLE状態
            case SERVICE_HUB_DISCONNECTING:         // 切断中
				ret = true;
				break;
			default:
				break;
		}
        if (debugLog)
            DcmLog.debug("psimproxy.service.state","StateManager.checkConnectCompleteState: new state:" + newState.toString() + " result:" + ret );
		return ret;
	}
	
	/**
	 * 状態変更チェック(切断中⇒?)
	 * @param newState 変更する状態
	 */
	private boolean checkDisconnectState( State newState ) {
		boolean ret = false;
		// CONNECTED is refused here, so a link that is being torn down cannot go straight back to
		// connected.
		switch( newState ) {
			case SERVICE_HUB_ERROR:					// エラー
			case SERVICE_IDLE:						// IDLE状態
            case SERVICE_HUB_OUT_OF_RANGE:          // 圏外
				ret = true;
				break;
			default:
				break;
		}
        if (debugLog)
            DcmLog.debug("psimproxy.service.state","StateManager.checkDisconnectState: new state:" + newState.toString() + " result:" + ret );
		return ret;
	}


    /**
     * 状態変更チェック(圏外中⇒?)
     * @param newState 変更する状態
     */
    private boolean checkOutOfRangeState( State newState ) {
        boolean ret = false;
        // IDLE is refused from OUT_OF_RANGE; reaching it takes DISCONNECTING or ERROR first, for
        // example OUT_OF_RANGE, DISCONNECTING, IDLE.
        switch( newState ) {
            case SERVICE_HUB_ERROR:                 // エラー
            case SERVICE_HUB_CONNECTED:             // 接続
            case SERVICE_HUB_DISCONNECTING:         // 切断中
                ret = true;
                break;
            default:
                break;
        }
        if (debugLog)
            DcmLog.debug("psimproxy.service.state","StateManager.checkOutOfRangeState: new state:" + newState.toString() + " result:" + ret );
        return ret;
    }

	
	/**
	 * 状態変更チェック(エラー中⇒?)
	 * @param newState 変更する状態
	 */
	private boolean checkErrorState( State newState ) {
		boolean ret = false;
		// ERROR leads only back to IDLE, so recovering from an error means IDLE and then
		// CONNECTING again.
		switch( newState ) {
			case SERVICE_IDLE:						// IDLE状態
				ret = true;
				break;
			default:
				break;
		}
        if (debugLog)
            DcmLog.debug("psimproxy.service.state","StateManager.checkErrorState: new state:" + newState.toString() + " result:" + ret );
		return ret;
	}
	
	/**
	 * 状態変更チェック
	 * @param newState 変更する状態
	 */
	private boolean checkChangeStateDone( State newState ) {
		boolean ret = false;
		
		// 同じ状態なら何もしない
		if( this.state == newState ) {
            if (debugLog)
                DcmLog.debug("psimproxy.service.state","StateManager.checkChangeStateDone: ignoer same state.");
		}
		else {
			// 状態に寄り遷移チェック
			switch( this.state ) {
				case SERVICE_HUB_CONNECTING:			// 接続中
					ret = checkConnectingState(newState);
					break;
				case SERVICE_HUB_ERROR:					// エラー中
					ret = checkErrorState(newState);
					break;
				case SERVICE_IDLE:						// IDLE
					ret = checkIdleState(newState);
					break;
				case SERVICE_HUB_CONNECTED:				// 接続／監視中
					ret = checkConnectCompleteState(newState);
					break;
				case SERVICE_HUB_DISCONNECTING:			// 切断中
					ret = checkDisconnectState(newState);
					break;
                case SERVICE_HUB_OUT_OF_RANGE:          // 圏外
                    ret = checkOutOfRangeState(newState);
                    break;
					
				default:
					break;
			}
			
			// NG
			if( ret==false ) {
                DcmLog.warning("psimproxy.service.state","StateManager.checkChangeStateDone: !! Please check transition state .!!");
                DcmLog.warning("psimproxy.service.state","StateManager.checkChangeStateDone: can't state change. CurState:" + this.state.toString() + "->NewState:" + newState.toString());
			}
		}
		return ret;
	}


}
