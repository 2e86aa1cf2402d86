package com.dorravio.simchanger.ble.util;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * BLE UUID管理クラス
 */
public class BleUuid{

	/*
	 * PsimDevice
	 */
	public static final String STR_UUID_PSIM_DEVICE_BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb"; /* Battery Service */
	/**
	 * The pSIM service and its characteristics share one custom base and differ only in the second
	 * two bytes of the first group: 66c8 for the service, 9901 to 9912 for the characteristics.
	 */
	public static final String STR_UUID_PSIM_DEVICE_SIM_ACCESS_SERVICE = "9f4866c8-a647-4f84-9180-db09535ef0b9"; /* pSIM SIM Access Service */
	public static final String STR_UUID_COMMAND_APDU = "9f489901-a647-4f84-9180-db09535ef0b9"; /* Command APDU */
	public static final String STR_UUID_RESPONSE_APDU = "9f489902-a647-4f84-9180-db09535ef0b9"; /* Response APDU */
	public static final String STR_UUID_REQUEST_ATR = "9f489904-a647-4f84-9180-db09535ef0b9"; /* Request ATR */
	public static final String STR_UUID_ANSWER_TO_RESET = "9f489906-a647-4f84-9180-db09535ef0b9"; /* Answer to Reset */
	public static final String STR_UUID_SIM_POWER_STATE = "9f489907-a647-4f84-9180-db09535ef0b9"; /* SIM Power State */
	public static final String STR_UUID_SIM_POWER_MANAGE = "9f489908-a647-4f84-9180-db09535ef0b9"; /* SIM Power Manage */
	public static final String STR_UUID_RESET_SIM = "9f489909-a647-4f84-9180-db09535ef0b9"; /* Reset SIM */
	public static final String STR_UUID_NOTIFY_RESET = "9f48990a-a647-4f84-9180-db09535ef0b9"; /* Notify Reset */
	public static final String STR_UUID_REPORT_STATUS = "9f48990b-a647-4f84-9180-db09535ef0b9"; /* Acquire Card Reader Status */
	public static final String STR_UUID_REQUEST_CARD_READER_STATUS = "9f48990c-a647-4f84-9180-db09535ef0b9"; /* Request Card Reader Status */
	public static final String STR_UUID_NOTIFY_CARD_READER_STATUS = "9f48990d-a647-4f84-9180-db09535ef0b9"; /* Notify Card Reader Status */
	public static final String STR_UUID_NOTIFY_ERROR = "9f48990e-a647-4f84-9180-db09535ef0b9"; /* Notify Error */
	public static final String STR_UUID_SET_TRANSPORT_PROTOCOL = "9f48990f-a647-4f84-9180-db09535ef0b9"; /* Set Transport protocol */
	public static final String STR_UUID_SET_PARAMETER = "9f489910-a647-4f84-9180-db09535ef0b9"; /* Set parameter */
	public static final String STR_UUID_REQUEST_ID = "9f489911-a647-4f84-9180-db09535ef0b9"; /* Request ID */
	public static final String STR_UUID_RESPONSE_ID = "9f489912-a647-4f84-9180-db09535ef0b9"; /* Response ID */
	/**
	 * UUIDs of the form 0000xxxx-0000-1000-8000-00805f9b34fb are Bluetooth SIG 16-bit UUIDs on the
	 * standard base, such as fe59 here and 180f for the battery service.
	 */
	public static final String STR_UUID_PSIM_DEVICE_DFU_SERVICE = "0000fe59-0000-1000-8000-00805f9b34fb"; /* Nordic DFU SERVICE */
	/**
	 * Keep these strings in lower case. DeltaService matches characteristics by comparing
	 * UUID.toString(), which prints lower-case hex, against them with equals.
	 */
	public static final String STR_UUID_BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb"; /* BATTERY LEVEL */
	public static final String STR_UUID_PSIM_DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb"; /* Device Information */
	public static final String STR_UUID_SOFTWARE_REVISION = "00002a28-0000-1000-8000-00805f9b34fb"; /* SOFTWARE VERSION */
	public static final String STR_UUID_SERIAL_NUMBER = "00002a25-0000-1000-8000-00805f9b34fb"; /* SERIAL NUMBER */
	/**
	 * TX and RX are named from the device's side: DeltaService writes commands to RX and receives
	 * the replies on TX.
	 */
	public static final String STR_UUID_PSIM_DEVICE_NORDIC_UART_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"; /* NORDIC UART SERVICE */
	public static final String STR_UUID_TX_CHARACTERISTIC = "6e400003-b5a3-f393-e0a9-e50e24dcca9e"; /* NORDIC UART SERVICE TX */
	public static final String STR_UUID_RX_CHARACTERISTIC = "6e400002-b5a3-f393-e0a9-e50e24dcca9e"; /* NORDIC UART SERVICE RX */
	/**
	 * This value is repeated as a literal in UUID_SIM_ACCESS_SERVICE and
	 * PARCEL_UUID_SIM_ACCESS_SERVICE, so change all three together. It is a different service from
	 * STR_UUID_PSIM_DEVICE_SIM_ACCESS_SERVICE.
	 */
	public static final String STR_UUID_SIM_ACCESS_SERVICE = "0000fe5a-0000-1000-8000-00805f9b34fb"; /* SIM Access Service */
	/**
	 * This value is also repeated as a literal in PARCEL_UUID_PSIM_PROXY_DEVICE_SERVICE.
	 */
	public static final String STR_UUID_PSIM_PROXY_DEVICE_SERVICE = "06d882b9-6fb6-4c38-91e4-5cb84c89ecd9";
	/**
	 * Descriptor 2902 is the Client Characteristic Configuration; writing to it turns
	 * notifications on or off for a characteristic.
	 */
	public static final String STR_UUID_CLIENT_CHAR_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"; /* Client Characteristic Configuration */

