/*
 * Talks to a licence web service through form-encoded HTTP POSTs and keeps the app's licence state
 * in one shared instance obtained from getInstance. validateLicense posts the keys, then
 * processActivation checks the reply's XML signature against an RSA key read from an app asset. It
 * copies status, dates, keys and product data into the fields and saves the signed reply in shared
 * preferences on success. release and processDeactivation give the licence back, and getInstallId
 * and updateInstall report the install using buildParams, which needs the keys a successful
 * activation filled in. checkLatestVersion and parseLatestVersion ask for the newest version and
 * may ask again for one released before the maintenance date.
 */
package app.splash;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import dialogs.LatestVersion;

import com.pelsavik.android.mcmlibs.general.MyApplication;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

import app.math.AboutController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.ui.AlertHelper;



import core.CallResult;


import product.ProductInfo;

import attrs.VersionInfo;

public final class LicenseManager {
    /**
     * Base64 text of the RSA modulus and exponent, filled by loadPublicKey and decoded by
     * verifySignature into keySpec.
     */
    public transient String modulus;
    public transient String exponent;
    /**
     * Parsed from the expiryDate and maintenanceRenewalDate elements of a licence reply; each
     * keeps its old value when the element is empty or cannot be parsed.
     */
    public transient Date expiryDate;
    /**
     * Set by parseLatestVersion from the last reply it reads.
     */
    public transient String latestVersion;
    public transient String latestVersionUrl;
    public transient Date maintenanceDate;
    /**
     * Bit flags from the status element of the last licence reply; processDeactivation sets it to
     * 512. isStatusOk treats 8, 16, 32, 128 and 256 as failure bits, while release, buildParams
     * and getDaysRemaining compare it with exactly 2 or 4.
     */
    public transient int status;
    /**
     * Cache of the decoded public key; null until the first verifySignature call builds it, after
     * which the asset is not read again.
     */
    public transient RSAPublicKeySpec keySpec = null;
    /**
     * Stays -1 until checkExpiry computes days for a trial licence.
     */
    public transient long remainingDays = -1;

    /**
     * Shared by every instance and overwritten by each constructor call; static helpers such as
     * isOnline rely on them being set.
     */
    public static MyApplication app;
    public static SharedPreferences prefs;

    /**
     * Licence identity sent by buildParams; validateLicense sets activationKey, and a successful
     * processActivation replaces activationKey, pcKey, computerId and productInfo from the reply.
     */
    public String activationKey;
    public String computerId;
    public String pcKey;
    public ProductInfo productInfo;

    public static LicenseManager instance;

    /**
     * Base URL of the licence server; the system property "qlm.baseUrl" points it elsewhere (a
     * local stand-in in tests).
     */
    public static String baseUrl = System.getProperty("qlm.baseUrl", "https://licensing.vendor.example/qlmLicenseServer/qlmservice.asmx/");

    /** Set when a licence reply says the licence was revoked (2048) or needs activation (512). */
    public transient boolean deactivated = false;

    /**
     * True once validateLicense has got through processActivation without an exception, whatever
     * the result.
     */
    public transient boolean validated = false;
    /**
     * Success flag and user-facing message of the last activation or deactivation reply; each
     * process method resets success to false before reading.
     */
    public transient CallResult connection = new CallResult();

    static {
        // Initialises the XML security library once per class load, before verifySignature builds
        // any XMLSignature.
        Init.init();
    }

    public LicenseManager() {
        Context context = MyApplication.getAppContext();
        app = (MyApplication) context;
        // Mode 0 is private mode; the file is named after the package and holds the QlmLicense
        // reply, the QlmInstallID value and the Kicked flag.
        prefs = context.getSharedPreferences(context.getPackageName(), 0);
    }

    /**
     * Lazily creates the single shared instance; synchronized so two threads cannot both construct
     * one.
     */
    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    public static boolean isEmpty(String value) {
        return (value == null) || (value.length() == 0);
    }

