/*
 * The SDK's example. It does an app's part under Robolectric and no more (the context, the
 * permissions the app was granted, the device's scan results), then calls the SDK's jobs against
 * the portal stand-in (stubs/) and prints each result. Start the stand-in first: see README.md.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.cyrevo.ewifi.util.CyreVoLogin;
import com.cyrevo.ewifi.util.Sha;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	/**
	 * KEY is the key string PortalJobsTest.hashval also uses, so the hashes built here match the
	 * ones the tests pass. TIME is sent as given, both as a parameter and inside each hashed
	 * string.
	 */
	static final String KEY = "YOUR_HMAC_KEY", PID = "pid1", TIME = "1700000000", APMAC = "00:1f:7a:00:00:01";

	/**
	 * Builds a scan result through its public fields. The capabilities "[ESS]" alone marks an open
	 * network, and scanWifiAp keeps only those; CyreVoLoginTest shows WEP, PSK and EAP entries
	 * being dropped.
	 */
	private static ScanResult ap(String bssid, String ssid, int level, String capabilities) {
		ScanResult r = new ScanResult();
		r.BSSID = bssid;
		r.SSID = ssid;
		r.level = level;
		r.capabilities = capabilities;
		return r;
	}

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Home is WPA2-PSK, so scanWifiAp always leaves it out. Whether Lobby and CyreVo-Free are
		// printed depends on the AP list that updateVersion stores just before, because once a
		// list is stored it alone decides which APs count.
		shadowOf(wifi).setScanResults(Arrays.asList(ap("aa:bb:cc:dd:ee:ff", "Lobby", -60, "[ESS]"),
				ap(APMAC, "CyreVo-Free", -45, "[ESS]"), ap("12:34:56:78:9a:bc", "Home", -40, "[WPA2-PSK-CCMP][ESS]")));

		CyreVoLogin sdk = new CyreVoLogin(app);
		// updateVersion runs first so the portal's AP list is in the database before scanWifiAp
		// filters against it. Its hash covers only PID and TIME.
		System.out.println("updateVersion: " + sdk.updateVersion(PID, TIME, Sha.hash_mac("HmacSHA1", PID + ";" + TIME, KEY)));
		for (ScanResult r : sdk.scanWifiAp()) {
			System.out.println("scanWifiAp: " + r.SSID + " " + r.BSSID + " " + r.level);
		}
		String phone = "13912345678";
		// The autoLogin hash covers only the phone and TIME, not the password, MAC, IMEI or SSID
		// that are also passed.
		System.out.println("autoLogin: " + sdk.autoLogin(PID, phone, "02:00:00:00:00:01", "860000000000001",
				"CyreVo-Free", "secret88", TIME, Sha.hash_mac("HmacSHA1", phone + ";" + TIME, KEY)));
		System.out.println("getOnlineNum: " + sdk.getOnlineNum(PID, APMAC, TIME, Sha.hash_mac("HmacSHA1", APMAC + ";" + TIME, KEY)));
		// After logoff the device is offline again, so a later getOnlineNum would give 0, as
		// PortalJobsTest checks.
		System.out.println("logoff: " + sdk.logoff());
	}
}