	/*
	 * PsimDevice
	 */
	public static final UUID UUID_SIM_ACCESS_SERVICE = UUID.fromString("0000fe5a-0000-1000-8000-00805f9b34fb"); /* SIM Access Service */
	/* SIM Access Service */
	public static final UUID UUID_COMMAND_APDU = UUID.fromString(STR_UUID_COMMAND_APDU); /* Command APDU */
	public static final UUID UUID_RESPONSE_APDU = UUID.fromString(STR_UUID_RESPONSE_APDU); /* Response APDU */
	public static final UUID UUID_REQUEST_ATR = UUID.fromString(STR_UUID_REQUEST_ATR); /* Request ATR */
	public static final UUID UUID_ANSWER_TO_RESET = UUID.fromString(STR_UUID_ANSWER_TO_RESET); /* Answer to Reset */
	public static final UUID UUID_SIM_POWER_STATE = UUID.fromString(STR_UUID_SIM_POWER_STATE); /* SIM Power State */
	public static final UUID UUID_SIM_POWER_MANAGE = UUID.fromString(STR_UUID_SIM_POWER_MANAGE); /* SIM Power Manage */
	public static final UUID UUID_RESET_SIM = UUID.fromString(STR_UUID_RESET_SIM); /* Reset SIM */
	public static final UUID UUID_NOTIFY_RESET = UUID.fromString(STR_UUID_NOTIFY_RESET); /* Notify Reset */
	public static final UUID UUID_REPORT_STATUS = UUID.fromString(STR_UUID_REPORT_STATUS); /* Acquire Card Reader Status */
	public static final UUID UUID_REQUEST_CARD_READER_STATUS = UUID.fromString(STR_UUID_REQUEST_CARD_READER_STATUS); /* Request Card Reader Status */
	public static final UUID UUID_NOTIFY_CARD_READER_STATUS = UUID.fromString(STR_UUID_NOTIFY_CARD_READER_STATUS); /* Notify Card Reader Status */
	public static final UUID UUID_NOTIFY_ERROR = UUID.fromString(STR_UUID_NOTIFY_ERROR); /* Notify Error */
	public static final UUID UUID_SET_TRANSPORT_PROTOCOL = UUID.fromString(STR_UUID_SET_TRANSPORT_PROTOCOL); /* Set Transport protocol */
	public static final UUID UUID_SET_PARAMETER = UUID.fromString(STR_UUID_SET_PARAMETER); /* Set Parameter */
	public static final UUID UUID_REQUEST_ID = UUID.fromString(STR_UUID_REQUEST_ID); 
	public static final UUID UUID_RESPONSE_ID = UUID.fromString(STR_UUID_RESPONSE_ID);
	public static final UUID UUID_PSIM_DEVICE_SIM_ACCESS_SERVICE = UUID.fromString(STR_UUID_PSIM_DEVICE_SIM_ACCESS_SERVICE);