    public static boolean isOnline() {
        // The lookup runs outside the try, so app must already be set by a constructor; only
        // failures while reading the active network fall back to false.
        ConnectivityManager connMgr = (ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE);
        //noinspection EmptyCatchBlock
        try {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return ((networkInfo != null) && (networkInfo.isConnectedOrConnecting()));
        } catch (Exception e) {}
        return false;
    }

    public static Document parseXml(String xml) {
        // Drops a leading byte order mark, which the parser would otherwise reject as content
        // before the root element.
        if (xml.startsWith("\uFEFF")) {
            xml = xml.substring(1);
        }

        DocumentBuilder builder = null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets verifySignature find Signature elements by namespace URI.
        factory.setNamespaceAware(true);

        // Refuse document type declarations so no external entities get resolved
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e) {
            // If the parser does not support this feature, the failure is only printed and parsing
            // goes on without it.
            e.printStackTrace();
        }

        try {
            builder = factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        org.xml.sax.InputSource source = new org.xml.sax.InputSource();
        source.setCharacterStream(new StringReader(xml));

        // Stays null when parsing fails with a SAX or IO error; callers check for null.
        Document doc = null;
        try {
            doc = builder.parse(source);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return doc;
    }

    /**
     * Posts the keys to ValidateLicenseHttp and hands the reply to processActivation with the
     * caller's computerId, which checkExpiry compares with the computerID in the reply.
     * computerKey is sent only when non-empty. A bad signature or unreadable reply throws
     * LicenseException, and then neither Kicked nor validated changes.
     */
    public Boolean validateLicense(String activationKey, String computerId, String computerKey, String productId,
                                   String majorVersion, String minorVersion) throws IOException, LicenseException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("is_avkey", activationKey));
        if (!isEmpty(computerKey)) {
            params.add(new BasicNameValuePair("is_pckey", computerKey));
        }
        params.add(new BasicNameValuePair("is_pcid", computerId));
        params.add(new BasicNameValuePair("is_productid", productId));
        params.add(new BasicNameValuePair("is_majorversion", majorVersion));
        params.add(new BasicNameValuePair("is_minorversion", minorVersion));

        HttpResponse response = postForm(baseUrl + "ValidateLicenseHttp", params);

        String strxml = EntityUtils.toString(response.getEntity(), Consts.UTF_8);

