/*
 * Sends form-encoded requests to a list of servers over plain HTTP and returns either the response
 * body or a short status token. checkHTTPServer and ASKserver first require an active Wi-Fi or
 * mobile network. They then try each host in turn through makeHttpRequest, moving on only when a
 * host yields TIMEOUT. makeHttpRequest keeps cookies across calls under the preference key
 * "cookies": it sends the stored string as the Cookie header and merges Set-Cookie replies back
 * into it.
 */
package com.fd;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

public class HTTP {
    /**
     * Only an active network of Wi-Fi or mobile type counts; no active network, or any other type
     * such as Ethernet, returns false.
     */
    public static boolean isConnected(Context context){
        ConnectivityManager mgr=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni=mgr.getActiveNetworkInfo();
        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                return true;
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                return true;
        }
        return(false);
    }

    public String ASKserver(Context context, String method, Uri.Builder uri){
        String msg = "";
        if (isConnected(context)){
            String[] hostnames = context.getResources().getStringArray(R.array.dns_ask);
            msg = "";
            for (String hostname: hostnames){
                // Reset for each host so that a malformed URL leaves URL-INVALID; the loop then
                // goes on to the next host.
                msg ="URL-INVALID";
                try {
                    URL url = new URL("http://" + hostname + "/fd/ask.php");
                    Log.d("url: ",url.toString());
                    msg = makeHttpRequest(context, url, method, uri);
                    // Any result other than TIMEOUT, ERROR included, ends the search; if every
                    // host times out, TIMEOUT is returned.
                    if (!msg.equals("TIMEOUT"))
                        break;
                } catch (MalformedURLException e) {
                    // tdk dpt ditukar kpd exception
                }
            }
        }
        else {
            msg = "NO-CONNECTION";
        }
        return (msg);
    }

    public String checkHTTPServer(Context context, String method, Uri.Builder uri){
        String msg = "";
        if (isConnected(context)){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The host list is a JSON array string stored under "dns"; when absent, "[]" is used,
            // which gives SERVER-INVALID below.
            String dns = sp.getString("dns","[]");
            JSONArray hostnames;
            try {
                hostnames = new JSONArray(dns);
                if (hostnames.length() > 0){
                    for (int i = 0; i < hostnames.length(); i++) {
                        String hostname = hostnames.getString(i);
                        try {
                            URL url = new URL("http://" + hostname + "/api/npaq.php");
                            Log.d("checkUPDATE url: ", url.toString());
                            msg = makeHttpRequest(context, url, method, uri);
                            // As in ASKserver, only TIMEOUT moves on; for example, with three
                            // hosts where the first times out and the second returns a body, the
                            // third is never contacted.
                            if (!msg.equals("TIMEOUT"))
                                break;
                        } catch (MalformedURLException e) {
                            msg = "URL-INVALID";
                        }
                    }
                } else {
                    msg = "SERVER-INVALID";
                }
            } catch (Exception e) {
                // A JSON parse failure is only printed, so msg keeps its initial empty value and
                // that is returned.
                e.printStackTrace();
            }
        }
        else {
            msg = "NO-CONNECTION";
        }
        return (msg);
    }

    /**
     * Returns the body with each line ended by "\n", or ERROR for any status other than 200.
     * TIMEOUT stays as the result for a socket timeout and for any other IOException, so callers
     * treat both alike.
     */
    public String makeHttpRequest(Context context, URL url, String method, Uri.Builder uri) {
        //
        // Kalau UP maka msg adalah response daripd server
        // Kalau DOWN maka msg adalah timeout
        //
        String request ="", msg = "TIMEOUT";
        if (uri !=null)
            request = uri.build().getEncodedQuery();
        Log.d("request:",url.toString());
        String userAgent = user_agent(context);

        // Both timeouts are integer string resources, which the connection reads as milliseconds;
        // a non-numeric value throws NumberFormatException before any connection is opened.
        int READ_TIMEOUT = Integer.parseInt(context.getString(R.string.read_timeout));
        int CONNECT_TIMEOUT = Integer.parseInt(context.getString(R.string.connect_timeout));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String pref_cookie = sp.getString("cookies", "");
        StringBuilder cookies = new StringBuilder(); //buat baru StringBuilder objek
        cookies.append(pref_cookie);

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();

            //START https
            if (urlConnection instanceof HttpsURLConnection) {

                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection; // casting
                httpsURLConnection.setHostnameVerifier(httpsURLConnection.getHostnameVerifier());
                httpsURLConnection.setSSLSocketFactory(httpsURLConnection.getSSLSocketFactory());
            }
            //END https

            urlConnection.setRequestMethod(method); // diset GET or POST
            urlConnection.setRequestProperty("User-Agent", userAgent); // set aplikasi yg request
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            // check cookie
            if (!pref_cookie.equals("") ){
                urlConnection.setRequestProperty("Cookie", pref_cookie);
            }
            // The encoded query is always written as a request body, whatever the method argument.
            urlConnection.setDoOutput(true);
            DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream()); // send post data dlm bina
            os.writeBytes(request);// write stringdan send os request
            os.flush();
            os.close();

            // Reading the headers completes the exchange, so the body has to be written and closed
            // before this point.
            final List<String> cookiesHeader = urlConnection.getHeaderFields().get("Set-Cookie");
            if (cookiesHeader != null) {
                for (String cookie : cookiesHeader) {
                    Log.d("cookies add",HttpCookie.parse(cookie).get(0).getName());
                    // a cookie sent again replaces its old value
                    int at = (";" + cookies).indexOf(";" + HttpCookie.parse(cookie).get(0).getName() + '=');
                    // at points at the cookie name in the unprefixed builder. For example, with
                    // stored "a=1;b=2;" and a new b, ";b=" is found at 4 in ";a=1;b=2;",
                    // cookies[4] is 'b', and delete(4, 8) leaves "a=1;", which the append turns
                    // into "a=1;b=3;". The leading ";" stops a name such as "ab" from matching a
                    // search for "b".
                    if (at >= 0)
                        cookies.delete(at, cookies.indexOf(";", at) + 1);
                    cookies.append(HttpCookie.parse(cookie).get(0).getName()+'='+HttpCookie.parse(cookie).get(0).getValue()+';');
                }
            }
            // The merged string is saved before the status check, so cookies from a non-200 reply
            // are kept too, and the next call sends them in its Cookie header.
            SharedPreferences.Editor ed = sp.edit();
            ed.remove("cookies").apply();
            ed.putString("cookies",cookies.toString()).apply();

            final int code = urlConnection.getResponseCode(); //checked or saved response of http
            urlConnection.getResponseMessage();
            Log.d("res",""+code);
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();

                if (inputStream != null) {
                    reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                }
                String line;
                // readLine drops the original line endings and each line gets "\n" again, so a
                // non-empty body always ends with a newline.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
                msg = buffer.toString();
            } else {
                msg = "ERROR";
            }

        } catch (SocketTimeoutException e) {

            // If the connection timed out, the connection was technically successful,but no data was retried.

        } catch (IOException e) {
            // An IOException here is likely a network availability problem.

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.e("PlaceholderFragment", "Error closing stream", e);
                }
            }
        }
        return (msg);
    }

    /**
     * Builds "Android model/release/sdk" and a fixed product token. Then, in parentheses, come the
     * app versionName, a hyphen, the network country ISO, the language, the device id, the model
     * and a fixed tag, each followed by "; ".
     */
    private String user_agent(Context context) {
        context.getString(R.string.app_name);
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {

            appVersion = "";
        }

        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String imei = telephonyManager.getDeviceId();
        telephonyManager.getSimCountryIso();
        final String province_code = telephonyManager.getNetworkCountryIso();
        final Locale locl = context.getResources().getConfiguration().locale;
        // Locale ms_MY is sent as "bm"; any other locale is sent in its toString form, such as
        // en_US.
        final String language = locl.toString().equals("ms_MY") ? "bm" : locl.toString();
        final String model = android.os.Build.MODEL;
        final String release = android.os.Build.VERSION.RELEASE;
        final int sdkVersion = Build.VERSION.SDK_INT;
        String ugent = "";
        ugent = ("Android") + ' ' + model + '/';
        ugent += release + '/' + sdkVersion + " GoldenHorse ";
        ugent += '(' + appVersion + '-';
        ugent += province_code + "; ";
        ugent += language + "; ";
        ugent += imei + "; ";
        ugent += model + "; ";
        ugent += "npr; ";
        ugent += ')';
        return (ugent);
    }
}