	/**
	 * UUID.fromString throws IllegalArgumentException on a malformed string. Here that happens in
	 * the static initializer, so a typo breaks the first use of this class.
	 */
	public static final UUID UUID_PSIM_DEVICE_BATTERY_SERVICE = UUID.fromString(STR_UUID_PSIM_DEVICE_BATTERY_SERVICE); /* Battery Service */
	public static final UUID UUID_PSIM_DEVICE_DFU_SERVICE = UUID.fromString(STR_UUID_PSIM_DEVICE_DFU_SERVICE); /* DFU SERVICE */
	public static final UUID UUID_BATTERY_LEVEL = UUID.fromString(STR_UUID_BATTERY_LEVEL); /* BATTERY LEVEL */
	public static final UUID UUID_PSIM_DEVICE_INFORMATION = UUID.fromString(STR_UUID_PSIM_DEVICE_INFORMATION); /* Device Information */
	public static final UUID UUID_SOFTWARE_REVISION = UUID.fromString(STR_UUID_SOFTWARE_REVISION); /* SOFTWARE VERSION */
	public static final UUID UUID_SERIAL_NUMBER = UUID.fromString(STR_UUID_SERIAL_NUMBER); /* SERIAL NUMBER */
	public static final UUID UUID_PSIM_DEVICE_NORDIC_UART_SERVICE = UUID.fromString(STR_UUID_PSIM_DEVICE_NORDIC_UART_SERVICE);
	public static final UUID UUID_TX_CHARACTERISTIC = UUID.fromString(STR_UUID_TX_CHARACTERISTIC);
	public static final UUID UUID_RX_CHARACTERISTIC = UUID.fromString(STR_UUID_RX_CHARACTERISTIC);

	/**
	 * These are ParcelUuid copies for scan filters, which take ParcelUuid rather than UUID.
	 */
	public static final ParcelUuid PARCEL_UUID_SIM_ACCESS_SERVICE = ParcelUuid.fromString("0000fe5a-0000-1000-8000-00805f9b34fb"); /* SIM Access Service for Scan */
	public static final ParcelUuid PARCEL_UUID_PSIM_PROXY_DEVICE_SERVICE = ParcelUuid.fromString("06d882b9-6fb6-4c38-91e4-5cb84c89ecd9");
	public static final ParcelUuid PARCEL_UUID_PSIM_DEVICE_SIM_ACCESS_SERVICE = ParcelUuid.fromString(STR_UUID_PSIM_DEVICE_SIM_ACCESS_SERVICE);
	public static final ParcelUuid PARCEL_UUID_PSIM_DEVICE_DFU_SERVICE = ParcelUuid.fromString(STR_UUID_PSIM_DEVICE_DFU_SERVICE); /* DFU SERVICE for Scan */

	public static final UUID UUID_CLIENT_CHAR_CONFIG = UUID.fromString(STR_UUID_CLIENT_CHAR_CONFIG);

}