        // Stored before processing, so the key is kept even when the reply reports a failure.
        this.activationKey = activationKey;
        boolean success = processActivation(strxml, computerId);
        if (success) {
            try {
                // Clears the Kicked preference only after a successful activation; a failed write
                // is printed and ignored.
                prefs.edit().putBoolean("Kicked", false).commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        validated = true;
        return success;
    }

    public Boolean release() throws IOException  {
        // Only an activated (2) or trial (4) status, compared exactly, is sent to the server; any
        // other value, including combined flags, counts as nothing to release.
        if (this.status != 2 && this.status != 4) {
            return true;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("is_avkey", this.activationKey));
        // The device id from AlertHelper, not the computerId field, identifies the device here.
        params.add(new BasicNameValuePair("is_pcid", AlertHelper.androidId));

        HttpResponse response = postForm(baseUrl + "ReleaseLicenseHttp", params);

        String strxml = EntityUtils.toString(response.getEntity(), Consts.UTF_8);

        boolean success = false;
        try {
            // A LicenseException from an unreadable reply is caught below, so release then returns
            // false; on success the install id stored under QlmInstallID is removed as well.
            success = processDeactivation(strxml);

            if (success)
                removeInstall(prefs.getString("QlmInstallID", ""));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return success;
    }

    /**
     * Builds a new client for every call and returns the raw response for the caller to read; IO
     * failures reach the caller.
     */
    public static HttpResponse postForm(String url, List<NameValuePair> params) throws IOException {
        HttpClient client = HttpClientBuilder.create().build();
        BasicHttpContext context = new BasicHttpContext();
        HttpEntityEnclosingRequestBase httppost = new HttpPost(url);
        httppost.setEntity(new UrlEncodedFormEntity(params));
        return client.execute(httppost, context);
    }


    /**
     * Throws an IOException with no message when activationKey, computerId or pcKey is empty.
     * computerId must be set, yet is_computerID carries AlertHelper.androidId.
     */
    public List<NameValuePair> buildParams() throws IOException{
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        if (isEmpty(this.activationKey)) throw new IOException();
        params.add(new BasicNameValuePair("is_avkey", this.activationKey));

        if (isEmpty(this.computerId)) throw new IOException();
        params.add(new BasicNameValuePair("is_computerID", AlertHelper.androidId));

        if (isEmpty(this.pcKey)) throw new IOException();
        params.add(new BasicNameValuePair("is_pckey", this.pcKey));

        // Product name and versions are sent only once productInfo is set, normally by a
        // successful processActivation; an empty name is left out, but both version numbers are
        // still sent.
        if (this.productInfo != null) {
            if (!isEmpty((String) this.productInfo.productName))
                params.add(new BasicNameValuePair("is_productname", (String) this.productInfo.productName));
            params.add(new BasicNameValuePair("is_majorversion", Integer.toString(this.productInfo.majorVersion)));
            params.add(new BasicNameValuePair("is_minorversion", Integer.toString(this.productInfo.minorVersion)));
        }
        // App version, OS release and API level are added on every call, the last two prefixed
        // with Android and API; the API level travels in the first custom data field.
        String version = VersionInfo.getVersionName(app);
        params.add(new BasicNameValuePair("is_swversion", version));

        String osVersion = "Android " + Build.VERSION.RELEASE;
        params.add(new BasicNameValuePair("is_osversion", osVersion));

        String apiVersion = "API " + Build.VERSION.SDK_INT;
        params.add(new BasicNameValuePair("is_customdata1", apiVersion));

        // Status 4 marks a trial license
        String isTrial = status == 4 ? "true" : "false";
        params.add(new BasicNameValuePair("is_trial", isTrial));

        return params;
    }

    /**
     * An empty error element means success, with the result element as the message. Otherwise
     * error code 216 also counts as success, but the error text becomes the message. Both success
     * paths set status to 512, so a later release returns true without a request. A missing root
     * element or non-numeric errorCode lands in the catch, leaving success false.
     */
    public Boolean processDeactivation(String xml) throws LicenseException {
        connection.success = false;

        Document doc = parseXml(xml);
        if(doc == null) {
            throw new LicenseException("Failed to load xml response.");
        }

        Element el = (Element)doc.getElementsByTagName("QuickLicenseManager").item(0);

        try {
            String error = getElementValue(el, "error");

            if(error.length() == 0) {
                connection.message = getElementValue(el, "result");
                connection.success = true;
                status = 512;
            }
            else {
                int errorCode = getIntValue(el, "errorCode");

                if (errorCode == 216) {
                    connection.success = true;
                    status = 512;
                }
                connection.message = error;
            }
        } catch (Exception ex) {
            connection.message = "Error processing deactivation result: " + ex.getMessage();
        }
        return connection.success;
    }

    /**
     * Reads only the first child node, so text split across several nodes, or preceded by an
     * element, yields the first piece or nothing. A null element or one without character data
     * gives an empty string, the catch covering the null case.
     */
    public static String getElementText(Element el) {
        try {
            Node node = el.getFirstChild();
            if (node instanceof CharacterData) {
                CharacterData data = (CharacterData) node;
                return data.getData();
            }
        } catch (Exception ex) {}
        return "";
    }

    /**
     * Takes the first element with that tag anywhere below el; a missing tag yields an empty
     * string via getElementText, but a null el throws here.
     */
    public static String getElementValue(Element el, String tagName) {
        Element valueElement = (Element)el.getElementsByTagName(tagName).item(0);
        return getElementText(valueElement);
    }

    /**
     * Empty or missing values read as 0; other non-numeric text throws NumberFormatException,
     * which the process methods catch.
     */
    public int getIntValue(Element el, String tagName) {
        String value = getElementValue(el, tagName);
        return isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    /**
     * Registers this install with AnalyticsAddInstallHttp and returns the installid from the
     * reply. Any failure, including buildParams refusing empty keys or a reply without the root
     * element, yields an empty string.
     */
    public String getInstallId() {
        String id = "";
        try {
            List<NameValuePair> params = buildParams();

            HttpResponse response = postForm(baseUrl + "AnalyticsAddInstallHttp", params);

            String strxml = EntityUtils.toString(response.getEntity(), Consts.UTF_8);

            Document doc = parseXml(strxml);
            Element el = (Element)doc.getElementsByTagName("QuickLicenseManager").item(0);
            id = getElementValue(el, "installid");
        } catch (Exception ex) {
        }
        return id;
    }

    /**
     * Sends the current parameters plus the given install id; every failure is dropped, so callers
     * get no sign that the update was lost.
     */
    public void updateInstall(String id) {
        try {
            List<NameValuePair> params = buildParams();
            params.add(new BasicNameValuePair("is_installid", id));
            postForm(baseUrl + "AnalyticsUpdateInstallHttp", params);
        } catch (Exception ex) {
        }
    }

    /**
     * Needs only the install id, so it works even when buildParams would refuse; failures are
     * ignored.
     */
    public void removeInstall(String installid) {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("is_installid", installid));
            postForm(baseUrl + "AnalyticsRemoveInstallHttp", params);
        } catch (Exception ex) {
        }
    }

    // Load the modulus and exponent from the asset QlmPublicKey.xml
    public Boolean loadPublicKey() throws LicenseException {
        // Each RSAKeyValue element overwrites modulus and exponent, so the last one wins; with
        // none in the asset nothing is set and false is returned.
        Boolean loaded = false;

        InputStream is = null;
        try {
            is = app.getAssets().open("QlmPublicKey.xml");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            try {
                // Copies the asset in 1 KB chunks; a read error is printed and whatever was read
                // so far is still parsed.
                for (int nread; (nread = is.read(buf)) != -1;) {
                    bos.write(buf, 0, nread);
                }
                bos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Converted with the platform default charset.
            String xml = bos.toString();
            Log.i("XML", xml);
            Document doc;
            DocumentBuilder builder;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            //Using factory get an instance of document builder
            try  {
                builder = factory.newDocumentBuilder();

                org.xml.sax.InputSource source = new org.xml.sax.InputSource();
                source.setCharacterStream(new StringReader(xml));

                try  {
                    doc = builder.parse(source);

                }
                catch (org.xml.sax.SAXException e) {
                    throw new LicenseException("Failed to load the private key: "+ e.getMessage());
                }
                catch (IOException e) {
                    throw new LicenseException("Failed to load the private key: " + e.getMessage());
                }

                // Locate the Root of the XML
                NodeList rootElements = doc.getElementsByTagName("RSAKeyValue");

                if(rootElements != null) {
                    for(int i=0;i< rootElements.getLength();i++) {
                        Element root  = (Element)rootElements.item(i);
                        try {

                            NodeList nl = root.getElementsByTagName("Modulus");
                            if(nl != null) {
                                // A missing Modulus gives a null item, which getElementText turns
                                // into an empty string rather than an exception; the same holds
                                // for Exponent below.
                                Element el = (Element)nl.item(0);
                                this.modulus = getElementText(el);
                            }
                            else  {
                                throw new LicenseException("Failed to load the Modulus tag.");
                            }

                            nl = root.getElementsByTagName("Exponent");
                            if(nl != null) {
                                Element el = (Element)nl.item(0);
                                this.exponent = getElementText(el);
                            }
                            else  {
                                throw new LicenseException("Failed to load the Exponent tag.");
                            }

                            loaded = true;

                        }
                        catch  (Exception e)  {
                            // Wraps every failure, including the LicenseException thrown just
                            // above, so such messages get a second prefix.
                            throw new LicenseException("Failed to load the private key: " + e.getMessage());
                        }
                    }
                }
                else  {
                    throw new LicenseException("Failed to load the PrivateKey tag.");
                }
            }
            catch (ParserConfigurationException e)  {
                throw new LicenseException("Failed to load the private key: " + e.getMessage());
            }
        } catch (IOException e) {
            throw new LicenseException("Failed to load the private key: " + e.getMessage());
        }

        return loaded;
    }

    /**
     * Checks the first XML-DSig Signature element of the fragment against the RSA key from the
     * asset, building that key once and caching it in keySpec. Every failure, from an empty
     * fragment to a bad key, is rethrown as LicenseException carrying only the original message;
     * false comes back only when the signature does not match.
     */
    public boolean verifySignature(String fragment) throws LicenseException {
        try {
            if (fragment.length() == 0)  {
                throw new LicenseException("XML fragment is empty!");
            }
            PublicKey publicKey = null;

            if(keySpec == null) {
                loadPublicKey();

                // The Modulus and the Exponent are Base 64 values
                byte[] modulusBytes  = Base64.decode(modulus, 0);
                byte[] exponentBytes = Base64.decode(exponent, 0);

                // Signum 1 makes BigInteger read the bytes as an unsigned big-endian number, so a
                // single byte 0x80 gives 128 rather than -128 and the key parts never turn
                // negative.
                BigInteger modulusInt  = new BigInteger(1, modulusBytes);
                BigInteger exponentInt = new BigInteger(1, exponentBytes);

                keySpec = new RSAPublicKeySpec(modulusInt , exponentInt );

            }

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(keySpec);

            // Load the Signature
            Document doc = parseXml(fragment);
            if(doc == null)  {
                throw new LicenseException("Failed to load xml fragment document!");
            }

            NodeList signatureNodes = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
            if (signatureNodes.getLength() == 0)  {
                throw new LicenseException("Signature NOT found!");
            }

            // Get the signature
            XMLSignature signature = null;
            // Only the first Signature found is checked; any others in the fragment are ignored.
            Element el = (Element)signatureNodes.item(0);

            signature = new XMLSignature(el, "");

            // Make sure the public key is available
            if (publicKey == null) {
                throw new LicenseException("Did not find Public Key");
            }

            // Now check the signature
            return  signature.checkSignatureValue(publicKey);

        } catch (Exception ex) {
            throw new LicenseException(ex.getMessage());
        }
    }

    /**
     * Asks GetLatestVersionHttp about the given product and version and returns the unread
     * response.
     */
    public HttpResponse fetchLatestVersion(String productId, String majorVersion, String minorVersion) throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("is_productid", productId));
        params.add(new BasicNameValuePair("is_majorversion", majorVersion));
        params.add(new BasicNameValuePair("is_minorversion", minorVersion));

        return postForm(baseUrl + "GetLatestVersionHttp", params);
    }

