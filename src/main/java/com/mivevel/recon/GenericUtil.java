package com.mivevel.recon;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.TextView;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is class for Generic Utilities
 */
@SuppressWarnings("deprecation")
class GenericUtil {

	public interface SettingsType {
		int SYSTEM = 0;
		int GLOBAL = 1;
		int SECURE = 2;
	}
	
	private Context context;
	private ContentResolver contentResolver;
	private MivevelScript.WorkerScriptDebugHandler debugHandler;
	private MessageDigest md5MessageDigest = null;
	private final String TAG = "generic-util";
	
	//constructor
	public GenericUtil(final Context context, final MivevelScript.WorkerScriptDebugHandler debugHandler) {
		this.context = context;
		this.contentResolver = context.getContentResolver();
		this.debugHandler = debugHandler;
	}
	
	private void notifyDebugHandler(final String debugMessage) {
		if (this.debugHandler != null) {
			this.debugHandler.scriptDebugMessage(debugMessage);
		}
	}
	
	// get user agent referer
	protected String getHTTPReferer() {
		String referer = null;
		try {
			// Any null part shows up as the text "null" inside the referer rather than failing.
			// For example, a package "a.b" with label "App" and no version name gives
			// "a.b/App/null".
			referer = this.context.getPackageName() + "/" + getApplicationLabel() + "/" + getApplicationVersionName();
		} catch (Exception e) {
			this.notifyDebugHandler(TAG + " getHTTPReferer "+ e.getMessage());
		}
		return referer;
	}
	
	//get app label or the name of the application
	protected String getApplicationLabel() {
		try {
			ApplicationInfo applicationInfo = context.getApplicationInfo();

			if (applicationInfo == null) {
				return null;
			}

			CharSequence applicationLabel = context.getPackageManager().getApplicationLabel(applicationInfo);

			if (applicationLabel == null) {
				return null;
			}

			return applicationLabel.toString();
		} catch (Exception e) {
			this.notifyDebugHandler(TAG + " getApplicationLabel "+ e.getMessage());
			return null;
		}
	}	
	
