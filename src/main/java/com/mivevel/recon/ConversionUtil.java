/*
 * Static helpers that turn Android telephony, WiFi, display and Bluetooth values into labels or
 * JSON. Integer codes pass through switch statements to fixed labels, with "UNKNOWN" as the
 * fallback, except screen density, which falls back to the number itself as text. The list
 * converters walk platform objects and build JSON: registered cells become an object keyed by
 * radio technology, and saved WiFi networks become an array of SSIDs. Exceptions are swallowed
 * throughout. The list converters return null when their input is null or when any step fails, so
 * callers see no error.
 */
package com.mivevel.recon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiConfiguration;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConversionUtil {

    /**
     * Removes the double quotes.
     *
     * @param str
     *            the str
     * @return the string
     */
    protected static String removeDoubleQuotes(String str) {
        // The result starts as the input, so null, one-character and unquoted strings come back
        // unchanged; the empty catch also leaves the original string as the result.
        String returnString = str;
        try {
            if (str != null) {
                int strLength = str.length();
                // Both the first and the last character must be quotes, and the length must be
                // above one so a lone quote is not taken as both ends; for example the
                // seven-character input "home" wrapped in quotes becomes the four-character home.
                if (strLength > 1
                        && str.charAt(0) == Character.valueOf('"')
                        && str.charAt(strLength - 1) == Character.valueOf('"')) {
                    returnString = str.substring(1, strLength - 1);
                }
            }
        } catch (Exception e) {
        }
        return returnString;
    }

    /**
     * Maps a mobile data connection state to a label; any value outside the four listed constants
     * yields "UNKNOWN", so the result is never null.
     */
    protected static String cellularDataStateToString(int state){
        String returnString = null;
        switch (state) {
            case TelephonyManager.DATA_CONNECTED:
                returnString = "CONNECTED";
                break;
            case TelephonyManager.DATA_CONNECTING:
                returnString = "CONNECTING";
                break;
            case TelephonyManager.DATA_DISCONNECTED:
                returnString = "DISCONNECTED";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                returnString = "SUSPENDED";
                break;
            default:
                returnString = "UNKNOWN";
                break;
        }

        return returnString;
    }

    /**
     * Only GSM, CDMA and SIP get labels; PHONE_TYPE_NONE and any other value fall through to
     * "UNKNOWN".
     */
    protected static String phoneTypeToString(int type) {
        String returnString = null;
        switch (type) {
            case TelephonyManager.PHONE_TYPE_GSM:
                returnString = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                returnString = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                returnString = "SIP";
                break;
            default:
                returnString = "UNKNOWN";
                break;
        }

        return returnString;
    }

    /**
     * Named TelephonyManager constants are mixed with plain integer literals, each literal paired
     * with the label it returns; switch labels must be distinct, so adding a named constant whose
     * value equals one of the literals would stop the class compiling.
     */
    protected static String networkTypeToString(int type) {
        String returnString = null;
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
                returnString = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                returnString = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                returnString = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                returnString = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                returnString = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                returnString = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                returnString = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                returnString = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                returnString = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                returnString = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                returnString = "UMTS";
                break;
            case 12:
                returnString = "EVDO_B";
                break;
            case 14:
                returnString = "EHRPD";
                break;
            case 11:
                returnString = "IDEN";
                break;
            case 15:
                returnString = "HSPAP";
                break;
            default:
                returnString = "UNKNOWN";
                break;
        }

        return returnString;
    }

    /**
     * TargetApi only silences lint for the cell APIs used here and adds no runtime check, so
     * callers must make sure the device API level supports them.
     */
    @TargetApi(18)
    protected static JSONObject cellInfoListToJSONObject(List<CellInfo> cellInfoList) {
        JSONObject cellInfoJsonObject = null;
        try {
            // A null list gives null, while an empty list gives an empty object; both are possible
            // results for callers.
            if (cellInfoList == null)
                return null;

            cellInfoJsonObject = new JSONObject();
            for(CellInfo cellInfo : cellInfoList)
            {
                // Only cells the device reports as registered are converted; all other entries in
                // the list are skipped.
                if(cellInfo.isRegistered())
                {
                    // A fresh map is built for each cell, and the int getter results are boxed
                    // into it before it is turned into a JSON object.
                    HashMap<String, Integer> cellMap = new HashMap<String, Integer>();

                    if(cellInfo instanceof CellInfoGsm)
                    {
                        CellInfoGsm cellInfoGsm = (CellInfoGsm)cellInfo;
                        CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
                        cellMap.put("locationAreaCode", cellIdentityGsm.getLac());
                        cellMap.put("mobileCountryCode", cellIdentityGsm.getMcc());
                        cellMap.put("mobileNetworkCode", cellIdentityGsm.getMnc());
                        cellMap.put("cellIdentity", cellIdentityGsm.getCid());
                        CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
                        cellMap.put("signalStrengthDBM", cellSignalStrengthGsm.getDbm());
                        cellMap.put("signalLevel", cellSignalStrengthGsm.getLevel());
                        cellMap.put("asuLevel", cellSignalStrengthGsm.getAsuLevel());
                        try {
                            // Each technology has two slots: the first matching cell goes under
                            // the plain key and every later one goes under the key ending in 2,
                            // overwriting it. With registered GSM cells A, B and C, the result
                            // holds CellInfoGsm=A and CellInfoGsm2=C.
                            if(cellInfoJsonObject.has("CellInfoGsm"))
                            {
                                // The cell map is stored as a JSON string rather than a nested
                                // object, so readers must parse each value a second time.
                                cellInfoJsonObject.put("CellInfoGsm2", new JSONObject(cellMap).toString());
                            }else{
                                cellInfoJsonObject.put("CellInfoGsm", new JSONObject(cellMap).toString());
                            }
                        } catch (JSONException e) {}
                    }
                    else if(cellInfo instanceof CellInfoCdma)
                    {
                        // CDMA cells carry base station, position, network and system ids in place
                        // of area and cell codes; the same two-slot key rule as GSM applies.
                        CellInfoCdma cellInfoCdma = (CellInfoCdma)cellInfo;
                        CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();
                        cellMap.put("baseStationId", cellIdentityCdma.getBasestationId());
                        cellMap.put("latitude", cellIdentityCdma.getLatitude());
                        cellMap.put("longitude", cellIdentityCdma.getLongitude());
                        cellMap.put("networkId", cellIdentityCdma.getNetworkId());
                        cellMap.put("systemId", cellIdentityCdma.getSystemId());
                        CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
                        cellMap.put("signalStrengthDBM", cellSignalStrengthCdma.getDbm());
                        cellMap.put("signalLevel", cellSignalStrengthCdma.getLevel());
                        cellMap.put("asuLevel", cellSignalStrengthCdma.getAsuLevel());
                        try {
                            if(cellInfoJsonObject.has("CellInfoCdma"))
                            {
                                cellInfoJsonObject.put("CellInfoCdma2", new JSONObject(cellMap).toString());
                            }else{
                                cellInfoJsonObject.put("CellInfoCdma", new JSONObject(cellMap).toString());
                            }
                        } catch (JSONException e) {}
                    }
                    else if(cellInfo instanceof CellInfoLte)
                    {
                        // LTE cells record cell identity, physical cell id and tracking area code
                        // along with country and network codes.
                        CellInfoLte cellInfoLte = (CellInfoLte)cellInfo;
                        CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                        cellMap.put("cellIdentity", cellIdentityLte.getCi());
                        cellMap.put("physicalCellId", cellIdentityLte.getPci());
                        cellMap.put("mobileCountryCode", cellIdentityLte.getMcc());
                        cellMap.put("mobileNetworkCode", cellIdentityLte.getMnc());
                        cellMap.put("trackingAreaCode", cellIdentityLte.getTac());
                        CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                        cellMap.put("signalStrengthDBM", cellSignalStrengthLte.getDbm());
                        cellMap.put("signalLevel", cellSignalStrengthLte.getLevel());
                        cellMap.put("asuLevel", cellSignalStrengthLte.getAsuLevel());
                        try {
                            if(cellInfoJsonObject.has("CellInfoLte"))
                            {
                                cellInfoJsonObject.put("CellInfoLte2", new JSONObject(cellMap).toString());
                            }else{
                                cellInfoJsonObject.put("CellInfoLte", new JSONObject(cellMap).toString());
                            }
                        } catch (JSONException e) {}
                    }
                    else if(cellInfo instanceof CellInfoWcdma)
                    {
                        // WCDMA cells add the primary scrambling code to the fields GSM cells
                        // record.
                        CellInfoWcdma cellInfoWcdma = (CellInfoWcdma)cellInfo;
                        CellIdentityWcdma cellInfoWcdmaCellIdentity = cellInfoWcdma.getCellIdentity();
                        cellMap.put("locationAreaCode", cellInfoWcdmaCellIdentity.getLac());
                        cellMap.put("mobileCountryCode", cellInfoWcdmaCellIdentity.getMcc());
                        cellMap.put("mobileNetworkCode", cellInfoWcdmaCellIdentity.getMnc());
                        cellMap.put("cellIdentity", cellInfoWcdmaCellIdentity.getCid());
                        cellMap.put("primaryScramblingCode", cellInfoWcdmaCellIdentity.getPsc());
                        CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
                        cellMap.put("signalStrengthDBM", cellSignalStrengthWcdma.getDbm());
                        cellMap.put("signalLevel", cellSignalStrengthWcdma.getLevel());
                        cellMap.put("asuLevel", cellSignalStrengthWcdma.getAsuLevel());
                        try {
                            if(cellInfoJsonObject.has("CellInfoWcdma"))
                            {
                                cellInfoJsonObject.put("CellInfoWcdma2", new JSONObject(cellMap).toString());
                            }else{
                                cellInfoJsonObject.put("CellInfoWcdma", new JSONObject(cellMap).toString());
                            }
                        } catch (JSONException e) {}
                    }
                }
            }
        }catch(Exception e) {
            // Any failure discards whatever was collected so far, including entries for cells that
            // were already converted.
            cellInfoJsonObject = null;
        }
        return cellInfoJsonObject;
    }

    /**
     * Maps the listed SIM states to labels; every other state, including SIM_STATE_UNKNOWN, yields
     * "UNKNOWN".
     */
    protected static String simStateToString(int state) {
        String returnString = null;
        switch (state) {
            case TelephonyManager.SIM_STATE_ABSENT:
                returnString = "ABSENT";
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                returnString = "NETWORK_LOCKED";
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                returnString = "PIN_REQUIRED";
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                returnString = "PUK_REQUIRED";
                break;
            case TelephonyManager.SIM_STATE_READY:
                returnString = "READY";
                break;
            default:
                returnString = "UNKNOWN";
                break;
        }

        return returnString;
    }

    /**
     * Keeps only the SSID of each saved network, in list order, with surrounding quotes stripped
     * by removeDoubleQuotes.
     */
    protected static JSONArray wifiConfigurationListToJSONArray(List<WifiConfiguration> wifiConfigurationList)
    {
        JSONArray wifiConfigurationJSONArray = null;
        try {
            if (wifiConfigurationList == null)
                return null;

            wifiConfigurationJSONArray = new JSONArray();
            for(WifiConfiguration wifiConfiguration : wifiConfigurationList) {
                wifiConfigurationJSONArray.put(removeDoubleQuotes(wifiConfiguration.SSID));
            }

        }catch(Exception e) {
            // A failure partway through returns null rather than the SSIDs gathered so far.
            wifiConfigurationJSONArray = null;
        }

        return wifiConfigurationJSONArray;
    }

    /**
     * Only exact density values get a bucket name; anything else is returned as its decimal text,
     * for example 420 becomes "420".
     */
    protected static String screenDensityDpiToString(int densityDpi)
    {
        switch (densityDpi) {
            case 120:
                return "ldpi";
            case 160:
                return "mdpi";
            case 213:
                return "tvdpi";
            case 240:
                return "hdpi";
            case 320:
                return "xhdpi";
            case 480:
                return "xxhdpi";
            case 640:
                return "xxxhdpi";
            default:
                return densityDpi + "";
        }
    }

    /**
     * Transitional states are folded into the state being entered, TURNING_OFF into "OFF" and
     * TURNING_ON into "ON", so four adapter states give two labels.
     */
    protected static String bluetoothStateToString(int btState)
    {
        switch (btState) {
            case BluetoothAdapter.STATE_OFF:
                return "OFF";
            case BluetoothAdapter.STATE_ON:
                return "ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "ON";
            default:
                return "UNKNOWN";
        }
    }
}