    /**
     * Returns the default LatestVersion(3) when offline or when the request fails. productInfo
     * must already be set, because the reads below sit outside the try.
     */
    public LatestVersion checkLatestVersion() {
        LatestVersion lv = new LatestVersion(3);
        if (isOnline()) {
            String major = Integer.toString(productInfo.majorVersion);
            String minor = Integer.toString(productInfo.minorVersion);
            String productId = Integer.toString(productInfo.productId);
            try {
                lv = parseLatestVersion(fetchLatestVersion(productId, major, minor));

            } catch (Exception ex) {
                Log.d("GLV", ex.getMessage());
            }
        }
        return lv;
    }

    /**
     * Reads latestVersion, then, when latestVersionNotes is present, scans it as
     * semicolon-separated version,date entries with yyyy-MM-dd dates. An entry dated before
     * maintenanceDate and newer than the reported version becomes the candidate, while vs tracks
     * the newest entry of any date. If a candidate was found, the server is asked again for that
     * version and the result of that second parse is returned instead.
     */
    public LatestVersion parseLatestVersion(HttpResponse response) throws IOException {
        org.w3c.dom.Element el;
        LatestVersion lv = new LatestVersion(3);

        String strxml = EntityUtils.toString(response.getEntity(), Consts.UTF_8);

        Document doc = parseXml(strxml);
        el = (Element)doc.getElementsByTagName("QuickLicenseManager").item(0);
        String version = getElementValue(el, "latestVersion");
        // Set before the notes are read, so a reply without notes still counts as found.
        lv.found = true;
        lv.availableVersion = version;
        lv.newestVersion = version;
        String history = getElementValue(el, "latestVersionNotes");
        String vs = version;
        if (history != null && !history.trim().isEmpty()) {
            Date expiry = maintenanceDate;
            Date releaseDate = null;
            boolean newfound = false;

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            String[] releases = history.split(";");
            for (String release: releases) {
                String[] items = release.split(",");
                try {
                    // An entry without a comma throws here and is skipped, like one with a bad
                    // date.
                    releaseDate = format.parse(items[1]);
                } catch (Exception ex) {
                    releaseDate = null;
                }
                if (releaseDate != null) {
                    String ver = items[0];
                    // For example, with latestVersion 3.2 and entries for 3.4 dated before the
                    // maintenance date and 3.5 after it, version becomes 3.4 and vs 3.5, and
                    // newfound triggers a new request.
                    if (releaseDate.before(expiry)) {
                        if (AboutController.compareVersions(version, ver) < 0) {
                            version = ver;
                            newfound = true;
                        }
                    }
                    if (AboutController.compareVersions(vs, ver) < 0) {
                        vs = ver;
                    }
                }
            }
            if (newfound) {
                String productId = Integer.toString(productInfo.productId);
                // The candidate is split at its first dot, so 3.4 asks for major 3 and minor 4,
                // and 3.4.1 for major 3 and minor 4.1.
                int dot = version.indexOf('.');
                String major = version.substring(0, dot);
                String minor = version.substring(dot+1);
                response = fetchLatestVersion(productId, major, minor);
                return parseLatestVersion(response);
            }
        }
        // In a chain of recursive calls, only the last reply parsed sets these fields.
        latestVersion = version;
        latestVersionUrl = getElementValue(el, "latestVersionUrl");

        lv.availableVersion = version;
        lv.newestVersion = vs;

        return lv;
    }