	//get the application version
	protected String getApplicationVersionName() {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

			if (info == null) {
				return null;
			}

			return info.versionName;
		} catch (Exception e) {
			this.notifyDebugHandler(TAG + " getApplicationVersionName "+ e.getMessage());
			return null;
		}
	}
	
	//read a string from shared preferences
	protected String getStringFromSharedPref(final String key) {
		try {
			// Every shared-preference helper uses this same "sim_prefs" file, so the UUID, the DNA
			// cache and its pointer all share one key space.
			SharedPreferences sharedPref =  this.context.getSharedPreferences("sim_prefs", Context.MODE_PRIVATE);
			return sharedPref.getString(key, null);
		} catch (Exception e) {
			this.notifyDebugHandler(TAG + " getStringFromSharedPref " + e.getMessage());
			return null;
		}
	}

	//write a string to shared preferences
	protected void setStringInSharedPref(final String key, final String value) {
		try {
			SharedPreferences sharedPref =  this.context.getSharedPreferences("sim_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(key, value);
			editor.apply();
		} catch (Exception e) {
			this.notifyDebugHandler(TAG + " setStringInSharedPref " + e.getMessage());
		}		
	}
	
	//remove element from shared preferences
	protected void deleteStringFromSharedPref(final String key) {
		try {
			SharedPreferences sharedPref =  this.context.getSharedPreferences("sim_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.remove(key);
			editor.apply();
		} catch (Exception e) {
			this.notifyDebugHandler(TAG + " deleteStringFromSharedPref " + e.getMessage());
		}	
	}
	
	//sync a UUID string if it doesnot exisit
	protected String syncUUIDInSharedPref(final String key) {
		// An empty stored value counts as missing, so an empty string is replaced by a new random
		// UUID the same way a null is.
		String cachedUUID = this.getStringFromSharedPref(key);
		if (TextUtils.isEmpty(cachedUUID)) {
			cachedUUID = UUID.randomUUID().toString();
			this.setStringInSharedPref(key, cachedUUID);
		}
		return cachedUUID;
	}
	
	//read DNA which we cached in the past
	protected JSONObject readCachedDNA(final String sessionKey, final String workerIdentifier) {
		try {
			if (TextUtils.isEmpty(sessionKey)) {
				return null;
			}
			
			// The key is the worker identifier followed directly by the session key with no
			// separator, matching the key that syncCachedDNA writes.
			String cachedJSONKey = workerIdentifier + sessionKey;
			String cachedDNAString = this.getStringFromSharedPref(cachedJSONKey);
			
			if (TextUtils.isEmpty(cachedDNAString)) {
				return null;
			}
			
			JSONObject cachedDNA = new JSONObject(cachedDNAString);
			
			return cachedDNA;
		} catch(Exception e) {
			this.notifyDebugHandler(TAG + " readCachedDNA " + e.getMessage());
			return null;
		}
	}
	
	//cache the DNA for further use
	protected void syncCachedDNA(final String sessionKey, final String workerIdentifier, final MivevelDNA mivevelDNA) {
		try {
			if (TextUtils.isEmpty(sessionKey) || mivevelDNA.length() == 0) {
				return;
			}
			
			final JSONObject cacheableDNA = mivevelDNA.createJSONObject(true);
			if (cacheableDNA.length() == 0) {
				return;
			}
			
			String cachedJSONMapKey = workerIdentifier + "_sim_si";
			String newCachedJSONKey = workerIdentifier + sessionKey;
			
			String currentCachedJSONKey = this.getStringFromSharedPref(cachedJSONMapKey);
			
			// Only one cached DNA entry is kept per worker: the "_sim_si" entry holds the key of
			// the current entry, so an unchanged session key returns here without rewriting the
			// stored JSON.
			if (newCachedJSONKey.equals(currentCachedJSONKey)) {
				return;
			}
			
			// The previous session's entry is removed before the pointer moves, so old sessions do
			// not pile up in "sim_prefs". On the first run the stored pointer is null and this
			// delete only logs to the debug handler.
			this.deleteStringFromSharedPref(currentCachedJSONKey);
			
			this.setStringInSharedPref(cachedJSONMapKey, newCachedJSONKey);
			
			// The pointer is written before the data. Both writes use apply(), so they are queued
			// in that order but are not atomic as a pair.
			this.setStringInSharedPref(newCachedJSONKey, cacheableDNA.toString());
			
		} catch(Exception e) {
			this.notifyDebugHandler(TAG + " syncCachedDNA " + e.getMessage());
		}
	}
	
	//basic rooted device checks
	protected boolean isDeviceRooted(final JSONObject cachedDNA) {
		// With a cached DNA present, no file or process checks run and the cached "a9" flag is
		// returned. A missing key reads as false.
		try {
			if (cachedDNA != null) {
				return cachedDNA.optBoolean("a9");
			}
			// get from build info
			final String buildTags = android.os.Build.TAGS;
			if (buildTags != null && buildTags.contains("test-keys")) {
				return true;
			}
			// check if /system/app/Superuser.apk is present
			if (new File("/system/app/Superuser.apk").exists()) {
				return true;
			}
			// check which su paths exist
			final String[] executablePaths = { "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
					"/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };
			for (String executablePath : executablePaths) {
				if (new File(executablePath).exists()) {
					return true;
				}
			}
		} catch (Exception e) {
			this.notifyDebugHandler(TAG + " isDeviceRooted " + e.getMessage());
		}
		// try executing commands
		Process process = null;
		try {
			// Starting the process at all counts as rooted. Its output and exit code are never
			// read, and the finally block destroys it straight away.
			process = Runtime.getRuntime().exec("su");
			return true;
		} catch (Exception e) {
			// exception means command couldn't be executed & so device is not
			// rooted
		} finally {
			try {
				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
				// ignore
			}
		}
		return false;
	}

	// is a package installed or not
	private boolean isPackageInstalled(String packagename) {
		try {
			PackageManager pm = this.context.getPackageManager();
			pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
		} catch (final Exception e) {
			return false;
		}
		return true;
	}

	//is the device an emulator
	protected boolean isDeviceEmulator(final JSONObject cachedDNA) {
		boolean isGenymotion = false;
		
		try {
			if (cachedDNA != null) {
				return cachedDNA.optBoolean("b1");
			}
			
			SensorManager sensorMgr = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
			// The Build fields are combined with || inside nested parentheses, so one match is
			// enough. An empty sensor list alone also counts as an emulator.
			isGenymotion = (sensorMgr.getSensorList(Sensor.TYPE_ALL).isEmpty() || (android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic")
					|| (android.os.Build.FINGERPRINT != null && android.os.Build.FINGERPRINT.startsWith("generic")
							|| android.os.Build.FINGERPRINT.startsWith("unknown")
							|| (android.os.Build.PRODUCT != null && android.os.Build.PRODUCT.contains("google_sdk")
							|| (android.os.Build.MODEL != null && android.os.Build.MODEL.contains("google_sdk") || android.os.Build.MODEL.contains("Emulator")
							|| android.os.Build.MODEL.contains("Android SDK built for x86") || (android.os.Build.MANUFACTURER != null && android.os.Build.MANUFACTURER.contains("Genymotion")
							|| "goldfish".equals(android.os.Build.HARDWARE)))))));
			
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " isDeviceEmulator " + e.getMessage());
			// A failure during the checks reports false and skips the package check below.
			return false;
		}
		
		// This is reached only on a fresh check. A device without the "com.google.android.gsf"
		// package is reported as an emulator even when every Build check passed.
		return isGenymotion || !isPackageInstalled("com.google.android.gsf");
	}

	/**
	 * Callers must pass one of the SettingsType constants. Any other value, or a read that throws,
	 * returns defaultValue.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected float getFloatValueForSetting(final String key, final float defaultValue, final int settingsType) {
		try {
			switch (settingsType) {
			case SettingsType.SYSTEM:
				return android.provider.Settings.System.getFloat(this.contentResolver, key, defaultValue);
			case SettingsType.GLOBAL:
				return android.provider.Settings.Global.getFloat(this.contentResolver, key, defaultValue);
			case SettingsType.SECURE:
				return android.provider.Settings.Secure.getFloat(this.contentResolver, key, defaultValue);
			default:
                break;
			}
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " getFloatValueForSetting " + e.getMessage());
		}
		
		return defaultValue;
	}
	
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected int getIntValueForSetting(final String key, final int defaultValue, final int settingsType) {
		try {
			switch (settingsType) {
			case SettingsType.SYSTEM:
				return android.provider.Settings.System.getInt(this.contentResolver, key, defaultValue);
			case SettingsType.GLOBAL:
				return android.provider.Settings.Global.getInt(this.contentResolver, key, defaultValue);
			case SettingsType.SECURE:
				return android.provider.Settings.Secure.getInt(this.contentResolver, key, defaultValue);
			default:
                break;
			}
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " getIntValueForSetting " + e.getMessage());
		}
		
		return defaultValue;
	}

	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected String getStringValueForSettings(final String key, final String defaultValue, final int settingsType) {
		// Unlike the int and float readers, a key that is found but unset returns null here, not
		// defaultValue. defaultValue is used only for an unknown settingsType or an exception.
		try {
			switch (settingsType) {
			case SettingsType.SYSTEM:
				return android.provider.Settings.System.getString(this.contentResolver, key);
			case SettingsType.GLOBAL:
				return android.provider.Settings.Global.getString(this.contentResolver, key);
			case SettingsType.SECURE:
				return android.provider.Settings.Secure.getString(this.contentResolver, key);
			default:
                break;
			}
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " getStringValueForSettings " + e.getMessage());
		}
		
		return defaultValue;
	}

	//is a permission granted by user
	protected boolean isPermissionGranted(final String permission) {
		try {
			PackageManager pm = this.context.getPackageManager();
	        if (pm.checkPermission(permission, this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED) { 
	            return true;
	        }
		}
		catch (final Exception e) {
			this.notifyDebugHandler(TAG + " isPermissionGranted " + e.getMessage());
		}
		
		return false;
	}

	//get GSF device token
	protected String getGSFId(final JSONObject cachedDNA) {
		Cursor gsfCursor = null;
		String gsfId = null;
		
		try {
			
			if (cachedDNA != null) {
				// The cached value wins even when it is absent. A cached DNA without "b3" returns
				// null and does not query the provider.
				return cachedDNA.optString("b3", null);
			}
			
			if (!this.isPermissionGranted("com.google.android.providers.gsf.permission.READ_GSERVICES")) {
				return gsfId;
			}

		    final Uri uri = Uri.parse("content://com.google.android.gsf.gservices");
		    final String id = "android_id";
		    final String[] params = { id };

		    gsfCursor = contentResolver.query(uri, null, null, params, null);
		    
		    if (gsfCursor == null) {
                return gsfId;
            }
		    
		    // The hex id is read from column 1, so a cursor with fewer than two columns is treated
		    // as no result.
		    if (!gsfCursor.moveToFirst() || gsfCursor.getColumnCount() < 2) {
                return gsfId;
            }
		    
		    // The stored decimal id is converted to lowercase hex without leading zeros. For
		    // example, "255" becomes "ff". A value that is not a number ends in the catch, which
		    // leaves gsfId null.
		    gsfId = Long.toHexString(Long.parseLong(gsfCursor.getString(1)));
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " getGSFId " + e.getMessage());
		} finally {
			try {
				if (gsfCursor != null && !gsfCursor.isClosed()) {
                    gsfCursor.close();
                }
			} catch (final Exception e) {
			    //ignore
			}
		}
		return gsfId;
	}
	
	//the main object which has basic information from telepony manager, refer to Android documentation for more information
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected void collectTelephonyData(final MivevelDNA mivevelDNA) {
		try {
			final TelephonyManager mgr = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
			// The identifiers below are added only when READ_PHONE_STATE is granted. The entries
			// after this block are added either way.
			if (this.isPermissionGranted(Manifest.permission.READ_PHONE_STATE))  {
				mivevelDNA.addEntry("b4", mgr.getDeviceId(), false);
				mivevelDNA.addEntry("b5", mgr.getSubscriberId(), false);
				mivevelDNA.addEntry("b6", mgr.getLine1Number(), false);
				mivevelDNA.addEntry("c2", mgr.getSimSerialNumber(), false);
				mivevelDNA.addEntry("c5", ConversionUtil.cellularDataStateToString(mgr.getDataState()), false);
			}
			// Of the telephony entries, only the phone type is passed with true as its third
			// addEntry argument.
			mivevelDNA.addEntry("b7", ConversionUtil.phoneTypeToString(mgr.getPhoneType()), true);
			mivevelDNA.addEntry("b8", mgr.getNetworkOperatorName(), false);
			mivevelDNA.addEntry("b9", mgr.getNetworkCountryIso(), false);
			mivevelDNA.addEntry("c1", mgr.getSimOperatorName(), false);
			mivevelDNA.addEntry("c3", mgr.getSimCountryIso(), false);
			mivevelDNA.addEntry("c4", ConversionUtil.networkTypeToString(mgr.getNetworkType()), false);
			if (this.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION) || this.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
				// The cell-info list needs a location permission and API level 17 or higher.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					mivevelDNA.addEntry("c6", ConversionUtil.cellInfoListToJSONObject(mgr.getAllCellInfo()), false);
				}
			}
			mivevelDNA.addEntry("r8", ConversionUtil.simStateToString(mgr.getSimState()), false);
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " collectTelephonyData " + e.getMessage());
		}

	}
	
	//collect internet connectivity information
	protected void collectConnectivityData(final MivevelDNA mivevelDNA) {
		try {
			if (this.isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE)) {
				ConnectivityManager mgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
				if (networkInfo != null) {
					mivevelDNA.addEntry("c7", networkInfo.getTypeName(), false);
					mivevelDNA.addEntry("c8", networkInfo.isConnected(), false);
					mivevelDNA.addEntry("c9", networkInfo.isRoaming(), false);
				}
			}
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " collectConnectivityData " + e.getMessage());
		}
	}
	
	//collect WIFI specific information
	protected void collectWifiData(final MivevelDNA mivevelDNA, final JSONObject cachedDNA) {
		try {
			
			final WifiManager mgr = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
			
			if (this.isPermissionGranted(Manifest.permission.ACCESS_WIFI_STATE)) {
				mivevelDNA.addEntry("d1", mgr.isWifiEnabled(), false);
				// Link speed, signal, SSID and configured networks are added only while Wi-Fi is
				// enabled. "d1" is added whenever ACCESS_WIFI_STATE is granted.
				if (mgr.isWifiEnabled()) {
					WifiInfo wifiInfo = mgr.getConnectionInfo();
					if (wifiInfo != null) {
						String macAddress = wifiInfo.getMacAddress();
						// The fixed value "02:00:00:00:00:00" is handled like an empty address.
						// The cached "d2" value is tried first, then the wlan0 interface.
						if (TextUtils.isEmpty(macAddress) || "02:00:00:00:00:00".equals(macAddress)) {
							if (cachedDNA != null) {
								macAddress = cachedDNA.optString("d2");
							}
							if (TextUtils.isEmpty(macAddress)) {
								macAddress = getMacAddressFromInterface("wlan0");
							}
						}
						mivevelDNA.addEntry("d2", macAddress, true);
						mivevelDNA.addEntry("d3", wifiInfo.getLinkSpeed(), false);
						// The RSSI is mapped onto 5 levels, so "d4" is in the range 0 to 4.
						mivevelDNA.addEntry("d4", WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5), false);
						mivevelDNA.addEntry("d5", ConversionUtil.removeDoubleQuotes(wifiInfo.getSSID()), false);
					}						        
					mivevelDNA.addEntry("d7", ConversionUtil.wifiConfigurationListToJSONArray(mgr.getConfiguredNetworks()), false);
				}
			}
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " collectWifiData " + e.getMessage());
		}
	}
	
	//get MAC addresses from the interface 
	private String getMacAddressFromInterface(final String interfaceName) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            // A null interfaceName matches the first interface listed. A name is compared
	            // without regard to case.
	            if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }
	            
	            byte[] mac = intf.getHardwareAddress();
	            // The first interface whose name matches ends the search, so a null hardware
	            // address there returns null even if a later interface has the same name.
	            if (mac == null) {
	                return null;
	            }
	            
	            StringBuilder buf = new StringBuilder();
	            for (int idx = 0; idx < mac.length; idx++) {
	                // Each byte is written as two uppercase hex digits followed by a colon, and
	                // the trailing colon is removed below. For example, bytes 0x0A and 0xFF give
	                // "0A:FF".
	                buf.append(String.format("%02X:", mac[idx]));
	            }
	            
	            if (buf.length() > 0) {
	                buf.deleteCharAt(buf.length() - 1);
	            }
	            
	            return buf.toString();
	        }
	    } catch (final Exception e) {
	        this.notifyDebugHandler(TAG + " getMacAddressFromInterface " + e.getMessage());
	    }
	    
	    return null;
	}
	 
	//collect network ip address information
	protected String getDeviceIpAddress() {
        String ipaddress = null;          
        try {
        	if (this.isPermissionGranted(Manifest.permission.INTERNET)) {
	            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	                NetworkInterface intf = en.nextElement();
	                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                    InetAddress inetAddress = enumIpAddr.nextElement();
	                    // Every non-loopback IPv4 address overwrites the previous one, so the last
	                    // one enumerated across all interfaces is returned.
	                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
	                        ipaddress = inetAddress.getHostAddress().toString();
	                    }
	                }
	            }
        	}
        } catch (final Exception e) {
        	this.notifyDebugHandler(TAG + " getDeviceIpAddress " + e.getMessage());
        }
        
        return ipaddress;
    }
	
	//collect devices display related information
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected void collectDisplayData(final MivevelDNA mivevelDNA) {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager mgr = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
			Display display = mgr.getDefaultDisplay();
			if (display != null) {
				// Real metrics need API level 17 or higher. Below that the d8 to e3 entries are
				// left out, but the other display entries are still added.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					display.getRealMetrics(metrics);
					if (metrics != null) {
						// The resolution is width then height in pixels, for example "1080x1920",
						// and so it depends on the current rotation.
						mivevelDNA.addEntry("d8", String.format("%sx%s", metrics.widthPixels, metrics.heightPixels), false);
						mivevelDNA.addEntry("d9", metrics.density, false);
						mivevelDNA.addEntry("e1", metrics.xdpi, false);
						mivevelDNA.addEntry("e2", metrics.ydpi, false);
						mivevelDNA.addEntry("e3", ConversionUtil.screenDensityDpiToString(metrics.densityDpi), false);
					}
				}
				mivevelDNA.addEntry("e4", this.getScreenSize(), false);
				mivevelDNA.addEntry("e5", display.getDisplayId(), false);
				mivevelDNA.addEntry("e6", display.getRefreshRate(), false);
				mivevelDNA.addEntry("e7", display.getRotation(), false);
			}
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " collectDisplayData " + e.getMessage());
		}
	}
	
	private String getScreenSize() {
	    String screensize = null;
	    int screenLayout = 0;
	    try {
		    Configuration configuration = this.context.getResources().getConfiguration();
		    // get screen layout and use that to calculate screen size  
		    screenLayout = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		    // A size outside the known cases keeps this hex form, for example "0x5". If the
		    // configuration read throws, screenLayout stays 0 and the result is "undefined".
		    screensize = String.format("0x%x", screenLayout);
	    } catch (Exception e) {
	    	this.notifyDebugHandler(TAG + " getScreenSize " + e.getMessage());	    	
	    }
	    
	    switch (screenLayout) {
	        case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
	        	screensize = "undefined";
	            break;
	        case Configuration.SCREENLAYOUT_SIZE_SMALL:
	        	screensize = "small";
	            break;
	        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	        	screensize = "normal";
	            break;
	        case Configuration.SCREENLAYOUT_SIZE_LARGE:
	        	screensize = "large";
	            break;
	        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	        	screensize = "xlarge";
	            break;
	        default:
	        	break;
	    }
	    
	    return screensize;
	}
	
	//collect device battery related information
	protected void collectBatteryData(final MivevelDNA mivevelDNA) {
		// A null receiver only reads the last sticky battery broadcast and registers nothing, so
		// no unregister is needed.
		try {   Intent intent = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		            
		        mivevelDNA.addEntry("e8", this.getBatteryLevel(intent), false);
		        mivevelDNA.addEntry("e9", this.isBatteryCharging(intent), false);
		        mivevelDNA.addEntry("f1", this.getChargingType(intent), false);
				if (intent != null) {
					mivevelDNA.addEntry("f2", intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0), false);
					// getExtras() is dereferenced here without a null check. If it throws, the f2
					// entry has already been added and f4 is skipped.
					mivevelDNA.addEntry("f3", intent.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY), false);
					mivevelDNA.addEntry("f4", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0), false);
				}
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " collectBatteryData " + e.getMessage());
		}
	}

	private int getBatteryLevel(final Intent batteryChanged){
        int batteryLevel = 0;
        try {
            if (batteryChanged != null) {                
			    int level = batteryChanged.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			    int scale = batteryChanged.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			    // level and scale are divided as floats before scaling by 100. For example, 45 out
			    // of 50 gives 90. A missing scale of -1 gives a negative percentage.
			    float batteryPct = (float) level/ (float) scale;
                batteryLevel = (int)(batteryPct * 100);
            }
        } catch (final Exception e) {
        	this.notifyDebugHandler(TAG + " getBatteryLevel " + e.getMessage());
        }
        
        return batteryLevel;
    }
	
	private boolean isBatteryCharging(final Intent batteryChanged){
        boolean isCharging = false;
        try {
            if (batteryChanged != null) {
		        int status = batteryChanged.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		        // A full battery counts as charging.
		        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            }
        } catch (final Exception e) {
        	this.notifyDebugHandler(TAG + " isBatteryCharging " + e.getMessage());
        }
        
        return isCharging;
    }
	
	//get charging type of device
	private String getChargingType(final Intent batteryChanged) {
		try {
	        if (batteryChanged == null) {
	            return "UNKNOWN";
	        }
	        
		    // A missing extra gives -1, and 0 (on battery) also falls through to "UNKNOWN".
		    int mChargingType = batteryChanged.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		    switch (mChargingType) {
		        case BatteryManager.BATTERY_PLUGGED_AC:
                    return "AC";
		        case BatteryManager.BATTERY_PLUGGED_USB:
                    return "USB";
		        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    return "WIRELESS";
                default:
                    break;
		    }
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " getChargingType " + e.getMessage());
		}
		
		return "UNKNOWN";
	}

	//get list of accounts available on device
	protected JSONArray getConfiguredAccounts(final JSONObject cachedDNA) {
		JSONArray configuredAccountsJSONArray = null;
		try {
			
			if (cachedDNA != null) {
				return cachedDNA.optJSONArray("f8");
			}
			
			// Account names go into a set, so a name used by several accounts appears once. No
			// accounts, or no permission, returns null rather than an empty array.
			Set<String> configuredAccounts = new HashSet<String>();
			if (this.isPermissionGranted("android.permission.GET_ACCOUNTS")) {
				Account[] accounts = AccountManager.get(this.context).getAccounts();
		        for (Account account : accounts) { 
		        	configuredAccounts.add(account.name);
		        }
			}
			
			if (configuredAccounts.size() > 0) {
				configuredAccountsJSONArray =new JSONArray(configuredAccounts);
			}
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " getConfiguredAccounts " + e.getMessage());
		}
		
		return configuredAccountsJSONArray;
	}
	
	//get the default timezone on device
	protected long getTimeZoneOffset(final JSONObject cachedDNA) {
		long timezoneOffset = 0;
		try {
			
			if (cachedDNA != null) {
				return cachedDNA.optLong("q5");
			}
			
			TimeZone timezone = TimeZone.getDefault();
			// Only the raw offset is used, so daylight saving is ignored. For example, +5:30 gives
			// 330 minutes.
			timezoneOffset = TimeUnit.MINUTES.convert(timezone.getRawOffset(), TimeUnit.MILLISECONDS);						
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " getConfiguredAccounts " + e.getMessage());
		}
		
		return timezoneOffset;
	}
	
	//get facebook attribution id which facebook uses for advertisement tacking
	protected String getFbAttributionId(final JSONObject cachedDNA) {
		Cursor fbCursor = null;
		
		try {
			
			if (cachedDNA != null) {
				return cachedDNA.optString("s4", null);
			}
			
			Uri uri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
			String columnName = "aid";
			String[] projection = { columnName };
			fbCursor = this.contentResolver.query(uri, projection, null, null, null);
			
			if (fbCursor == null) {
                return null;
            }
			
			if (!fbCursor.moveToFirst()) {
                return null;
            }
				
			// getColumnIndex returns -1 if the "aid" column is missing, and getString then throws
			// into the catch below, which returns null.
			String attributionId = fbCursor.getString(fbCursor.getColumnIndex(columnName));
			return attributionId;
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " getFbAttributionId " + e.getMessage());
		} finally {
			try {
				if (fbCursor != null && !fbCursor.isClosed()) {
                    fbCursor.close();
                }
			} catch (final Exception e) {
			    //ignore
			}
		}
		return null;
	}
	
	//collect information about device bluetooth
	protected void collectBluetoothData(final MivevelDNA mivevelDNA) {
		if (this.isPermissionGranted(Manifest.permission.BLUETOOTH)) {
			try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter != null) {
					mivevelDNA.addEntry("f5", adapter.getAddress(), false);
					mivevelDNA.addEntry("f6", adapter.getName(), false);
					mivevelDNA.addEntry("f7", ConversionUtil.bluetoothStateToString(adapter.getState()), false);
				}			
			} catch (final Exception e) {
				this.notifyDebugHandler(TAG + " collectBluetoothData " + e.getMessage());
			}
		}		
	}
	
	//convert bytes to hex
	private String bytesToHex(final byte[] inputBytes) {
		if (inputBytes == null) {
            return null;
        }
		
	    StringBuilder hex = new StringBuilder();
	    
	    for (byte b : inputBytes) {
	        // Each byte is written as two lowercase hex digits, so an MD5 digest gives 32
	        // characters.
	        hex.append(String.format("%02x", b));
	    }
	    
	    return hex.toString();
	}
	
	//init MD5 algorithm object
	private void initMD5MessageDigest() {
		if (this.md5MessageDigest == null) {
			try {
			    this.md5MessageDigest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				this.notifyDebugHandler(TAG + " initMD5MessageDigest " + e.getMessage());
			}
		}		
	}
	
	//get md5 for any string
	protected synchronized String getMD5Hash(final String rawString) {
		if (rawString == null) {
			return rawString;
		}
		
		this.initMD5MessageDigest();
		if (this.md5MessageDigest != null) {
			// getBytes() uses the platform default charset, so the hash depends on that encoding.
			this.md5MessageDigest.update(rawString.getBytes());
			byte[] messageDigest = this.md5MessageDigest.digest();
			return this.bytesToHex(messageDigest);
		}
		
		// Without MD5 the decimal String.hashCode is returned instead, which has a different
		// format from the hex digest.
		return String.valueOf(rawString.hashCode());
	}
	
	//get the information about processors and memory of devices
	protected void collectSpecsData(final MivevelDNA mivevelDNA, final JSONObject cachedDNA) {
		try {
			final SpecsUtil specsUtilObj = new SpecsUtil(this.context);
			
			mivevelDNA.addEntry("j6", specsUtilObj.getTotalMemInfoFromAM(cachedDNA), true);
			mivevelDNA.addEntry("j7", specsUtilObj.getAvailMemInfoFromAM(cachedDNA), false);
			mivevelDNA.addEntry("j8", specsUtilObj.getLowMemInfoFromAM(cachedDNA), false);
			mivevelDNA.addEntry("j9", specsUtilObj.getCPUUsage(cachedDNA), false);
			
			final String cpuInfo = specsUtilObj.getCPUInfo(cachedDNA);
			if (!TextUtils.isEmpty(cpuInfo)) {
				// Only the MD5 of the CPU info text is stored, never the text itself. An empty
				// text adds no "k1" entry.
				mivevelDNA.addEntry("k1", this.getMD5Hash(cpuInfo), true);
			}
			mivevelDNA.addEntry("k2", specsUtilObj.getNumCores(cachedDNA), true);
			mivevelDNA.addEntry("k3", specsUtilObj.getMaxCPUFrequency(cachedDNA), true);
			mivevelDNA.addEntry("k4", specsUtilObj.getMinCPUFrequency(cachedDNA), true);
			
			mivevelDNA.addEntry("k5", specsUtilObj.getTotalInternalStorage(cachedDNA), true);
			mivevelDNA.addEntry("k6", specsUtilObj.getAvailableInternalStorage(cachedDNA), false);
			
			// External storage entries need WRITE_EXTERNAL_STORAGE. The totals "k8" and "k9" are
			// added only when external storage is mounted.
			if (this.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
				final boolean isSDCardPresent = specsUtilObj.isExternalMemoryMounted();
				mivevelDNA.addEntry("k7", isSDCardPresent, false);
				
				if (isSDCardPresent) {
					mivevelDNA.addEntry("k8", specsUtilObj.getTotalExternalStorage(cachedDNA), true);
					mivevelDNA.addEntry("k9", specsUtilObj.getAvailableExternalStorage(cachedDNA), false);
				}
			}
		} catch (final Exception e) {
			this.notifyDebugHandler(TAG + " collectSpecsData "  + e.getMessage());
		}
	}
	
	//get file name from uri
	private String getNameFromUri(final Uri uri) {
	    Cursor cursor = null;
	    try {
	        cursor = this.context.getContentResolver().query(uri, null, null, null, null);
	        if (cursor != null && cursor.moveToFirst()) {
	            // If "_display_name" is absent the index is -1 and getString throws into the
	            // catch, which returns null.
	            int nameIndex = cursor.getColumnIndex("_display_name");
	            return cursor.getString(nameIndex);
	        }
	    } catch (final Exception e) {
	    	this.notifyDebugHandler(TAG + " getNameFromUri " + e.getMessage());
	    } finally {
	        try {
	    	    if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
	        } catch (final Exception e) {
	        	//ignore
	    	}
	    }
	    
	    return null;
	}
	
	//get information about placed device tones, such as default notifiction, ringer, etc. tone
	protected void collectRingtonesData(final MivevelDNA mivevelDNA, final JSONObject cachedDNA) {
		try {
			// A cached DNA replays the three tone names from the cache and no ringtone URIs are
			// queried.
			if (cachedDNA != null) {
				mivevelDNA.addEntry("o9", cachedDNA.optString("o9", null), true);
				mivevelDNA.addEntry("p1", cachedDNA.optString("p1", null), true);
				mivevelDNA.addEntry("p2", cachedDNA.optString("p2", null), true);
				return;
			}
			
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_RINGTONE);
			if (uri != null) {
				mivevelDNA.addEntry("o9", this.getNameFromUri(uri), true);
			}
			
			uri = RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_NOTIFICATION);
			if (uri != null) {
				mivevelDNA.addEntry("p1", this.getNameFromUri(uri), true);
			}

			uri = RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_ALARM);
			if (uri != null) {
				mivevelDNA.addEntry("p2", this.getNameFromUri(uri), true);
			}
			
		} catch(final Exception e) {
			this.notifyDebugHandler(TAG + " collectRingtonesData " + e.getMessage());
		}
	}
	
	//get home launcher package and available launchers on device
	protected void collectInstalledLaunchersMeta(final MivevelDNA mivevelDNA, final JSONObject cachedDNA) {
		try {
			if (cachedDNA != null) {
				mivevelDNA.addEntry("p3", cachedDNA.optString("p3", null), true);
				mivevelDNA.addEntry("p4", cachedDNA.optJSONArray("p4"), true);
				return;
			}
			
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			ResolveInfo resolveInfo = this.context.getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolveInfo != null && resolveInfo.activityInfo != null) {
				mivevelDNA.addEntry("p3", resolveInfo.activityInfo.packageName, true);
			}
			
			List<ResolveInfo> launchersList = this.context.getPackageManager().queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
			JSONArray launcherPkgList = new JSONArray();
			for (ResolveInfo info : launchersList) {
				if (info.activityInfo == null) {
                    continue;
                }
				launcherPkgList.put(info.activityInfo.packageName);
			}
			
			mivevelDNA.addEntry("p4", launcherPkgList, true);
			
		} catch(final Exception e) {
			// This uses debugHandler directly rather than notifyDebugHandler, so a null handler
			// makes the catch itself throw to the caller. The same holds for the collectors below.
			this.debugHandler.scriptDebugMessage(TAG + " collectLauncherData " + e.getMessage());
		}
	}
	
	//get home browser package and available browser packages
	protected void collectInstalledBrowsersMeta(final MivevelDNA mivevelDNA, final JSONObject cachedDNA) {
		try {
			if (cachedDNA != null) {
				mivevelDNA.addEntry("p5", cachedDNA.optString("p5", null), true);
				mivevelDNA.addEntry("p6", cachedDNA.optJSONArray("p6"), true);
				return;
			}
			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
			ResolveInfo resolveInfo = this.context.getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolveInfo != null && resolveInfo.activityInfo != null) {
				mivevelDNA.addEntry("p5", resolveInfo.activityInfo.packageName, true);
			}
			
			List<ResolveInfo> browserList = this.context.getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
			JSONArray browserPkgList = new JSONArray();
			for (ResolveInfo info : browserList) {
				if (info.activityInfo == null) {
                    continue;
                }
				browserPkgList.put(info.activityInfo.packageName);
			}
			
			mivevelDNA.addEntry("p6", browserPkgList, true);
			
		} catch(final Exception e) {
			this.debugHandler.scriptDebugMessage(TAG + " collectLauncherData " + e.getMessage());
		}
	}
	
	//get home messaging app, default SMS app, and preferred SMS packages
	protected void collectInstalledMessagingMeta(final MivevelDNA mivevelDNA, final JSONObject cachedDNA) {
		try {
			if (cachedDNA != null) {
				mivevelDNA.addEntry("p7", cachedDNA.optString("p7", null), true);
				mivevelDNA.addEntry("p8", cachedDNA.optJSONArray("p8"), true);
				return;
			}
			
			String defaultSMSPkgName = null;
			
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setType("vnd.android-dir/mms-sms");
			
			// From API level 19 the system's default SMS package is used. Older versions resolve
			// the mms-sms VIEW intent instead.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && this.context != null) // At least KitKat
			{
				defaultSMSPkgName = Telephony.Sms.getDefaultSmsPackage(this.context);
			}
			else
			{
				if (this.context != null) {
				    ResolveInfo resolveInfo = this.context.getPackageManager().resolveActivity(smsIntent, PackageManager.MATCH_DEFAULT_ONLY);
					if (resolveInfo != null && resolveInfo.activityInfo != null) {
					    defaultSMSPkgName = resolveInfo.activityInfo.packageName;
					}
				}
			}
			
			mivevelDNA.addEntry("p7", defaultSMSPkgName, true);
			
			// The list is still built from smsIntent on every version, so on newer versions it may
			// not contain the default package.
			List<ResolveInfo> messagingList = this.context.getPackageManager().queryIntentActivities(smsIntent, PackageManager.MATCH_DEFAULT_ONLY);
			JSONArray smsPkgList = new JSONArray();
			for (ResolveInfo info : messagingList) {
				if (info.activityInfo == null) {
                    continue;
                }
				smsPkgList.put(info.activityInfo.packageName);
			}
			
			mivevelDNA.addEntry("p8", smsPkgList, true);
			
		} catch(final Exception e) {
			this.debugHandler.scriptDebugMessage(TAG + " collectInstalledMessagingMeta " + e.getMessage());
		}
	}
	
	//get calling handler packages installed on device
	protected void collectInstalledCallingMeta(final MivevelDNA mivevelDNA, final JSONObject cachedDNA) {
		try {
			if (cachedDNA != null) {
				mivevelDNA.addEntry("p9", cachedDNA.optString("p9", null), true);
				mivevelDNA.addEntry("q1", cachedDNA.optJSONArray("q1"), true);
				return;
			}
			
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			// The CALL intent with this tel: URI is only resolved and queried. It is never
			// started.
			callIntent.setData(Uri.parse("tel:*#06#")); 
			ResolveInfo resolveInfo = this.context.getPackageManager().resolveActivity(callIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolveInfo != null && resolveInfo.activityInfo != null) {
				mivevelDNA.addEntry("p9", resolveInfo.activityInfo.packageName, true);
			}
			
			List<ResolveInfo> callingList = this.context.getPackageManager().queryIntentActivities(callIntent, PackageManager.MATCH_DEFAULT_ONLY);
			JSONArray callPkgList = new JSONArray();
			for (ResolveInfo info : callingList) {
				if (info.activityInfo == null) {
                    continue;
                }
				callPkgList.put(info.activityInfo.packageName);
			}
			
			mivevelDNA.addEntry("q1", callPkgList, true);
			
		} catch(final Exception e) {
			this.debugHandler.scriptDebugMessage(TAG + " collectInstalledCallingMeta " + e.getMessage());
		}
	}
	
	//get interactive input methods(IMEs) on device
	protected void collectInstalledIMEMeta(final MivevelDNA mivevelDNA, final JSONObject cachedDNA) {
		try {
			if (cachedDNA != null) {
				mivevelDNA.addEntry("q2", cachedDNA.optString("q2", null), true);
				mivevelDNA.addEntry("q3", cachedDNA.optJSONArray("q3"), true);
				mivevelDNA.addEntry("q4", cachedDNA.optString("q4", null), true);
				return;
			}
			
			// The empty default stands for no default IME set. getString returns null for an unset
			// key, so the equals call below then throws and the IME entries are skipped.
			String defaultInputMethod = this.getStringValueForSettings("default_input_method", "", SettingsType.SECURE);
			
			InputMethodManager mgr = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
			JSONArray packagesList = new JSONArray();
			List<InputMethodInfo> imiList = mgr.getInputMethodList();
			
			if (imiList != null) {
				for (InputMethodInfo imi : imiList) {
					String pkgName = imi.getPackageName();
					
					// "q2" is only added when the stored default matches an IME id in the list.
					if (!defaultInputMethod.equals("") && defaultInputMethod.equals(imi.getId())) {
						mivevelDNA.addEntry("q2", pkgName, true);
					}
					
					packagesList.put(pkgName);
				}
			}
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				InputMethodSubtype imSubtype = mgr.getCurrentInputMethodSubtype();
				if (imSubtype != null) {
					String localeStr = imSubtype.getLocale();
					// The subtype locale string is parsed through Locale so that only the language
					// part is kept.
					mivevelDNA.addEntry("q4", new Locale(localeStr).getLanguage(), true);		
				}
			}
			
			mivevelDNA.addEntry("q3", packagesList, true);
			
		} catch(final Exception e) {
			this.debugHandler.scriptDebugMessage(TAG + " collectInstalledIMEMeta " + e.getMessage());
		}
	}
	
	//collect live wall paper information
	protected void collectLiveWallpaperMeta(final MivevelDNA mivevelDNA, final JSONObject cachedDNA) {
		try {
			if (cachedDNA != null) {
				// The cache keys hold the same defaults as a fresh read: missing booleans give
				// false, and "m4" defaults to a 1.0 font scale.
				mivevelDNA.addEntry("q7", cachedDNA.optBoolean("q7", false), true);
				mivevelDNA.addEntry("q8", cachedDNA.optString("q8", null), true);
				return;
			}
			
			WallpaperManager mgr = WallpaperManager.getInstance(this.context);
			if (mgr != null) {
				WallpaperInfo wallpaperInfo = mgr.getWallpaperInfo();
				if (wallpaperInfo != null) {
					mivevelDNA.addEntry("q7", true, true);
					mivevelDNA.addEntry("q8", wallpaperInfo.getPackageName(), true);
				}
				else {
					mivevelDNA.addEntry("q7", false, true);
				}
			}
		} catch(final Exception e) {
			this.debugHandler.scriptDebugMessage(TAG + " collectLiveWallpaperMeta " + e.getMessage());
		}
	}
	
	//get default font size on device
	protected float getDefaultFontSizeinPixels(final JSONObject cachedDNA) {
		try {
			
			if (cachedDNA != null) {
				return (float) cachedDNA.optDouble("q6", 0);
			}
			
			TextView defaultTextView = new TextView(this.context);
			return defaultTextView.getTextSize();
		} catch(final Exception e) {
			this.debugHandler.scriptDebugMessage(TAG + " getDefaultFontSizeinPixels " + e.getMessage());
			
			return 0;
		}
	}
	
	//get package name which installed the current package, this is the package which installed current app, normally play store  
	protected String getInstallerPackageName(final JSONObject cachedDNA) {
		try {
			if (cachedDNA != null) {
				return cachedDNA.optString("s2", null);
			}
			
			PackageManager pkgMgr = context.getPackageManager();
			String installPkg = pkgMgr.getInstallerPackageName(context.getPackageName());
			
			return installPkg;
		} catch(final Exception e) {
			this.debugHandler.scriptDebugMessage(TAG + " getInstallerPackageName " + e.getMessage());
		}
		
		return null;
	}	
	
	//ringer type is ringtion, silent, etc. on the user own preferences
	private String getRingerType(final int mode) {
		switch (mode) {
			case AudioManager.RINGER_MODE_SILENT:
				return "SILENT";			
			case AudioManager.RINGER_MODE_VIBRATE:
				return "VIBRATE";
            default:
                break;
		}
		
		return "NORMAL";
	}
	
	
	//user selected device settings
	protected void collectUserSettingsMeta(final MivevelDNA mivevelDNA, final JSONObject cachedDNA) {
		try {
			if (cachedDNA != null) {
				mivevelDNA.addEntry("l2", cachedDNA.optBoolean("l2"), true);
				mivevelDNA.addEntry("l3", cachedDNA.optBoolean("l3"), true);
				mivevelDNA.addEntry("l4", cachedDNA.optBoolean("l4"), true);
				mivevelDNA.addEntry("l5", cachedDNA.optBoolean("l5"), true);
				mivevelDNA.addEntry("l6", cachedDNA.optBoolean("l6"), true);
				mivevelDNA.addEntry("l7", cachedDNA.optBoolean("l7"), true);
				mivevelDNA.addEntry("l8", cachedDNA.optString("l8", null), true);
				mivevelDNA.addEntry("l9", cachedDNA.optBoolean("l9"), true);
				mivevelDNA.addEntry("m1", cachedDNA.optBoolean("m1"), true);
				mivevelDNA.addEntry("m2", cachedDNA.optBoolean("m2"), true);
				mivevelDNA.addEntry("m3", cachedDNA.optInt("m3"), true);
				mivevelDNA.addEntry("m4", (float)cachedDNA.optDouble("m4", 1.0), true);
				mivevelDNA.addEntry("m5", cachedDNA.optBoolean("m5"), true);
				mivevelDNA.addEntry("m6", cachedDNA.optString("m6", null), true);
				mivevelDNA.addEntry("m7", cachedDNA.optBoolean("m7"), true);
				mivevelDNA.addEntry("m8", cachedDNA.optBoolean("m8"), true);
				mivevelDNA.addEntry("m9", cachedDNA.optBoolean("m9"), true);
				// "n1", "n2", "n4", "o6" and "o7" keep the same defaults that a fresh read uses
				// below, so cached and fresh output agree on missing values.
				mivevelDNA.addEntry("n1", cachedDNA.optString("n1", "NORMAL"), true);
				mivevelDNA.addEntry("n2", cachedDNA.optInt("n2", -1), true);
				mivevelDNA.addEntry("n3", cachedDNA.optBoolean("n3"), true);
				mivevelDNA.addEntry("n4", cachedDNA.optInt("n4", -1), true);
				mivevelDNA.addEntry("n5", cachedDNA.optString("n5", null), true);
				mivevelDNA.addEntry("n6", cachedDNA.optBoolean("n6"), true);
				mivevelDNA.addEntry("n7", cachedDNA.optBoolean("n7"), true);
				mivevelDNA.addEntry("n8", cachedDNA.optBoolean("n8"), true);
				mivevelDNA.addEntry("n9", cachedDNA.optBoolean("n9"), true);
				mivevelDNA.addEntry("o1", cachedDNA.optBoolean("o1"), true);
				mivevelDNA.addEntry("o2", cachedDNA.optBoolean("o2"), true);
				mivevelDNA.addEntry("o3", cachedDNA.optBoolean("o3"), true);
				mivevelDNA.addEntry("o4", cachedDNA.optBoolean("o4"), true);
				mivevelDNA.addEntry("o5", cachedDNA.optString("o5", null), true);
				mivevelDNA.addEntry("o6", cachedDNA.optInt("o6", 100), true);
				mivevelDNA.addEntry("o7", cachedDNA.optInt("o7", 100), true);
				return;
			}
			
			if (this.contentResolver == null) {
				return;
			}
			
			final int androidVersion = android.os.Build.VERSION.SDK_INT; 
			
			final boolean accelerometerRotation = this.getIntValueForSetting(android.provider.Settings.System.ACCELEROMETER_ROTATION, 0, SettingsType.SYSTEM) > 0;
			mivevelDNA.addEntry("l2", accelerometerRotation, true);
			
			boolean adbEnabled = false;
			// From API level 17 many of these settings are read from the Global table. Older
			// versions read the same keys from the System table through SettingsType.SYSTEM.
			if (androidVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				adbEnabled = this.getIntValueForSetting(android.provider.Settings.Global.ADB_ENABLED, 0, SettingsType.GLOBAL) > 0;
			}
			else {
				adbEnabled = this.getIntValueForSetting(android.provider.Settings.Secure.ADB_ENABLED, 0, SettingsType.SYSTEM) > 0;
			}
			mivevelDNA.addEntry("l3", adbEnabled, true);
			
			boolean airplaneMode = false;
			if (androidVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				airplaneMode = this.getIntValueForSetting(android.provider.Settings.Global.AIRPLANE_MODE_ON, 0, SettingsType.GLOBAL) > 0;
			}
			else {
				airplaneMode = this.getIntValueForSetting(android.provider.Settings.System.AIRPLANE_MODE_ON, 0, SettingsType.SYSTEM) > 0;
			}
			mivevelDNA.addEntry("l4", airplaneMode, true);
			
			boolean autoTimeEnabled = false;
			if (androidVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				autoTimeEnabled = this.getIntValueForSetting(android.provider.Settings.Global.AUTO_TIME, 0, SettingsType.GLOBAL) > 0;
			}
			else {
				autoTimeEnabled = this.getIntValueForSetting(android.provider.Settings.System.AUTO_TIME, 0, SettingsType.SYSTEM) > 0;
			}
			mivevelDNA.addEntry("l5", autoTimeEnabled, true);
			
			boolean autoTimeZone = false;
			if (androidVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				autoTimeZone = this.getIntValueForSetting(android.provider.Settings.Global.AUTO_TIME_ZONE, 0, SettingsType.GLOBAL) > 0;
			}
			else {
				autoTimeZone = this.getIntValueForSetting(android.provider.Settings.System.AUTO_TIME_ZONE, 0, SettingsType.SYSTEM) > 0;
			}
			mivevelDNA.addEntry("l6", autoTimeZone, true);
			
			boolean bluetoothEnabled = false;
			if (androidVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				bluetoothEnabled = this.getIntValueForSetting(android.provider.Settings.Global.BLUETOOTH_ON, 0, SettingsType.GLOBAL) > 0;
			}
			else {
				bluetoothEnabled = this.getIntValueForSetting(android.provider.Settings.System.BLUETOOTH_ON, 0, SettingsType.SYSTEM) > 0;
			}
			mivevelDNA.addEntry("l7", bluetoothEnabled, true);
			
			final String dateFormat = this.getStringValueForSettings(android.provider.Settings.System.DATE_FORMAT, "", SettingsType.SYSTEM);
			mivevelDNA.addEntry("l8", dateFormat, true);

			boolean deviceProvisioned = false;
			if (androidVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				deviceProvisioned = this.getIntValueForSetting(android.provider.Settings.Global.DEVICE_PROVISIONED, 0, SettingsType.GLOBAL) > 0;
			}
			else {
				deviceProvisioned = this.getIntValueForSetting(android.provider.Settings.Secure.DEVICE_PROVISIONED, 0, SettingsType.SYSTEM) > 0;
			}
			mivevelDNA.addEntry("l9", deviceProvisioned, true);
		
			boolean developmentSettingsEnabled = false;
			if (androidVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				developmentSettingsEnabled = this.getIntValueForSetting(android.provider.Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0, SettingsType.GLOBAL) > 0;
			}
			else if (androidVersion == android.os.Build.VERSION_CODES.JELLY_BEAN){
				developmentSettingsEnabled = this.getIntValueForSetting(android.provider.Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0, SettingsType.SECURE) > 0;
			}
			mivevelDNA.addEntry("m1", developmentSettingsEnabled, true);
			
			
			final boolean dtmfToneEnabled = this.getIntValueForSetting(android.provider.Settings.System.DTMF_TONE_WHEN_DIALING, 0, SettingsType.SYSTEM) > 0; 
			mivevelDNA.addEntry("m2", dtmfToneEnabled, true);
			
			final int callEndButtonBehavior = this.getIntValueForSetting("end_button_behavior", 0, SettingsType.SYSTEM);
			mivevelDNA.addEntry("m3", callEndButtonBehavior, true);
			
			final float fontScale = this.getFloatValueForSetting(android.provider.Settings.System.FONT_SCALE, 1.0f, SettingsType.SYSTEM);
			mivevelDNA.addEntry("m4", fontScale, true);
	
			final boolean hapticFeedbackEnabled = this.getIntValueForSetting(android.provider.Settings.System.HAPTIC_FEEDBACK_ENABLED, 0, SettingsType.SYSTEM) > 0;
			mivevelDNA.addEntry("m5", hapticFeedbackEnabled, true);
			
			String httpProxy = null;
			if (androidVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				httpProxy = this.getStringValueForSettings(android.provider.Settings.Global.HTTP_PROXY, "", SettingsType.GLOBAL);
			}
			else {
				httpProxy = this.getStringValueForSettings(android.provider.Settings.Secure.HTTP_PROXY, "", SettingsType.SYSTEM);
			}
			mivevelDNA.addEntry("m6", httpProxy, true);
			
			boolean installNonMarketAppEnabled = false;
			if (androidVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				installNonMarketAppEnabled = this.getIntValueForSetting(android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, 0, SettingsType.SECURE) > 0;
			}
			else {
				installNonMarketAppEnabled = this.getIntValueForSetting(android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, 0, SettingsType.SYSTEM) > 0;
			}
			mivevelDNA.addEntry("m7", installNonMarketAppEnabled, true);
			
			boolean lockPatternEnabled = false;
			try {
				if (androidVersion >= android.os.Build.VERSION_CODES.FROYO) {
					lockPatternEnabled = this.getIntValueForSetting(android.provider.Settings.Secure.LOCK_PATTERN_ENABLED, 0, SettingsType.SECURE) > 0;
				}
				else {
					lockPatternEnabled = this.getIntValueForSetting(android.provider.Settings.Secure.LOCK_PATTERN_ENABLED, 0, SettingsType.SYSTEM) > 0;
				}
			} catch (SecurityException e) { /* lack of permissions to read setting */ }
			mivevelDNA.addEntry("m8", lockPatternEnabled, true);
			
			boolean lockPatternVisible = false;
			try {
				if (androidVersion >= android.os.Build.VERSION_CODES.FROYO) {
					lockPatternVisible = this.getIntValueForSetting(android.provider.Settings.Secure.LOCK_PATTERN_VISIBLE, 0, SettingsType.SECURE) > 0;
				}
				else {
					lockPatternVisible = this.getIntValueForSetting(android.provider.Settings.Secure.LOCK_PATTERN_VISIBLE, 0, SettingsType.SYSTEM) > 0;
				}
			} catch (SecurityException e) { /* lack of permissions to read setting */ }
			mivevelDNA.addEntry("m9", lockPatternVisible, true);
			
			
			int ringerType = -1;
			if (androidVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				ringerType = this.getIntValueForSetting(android.provider.Settings.Global.MODE_RINGER, AudioManager.RINGER_MODE_NORMAL, SettingsType.GLOBAL);
			}
			else {
				ringerType = this.getIntValueForSetting(android.provider.Settings.System.MODE_RINGER, AudioManager.RINGER_MODE_NORMAL, SettingsType.SYSTEM);
			}
			// A ringer mode other than silent or vibrate, including an unknown value, is reported
			// as "NORMAL".
			mivevelDNA.addEntry("n1", this.getRingerType(ringerType), true);

			final int screenBrightness = this.getIntValueForSetting(android.provider.Settings.System.SCREEN_BRIGHTNESS, -1, SettingsType.SYSTEM);
			mivevelDNA.addEntry("n2", screenBrightness, true);

			boolean screenBrightnessAutoModeEnabled = false;
			if (androidVersion >= android.os.Build.VERSION_CODES.FROYO) {
				screenBrightnessAutoModeEnabled = this.getIntValueForSetting(android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, 0, SettingsType.SYSTEM) > 0;
			}
			mivevelDNA.addEntry("n3", screenBrightnessAutoModeEnabled, true);

			final int screenOffTimeout = this.getIntValueForSetting(android.provider.Settings.System.SCREEN_OFF_TIMEOUT, -1, SettingsType.SYSTEM);
			mivevelDNA.addEntry("n4", screenOffTimeout, true);
			
			String settingsClassname = null;
			if (androidVersion >= android.os.Build.VERSION_CODES.CUPCAKE) {
				settingsClassname = this.getStringValueForSettings(android.provider.Settings.Secure.SETTINGS_CLASSNAME, "", SettingsType.SECURE);
			}
			else {
				settingsClassname = this.getStringValueForSettings(android.provider.Settings.System.SETTINGS_CLASSNAME, "", SettingsType.SYSTEM);
			}
			mivevelDNA.addEntry("n5", settingsClassname, true);
			
			final boolean soundEffectsEnabled = this.getIntValueForSetting(android.provider.Settings.System.SOUND_EFFECTS_ENABLED, 0, SettingsType.SYSTEM) > 0;
			mivevelDNA.addEntry("n6", soundEffectsEnabled, true);
			
			boolean stayOnPowerPluggedIn = false;
			if (androidVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				stayOnPowerPluggedIn = this.getIntValueForSetting(android.provider.Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0, SettingsType.GLOBAL) > 0;
			}
			else {
				stayOnPowerPluggedIn = this.getIntValueForSetting(android.provider.Settings.System.STAY_ON_WHILE_PLUGGED_IN, 0, SettingsType.SYSTEM) > 0;
			}
			mivevelDNA.addEntry("n7", stayOnPowerPluggedIn, true);

			final boolean textAutoCapsEnabled = this.getIntValueForSetting(android.provider.Settings.System.TEXT_AUTO_CAPS, 0, SettingsType.SYSTEM) > 0;
			mivevelDNA.addEntry("n8", textAutoCapsEnabled, true);
			
			final boolean textAutoPunctuation = this.getIntValueForSetting(android.provider.Settings.System.TEXT_AUTO_PUNCTUATE, 0, SettingsType.SYSTEM) > 0;
			mivevelDNA.addEntry("n9", textAutoPunctuation, true);

			final boolean textAutoReplace = this.getIntValueForSetting(android.provider.Settings.System.TEXT_AUTO_REPLACE, 0, SettingsType.SYSTEM) > 0;
			mivevelDNA.addEntry("o1", textAutoReplace, true);
			
			final boolean textShowPassword = this.getIntValueForSetting(android.provider.Settings.System.TEXT_SHOW_PASSWORD, 0, SettingsType.SYSTEM) > 0;
			mivevelDNA.addEntry("o2", textShowPassword, true);
			
			String clockFormatString = this.getStringValueForSettings(android.provider.Settings.System.TIME_12_24, "12", SettingsType.SYSTEM);
			// Only the exact value "24" counts as 24-hour. An unset value, which is null, gives
			// false.
			boolean is24HourClockFormat = "24".equals(clockFormatString);
			mivevelDNA.addEntry("o3", is24HourClockFormat, true);
			
			boolean hapticVibrateOnEnabled = this.getIntValueForSetting(android.provider.Settings.System.VIBRATE_ON, 0, SettingsType.SYSTEM) > 0;
			mivevelDNA.addEntry("o4", hapticVibrateOnEnabled, true);
			
			
			String ttsDefaultEngineName = this.getStringValueForSettings(android.provider.Settings.Secure.TTS_DEFAULT_SYNTH, "", SettingsType.SECURE);
			mivevelDNA.addEntry("o5", ttsDefaultEngineName, true);
			
			int ttsDefaultRate = this.getIntValueForSetting(android.provider.Settings.Secure.TTS_DEFAULT_RATE, 100, SettingsType.SECURE);
			mivevelDNA.addEntry("o6", ttsDefaultRate, true);
			
			int ttsDefaultPitch = this.getIntValueForSetting(android.provider.Settings.Secure.TTS_DEFAULT_PITCH, 100, SettingsType.SECURE);
			mivevelDNA.addEntry("o7", ttsDefaultPitch, true);
			
			
		} catch(final Exception e) {
			this.debugHandler.scriptDebugMessage(TAG + " collectUserSettingsMeta " + e.getMessage());
		}
	}
}
