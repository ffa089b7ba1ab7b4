/*
 * Collects one location snapshot and serializes it as a single JSON object: either a GNSS fix from
 * an Android Location with Wi-Fi and cell observations, or a list of Bluetooth observations. The
 * main constructor converts each raw source into observation models and picks which Wi-Fi entries
 * to keep. Fields such as address, connection, position and passive are assigned by callers
 * afterwards. makeJSONObject passes each part through the JsonUtil helpers.
 */
package com.tallano.location.toolkit.model;

import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.tallano.location.toolkit.utils.CommonUtil;
import com.tallano.location.toolkit.utils.JsonUtil;
import com.tallano.location.toolkit.wifi.WifiNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Location info.
 */
public class LocationInfo implements MakeJSONObject {
	public String locationId = "";
	/**
	 * Set when the object is built and written as the top-level timestamp, apart from
	 * gnss.timestamp, which is the time of the fix.
	 */
	private long timeStamp = System.currentTimeMillis();
	public Gnss gnss;

	public Address address;
	public List<CellObservation> cellObservations;
	public List<WifiObservation> wifiObservations;
	public List<BlueToothObservation> blueToothObservations;
	public Connection connection;
	public List<Position> estimates;
	public Position passive;
	public Position position;
    public LocationInfo(){

    }
	/**
	 * A null location leaves gnss null, and a null or empty list leaves its observation list null,
	 * so each of these is dropped from the JSON.
	 */
	public LocationInfo(Location location, Vector<WifiNetwork> wifiList, List<Cellular> cellularList, int maxWifi, String connectedMac, boolean isMocking) {
		if (location != null) {
			gnss = new Gnss();
			// isFromMockProvider exists from API 18; on older releases mock keeps its false
			// default.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				gnss.mock = location.isFromMockProvider();
			}
			gnss.accuracy = location.getAccuracy();
			// The bearing is truncated to an int, so 359.9 becomes 359. Without one the heading stays -1.
			if (location.hasBearing()) {
				gnss.heading = (int) location.getBearing();
			}
			gnss.lngLat.altitude = location.getAltitude();
			gnss.lngLat.latitude = location.getLatitude();
			gnss.lngLat.longitude = location.getLongitude();
			gnss.valid = true;
			gnss.timestamp = location.getTime();
			gnss.velocity = location.getSpeed();
		}
		if (wifiList != null && wifiList.size() > 0) {
			this.wifiObservations = new ArrayList<WifiObservation>();
			// Sorts the caller's vector in place, so its order changes for the caller too. Which
			// entries come first depends on CommonUtil.COMPARATOR.
			Collections.sort(wifiList, CommonUtil.COMPARATOR);
			boolean isContainsConnectAP = false;
			boolean hasConnectedMac = !TextUtils.isEmpty(connectedMac);
			int count = 0;
			for (WifiNetwork wifiNetwork : wifiList) {
				count++;
				WifiObservation wifiObservation = new WifiObservation();
				// Stored as a magnitude, so a reading of -70 becomes 70.
				wifiObservation.signalStrength = Math.abs(wifiNetwork.getSignalStrength());
				wifiObservation.freq = wifiNetwork.getFrequency();
				wifiObservation.timeStamp = wifiNetwork.getTimestamp();
				wifiObservation.macAddress = wifiNetwork.getMACAddress();
				wifiObservation.ssid = wifiNetwork.getSSID();
				// The connected network is matched by comparing the scanned MAC address against
				// connectedMac.
				if (wifiObservation.macAddress != null && hasConnectedMac && wifiObservation.macAddress.equals(connectedMac)) {
					wifiObservation.isConnected = true;
					isContainsConnectAP = true;
				}
				// The first maxWifi entries are kept; after that, only the connected network may
				// still be added. With maxWifi 2 and the connected MAC at the fifth entry, entries
				// 1 and 2 are kept and 3 and 4 are skipped while the search goes on. Entry 5 is
				// then added and the loop stops at the next entry, giving three. With no
				// connectedMac, or once the connected entry is already found, the loop stops at
				// entry maxWifi+1.
				if (count <= maxWifi) {
					wifiObservations.add(wifiObservation);
				} else if (hasConnectedMac && (!isContainsConnectAP || wifiObservation.isConnected)) {
					if (wifiObservation.isConnected) {
						wifiObservations.add(wifiObservation);
					}
				} else {
					break;
				}
			}
		}

		if (cellularList != null && cellularList.size() > 0) {
			this.cellObservations = new ArrayList<CellObservation>();
			for (int i = 0; i < cellularList.size(); i++) {
				CellObservation cellObservation = new CellObservation();
				// The first cell in the list is marked as the connected one.
				if (i == 0) {
					cellObservation.connected = true;
				}
				cellObservation.cid = cellularList.get(i).cid;
				cellObservation.lac = cellularList.get(i).lac;
				cellObservation.mcc = cellularList.get(i).mcc;
				cellObservation.mnc = cellularList.get(i).mnc;
				cellObservation.signalStrength = Math.abs(cellularList.get(i).signalStrength);
				cellObservation.radioType = cellularList.get(i).radioType;
				// Uses the time of this conversion, not a time taken from the cell scan.
				cellObservation.timeStamp = System.currentTimeMillis();
				cellObservations.add(cellObservation);
			}
		}
		// Each snapshot built here gets a fresh random id; the no-arg constructor keeps the empty
		// default.
		locationId = UUID.randomUUID().toString();
	}

	/**
	 * Instantiates a new Location info.
	 *
	 * @param blueToothObservations the blue tooth observations
	 */
	public LocationInfo(List<BlueToothObservation> blueToothObservations) {
		this.blueToothObservations = blueToothObservations;
		locationId = UUID.randomUUID().toString();
	}

	public String toJsonString() {
		return makeJSONObject().toString();
	}

	@Override
	public JSONObject makeJSONObject() {
		JSONObject jsonObject=new JSONObject();
		try {
			// Keys whose helper result is null are left out by putOpt. Field estimates is
			// never serialized.
			jsonObject.putOpt("timestamp", timeStamp);
			jsonObject.putOpt("gnss", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(gnss));
			jsonObject.putOpt("address",JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(address));
			jsonObject.putOpt("cellulars", JsonUtil.getJSONArrayFromMakeJSONObjectOrNull(cellObservations));
			jsonObject.putOpt("wifis", JsonUtil.getJSONArrayFromMakeJSONObjectOrNull(wifiObservations));
			jsonObject.putOpt("connection", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(connection));
			jsonObject.putOpt("bluetooths",JsonUtil.getJSONArrayFromMakeJSONObjectOrNull(blueToothObservations));
			jsonObject.putOpt("position",JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(position));
			jsonObject.putOpt("passive",JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(passive));
		}catch (JSONException e){

		}
		return jsonObject;
	}

}