    /**
     * Checks the signature before reading anything, then for each root element copies status and
     * dates and, when isStatusOk passes, keys and product data into the fields. Success comes from
     * status flag 2 or else from checkExpiry with the caller's computerId; only a successful reply
     * is saved under QlmLicense. Errors inside one element become connection.message rather than
     * throwing.
     */
    public Boolean processActivation(String xml, String computerId) throws LicenseException {
        connection.success = false;

        boolean success = verifySignature(xml);
        if(!success) {
            throw new LicenseException("Failed to validate signature.");
        }

        org.w3c.dom.Document doc = parseXml(xml);

        if(doc == null) {
            throw new LicenseException("Failed to load xml response.");
        }

        NodeList elements = doc.getElementsByTagName("QuickLicenseManager");

        for(int i=0;i< elements.getLength();i++) {
            Element el  = (Element)elements.item(i);
            try {
                // A missing status reads as 0, which isStatusOk rejects because hasFlag(0, 8) is
                // true.
                status = getIntValue(el, "status");
                deactivated = (status & 2048) != 0 || (status & 512) != 0;

                // expiryDate
                String str = getElementValue(el, "expiryDate");
                try {
                    if (str.length() > 0)
                        expiryDate = new SimpleDateFormat("yyyy-MM-dd hh:mm").parse(str);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                String error = getElementValue(el, "error");

                if (!isStatusOk(status)) {
                    connection.message = error;
                }
                else {
                    getElementValue(el, "features");
                    getIntValue(el, "duration");
                    this.activationKey = getElementValue(el, "activationKey");
                    this.pcKey = getElementValue(el, "pckey");
                    this.computerId = getElementValue(el, "computerID");
                    getElementValue(el, "userCompany");
                    getElementValue(el, "userFullName");
                    getElementValue(el, "userEmail");
                    ProductInfo newProductInfo = new ProductInfo();
                    newProductInfo.productId = getIntValue(el, "productID");
                    newProductInfo.productName = getElementValue(el, "productName");
                    newProductInfo.majorVersion = getIntValue(el, "majorVersion");
                    newProductInfo.minorVersion = getIntValue(el, "minorVersion");
                    // Replaced as a whole, so buildParams and checkLatestVersion see the product
                    // from the latest successful reply.
                    this.productInfo = newProductInfo;

                    str = getElementValue(el, "maintenanceRenewalDate");
                    try {
                        if (str.length() > 0)
                            maintenanceDate = new SimpleDateFormat("yyyy-MM-dd hh:mm").parse(str);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Status 6 (2 plus 4) matches here because its 2 bit is set, so such a reply
                    // reports activation instead of days left.
                    if (hasFlag(status, 2)) {
                        connection.message = "Your license was successfully activated.";
                        connection.success = true;
                    } else if (checkExpiry(computerId)) {
                        connection.message = "Your license expires in " + (remainingDays) + " days.";
                        connection.success = true;
                    } else {
                        connection.success = false;
                        connection.message = "Your license key expired.";
                    }
                    if (connection.success) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // The whole signed reply is kept, not the parsed fields.
                        editor.putString("QlmLicense", xml);
                        editor.commit();
                    }
                }

            } catch (Exception ex) {
                connection.message = "Error processing activation result: " + ex.getMessage();
            }
        }

        return connection.success;
    }

    /**
     * True when the flag bits are set, or when status has no bits outside the flag; hasFlag(6, 2)
     * is true since 6 & 2 = 2, hasFlag(4, 2) is false since 4 & 2 = 0, and hasFlag(0, 8) is true
     * since 0 & 8 equals the status 0.
     */
    public Boolean hasFlag(int status, int flag) {
        int flagged = (status & flag);
        return (flagged == status) || (flagged == flag);
    }

    /**
     * Any of the bits 8, 16, 32, 128 or 256 makes the status bad; 2 passes, 10 fails on 8, and 0
     * fails because hasFlag(0, 8) holds.
     */
    public Boolean isStatusOk(int status) {
        return
            !hasFlag(status, 8) &&
            !hasFlag(status, 16) &&
            !hasFlag(status, 32) &&
            !hasFlag(status, 256) &&
            !hasFlag(status, 128);
    }

    /**
     * The result, held in expired, is true when the status passes isStatusOk, computerId equals
     * this.computerId ignoring case, and either flag 4 leaves remainingDays above 0 or flag 2 is
     * set. A different computerId returns false without touching remainingDays.
     */
    public Boolean checkExpiry(final String computerId) {
        Boolean expired = false;

        int status = this.status;
        Date expiryDate = this.expiryDate;

        if (isStatusOk(status)) {
            if (!computerId.equalsIgnoreCase(this.computerId)) {
                expired = false;
            }
            else if (hasFlag(status, 4)) {
                Date now = Calendar.getInstance().getTime();
                // Whole days by truncation; this value stands when the expiry is past, so 30 hours
                // ago gives -1 and the result is false.
                remainingDays = (expiryDate.getTime() - now.getTime()) / (1000L * 60 * 60 * 24);
                long diffInMillisec = expiryDate.getTime() - now.getTime();
                // When the expiry is ahead, partial days round up: 50 hours left is 2 days with a
                // 2-hour remainder, so 3, while exactly 48 hours gives 2.
                if (diffInMillisec > 0) {
                    long hours = diffInMillisec / (1000 * 60 * 60);
                    remainingDays = hours / 24l;
                    if (hours % 24 >= 1) {
                        ++remainingDays;
                    }
                }
                expired = remainingDays > 0;
            }
            else if (hasFlag(status, 2))
                expired =  true;
        }
        return expired;
    }

    /**
     * Uses expiryDate only when status is exactly 4, otherwise maintenanceDate; returns -1 when
     * that date is unset, 0 when it is past, and otherwise whole days rounded down, so 36 hours
     * ahead gives 1.
     */
    public int getDaysRemaining() {
        int days = -1;
        Date date = status == 4 ? expiryDate : maintenanceDate;

        if (date != null) {
            Date now = new Date();
            if (date.before(now)) {
                days = 0;
            }
            else {
                days = (int) ((date.getTime() - now.getTime()) / (1000 * 60 * 60 * 24));
            }
        }
        return days;
    }
}
