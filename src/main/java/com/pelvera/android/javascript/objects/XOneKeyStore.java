/*
 * Exposes a Java KeyStore to Rhino scripts. Open loads a keystore file into the shared keyStore
 * field, and the alias-based key, certificate and date calls afterwards read that field, so Open
 * must run first. Script calls reach Invoke, which lowercases the name and dispatches to the
 * matching method, while typeInfoMap describes the parameters of most of them. Chain validation
 * turns the chosen certificate and chain into X.509 lists and fills in missing issuers from the
 * Authority Information Access extension, caching them on disk as PEM. It then orders the result
 * leaf first and runs a PKIX validation with an OCSP checker against either a given root or the
 * Android system CA store, which is loaded once into androidCaStore. Date checks prefer time from
 * an NTP server and fall back to the device clock.
 */
package com.pelvera.android.javascript.objects;

import app.script.ScriptConverters;
import app.script.ScriptObjectUtils;

import der.DerParser;
import der.DerTag;
import der.DerValue;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import utils.StringUtils;

import errors.ExceptionWrapper;

import app.truetime.TrueTime;

import activitysupport.AppContext;
import activitysupport.ExecutionContext;
import activitysupport.Modes;
import activitysupport.NamedNode;

import typeinfo.FunctionInfoBuilder;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Script-visible object that is also a Rhino function, so scripts can call it to get new
 * instances; its state lives in the keyStore and androidCaStore fields.
 */
@ScriptAllowed
public class XOneKeyStore extends BaseFunction implements IRuntimeObject {

	/**
	 * Always the application context of whatever was passed in; it supplies the cache directory,
	 * the preferences and the user agent used below.
	 */
	public final Context appContext;
	public final IXoneApp xoneApp;

	/**
	 * Assigned by open() and null until then; a later open() replaces it, so every alias-based
	 * method works on the most recently opened store.
	 */
	public KeyStore keyStore;
	/**
	 * Android system trust store, loaded lazily by validateCertificateChain the first time no root
	 * certificate is given, then reused by later calls on this instance.
	 */
	public KeyStore androidCaStore; // Caché para las CAs de Android
	
	/**
	 * Casts the application context, so the app's Application class must be an AppContext or this
	 * throws ClassCastException.
	 */
	private AppContext getApp() {
		return AppContext.class.cast(getContext());
	}

	private IXoneApp getAppData() {
		return getApp().getXoneApp();
	}
	
	private Context getContext() {
		return appContext.getApplicationContext();
	}

	/**
	 * Registers this object's script functions with XOneJavascript after storing the fields; the
	 * keystore itself stays empty until open() runs.
	 */
	@ScriptAllowed
	public XOneKeyStore(final Context context, final IXoneApp xoneApp) {
		appContext = context.getApplicationContext();
		this.xoneApp = xoneApp;

        XOneJavascript.addFunctions(this);
	}


	/**
	 * Per-function parameter metadata keyed by lowercase script name and built once at class load;
	 * getKey has no entry, so GetTypeInfo returns null for it.
	 */
	@SuppressWarnings("unchecked")
	public static final Map typeInfoMap = createTypeInfoData();


	/**
	 * Reuses one builder variable per function and stores it under its lowercased name, so lookups
	 * through GetTypeInfo are case-insensitive.
	 */
	private static Map createTypeInfoData() {
		Map map = new Hashtable();
		FunctionInfoBuilder f = null;

		f = new FunctionInfoBuilder("Open", Modes.MODE_SINGLE);
		f.addParameter("File", 8, false);
		map.put(f.getName().toLowerCase(), f);

		f = new FunctionInfoBuilder("GetAliases", Modes.MODE_SINGLE);
		map.put(f.getName().toLowerCase(), f);

		f = new FunctionInfoBuilder("GetPrivateKey", Modes.MODE_SINGLE);
		f.addParameter("Alias", 1, false);
		map.put(f.getName().toLowerCase(), f);

		f = new FunctionInfoBuilder("GetCertificate", Modes.MODE_SINGLE);
		f.addParameter("Alias", 1, false);
		map.put(f.getName().toLowerCase(), f);

		f = new FunctionInfoBuilder("GetCertificateChain", Modes.MODE_SINGLE);
		f.addParameter("CertificateAlias", 1, false);
		map.put(f.getName().toLowerCase(), f);

		f = new FunctionInfoBuilder("ValidateCertificateChain", Modes.MODE_SINGLE);
		f.addParameter("CertificateAlias", 1, false);
		map.put(f.getName().toLowerCase(), f);

		f = new FunctionInfoBuilder("IsCertificateDateValid", Modes.MODE_SINGLE);
		f.addParameter("CertificateAlias", 1, false);
		map.put(f.getName().toLowerCase(), f);

		f = new FunctionInfoBuilder("GetNetworkDate", Modes.MODE_SINGLE);
		map.put(f.getName().toLowerCase(), f);

        return map;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NamedNode GetTypeInfo(String name) {
		// Lowercases the name to match the keys built in createTypeInfoData; for example
		// "GetAliases" finds "getaliases", and unknown names yield null rather than an exception.
		name = name.toLowerCase();
		return typeInfoMap.containsKey(name) ? (NamedNode) typeInfoMap.get(name) : null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object Invoke(String name, int flags, Object[] args) {

		// Matching uses Locale.US, so the result does not depend on the device locale. The
		// "getnetworkdate" case returns the raw Date from fetchNetworkDate, not the script date
		// built by getNetworkDate, and names without a case fall through to the exception.
		switch (name.toLowerCase(Locale.US)) {

			case "open":
				return open(args);

			case "getaliases":
				return getAliases(args);

			case "getprivatekey":
				return getPrivateKey(args);

			case "getcertificate":
				return getCertificate(args);

			case "getcertificatechain":
				return getCertificateChain(args);

			case "validatecertificatechain":
				return validateCertificateChain(args);

			case "iscertificatedatevalid":
				return isCertificateDateValid(args);

			case "getnetworkdate":
				return fetchNetworkDate();

		}

		throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
	}

	@Override
	public ExecutionContext getScope() {
		return null;
	}

	@Override
	public Object GetPropertyManager(String propertyName, Object[] values) {
		return null;
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "XOne KeyStore object.";
	}

	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		// Calling the object as a function from script returns a fresh instance sharing the
		// context and app, with its own unopened keystore and empty CA cache.
		return new XOneKeyStore(appContext, xoneApp);
	}

	@Override
	public String getDefaultMethod() {
		return "";  // Sin función por defecto
	}

    @Override
	public String getName() {
		return "KeyStore";
	}

	@ScriptAllowed
	public XOneKeyStore open(final Object... args) {
		// Reads file, type (default PKCS12) and password (default empty) from the script object,
		// resolves the path with getFile and loads the store through the "BC" provider; returns
		// this so scripts can chain calls.
		Utils.checkArgsNotNull("Open", args);
		Utils.checkArgCount("Open", args, 1);

		NativeObject e = (NativeObject) args[0];

		final String file = ScriptObjectUtils.getString(e, "file", "");
		final String type = ScriptObjectUtils.getString(e, "type", "PKCS12");
		final String passwordValue = ScriptObjectUtils.getString(e, "password", "");
		// Guards against getString yielding null, so toCharArray always has a string to work on.
		final String password = passwordValue != null ? passwordValue : "";

		if (TextUtils.isEmpty(file)) {
			throw new IllegalArgumentException("Open(): Empty keystore path");
		}

		// If no candidate path exists, the failure shows up when the stream is opened inside the
		// try below and is rethrown wrapped.
		final File f = getFile(file);

		try {
			keyStore = KeyStore.getInstance(type, "BC");

			InputStream is = new FileInputStream(f);

			try {
				// The stream is closed in finally whether load succeeds or throws, and any
				// exception, including a wrong password, is wrapped by ExceptionWrapper.
				keyStore.load(is, password.toCharArray());

			} finally {
				Utils.closeQuietly(is);
			}

		} catch (Exception e1) {
			throw ExceptionWrapper.wrap(e1);
		}

		return this;
	}

	/**
	 * Overwrites destination with the PEM text from toPem, encoded as UTF-8;
	 * fetchIssuerCertificate uses it to fill the issuer cache. IO failures are wrapped and the
	 * stream is closed either way.
	 */
	public final void writePemFile(Certificate cert, File destination) {
		final String pemData = toPem(cert);
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(destination);
			// StandardCharsets exists only from API 19, so older devices name the same charset by
			// string.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				fos.write(pemData.getBytes(StandardCharsets.UTF_8));
			} else {
				fos.write(pemData.getBytes("UTF-8"));
			}

		} catch (IOException e) {
			throw ExceptionWrapper.wrap(e);

		} finally {
			Utils.closeQuietly(fos);
		}
    }

    @ScriptAllowed
    public NativeArray getAliases(Object... args) {
        final List<String> result = new ArrayList<>();

        try {
            for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
                result.add(e.nextElement());
            }

            final int count = result.size();
            final String[] aliases = new String[count];

            for (int i = 0; i < count; i++) {
                aliases[i] = result.get(i);
            }

            return ScriptConverters.stringsToScriptArray(aliases);

        } catch (KeyStoreException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @ScriptAllowed
    public ScriptCertificate getCertificate(Object... args) {
        final String functionName = "GetCertificate";

        Utils.checkArgsNotNull(functionName, args);
        Utils.checkArgCount(functionName, args, 1);

        String alias = StringUtils.asString(args[0]);

        if (TextUtils.isEmpty(alias)) {
            throw new IllegalArgumentException(functionName + "(): Empty certificate alias");
        }

        try {
            if (alias.equals(KEYSTORE_FIRST_CERTIFICATE_ALIAS)) {
                alias = getFirstAlias(keyStore);
            }

            if (keyStore.containsAlias(alias)) {
                return new ScriptCertificate(xoneApp, keyStore.getCertificate(alias));

            } else {
                throw new CertificateException(functionName + "(): Certificate not found on keystore");
            }

        } catch (CertificateException | KeyStoreException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @ScriptAllowed
    public NativeArray getCertificateChain(Object... args) {
        final String functionName = "GetCertificateChain";

        Utils.checkArgsNotNull(functionName, args);
        Utils.checkArgCount(functionName, args, 1);

        String alias = StringUtils.asString(args[0]);

        if (TextUtils.isEmpty(alias)) {
            throw new IllegalArgumentException(functionName + "(): Empty certificate alias");
        }

        try {
            if (alias.equals(KEYSTORE_FIRST_CERTIFICATE_ALIAS)) {
                alias = getFirstAlias(keyStore);
            }

            if (keyStore.containsAlias(alias)) {
                Certificate[] certificates = keyStore.getCertificateChain(alias);

                // getCertificateChain returns null for entries without a chain, such as
                // trusted-certificate entries, so the single certificate stands in as a
                // one-element chain.
                if (certificates == null) {
                    certificates = new Certificate[]{keyStore.getCertificate(alias)};
                }
                final ScriptCertificate[] result = new ScriptCertificate[certificates.length];

                for (int i = 0; i < certificates.length; i++) {
                    result[i] = new ScriptCertificate(xoneApp, certificates[i]);
                }

                return (NativeArray) ScriptConverters.toScriptValue(result);

            } else {
                throw new CertificateException(functionName + "(): Certificate not found on keystore");
            }

        } catch (CertificateException | KeyStoreException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Returns null when the NTP client could not be initialised, so callers must handle a missing
     * date instead of getting device time.
     */
    public final Date fetchNetworkDate() {
        final TrueTime ntpClient = queryNtpClient();
        return (ntpClient != null) ? ntpClient.now() : null;
    }

    @ScriptAllowed
    public ScriptPrivateKey getPrivateKey(Object... args) {
        final String functionName = "GetPrivateKey";

        Utils.checkArgsNotNull(functionName, args);
        Utils.checkArgRange(functionName, args, 1, 2);

        String alias = StringUtils.asString(args[0]);
        // With one argument the password is null; unlike getKey, an empty password string here
        // becomes an empty char array rather than null.
        final char[] password = args.length > 1 ? StringUtils.asString(args[1]).toCharArray() : null;

        if (TextUtils.isEmpty(alias)) {
            throw new IllegalArgumentException(functionName + "(): Empty private key alias");
        }

        try {
            if (alias.equals(KEYSTORE_FIRST_CERTIFICATE_ALIAS)) {
                alias = getFirstAlias(keyStore);
            }

            if (keyStore.containsAlias(alias)) {
                final Key privateKey = keyStore.getKey(alias, password);

                if (privateKey != null) {
                    if (privateKey instanceof PrivateKey) {
                        return new ScriptPrivateKey(xoneApp, (PrivateKey) privateKey);
                    } else {
                        throw new IllegalArgumentException(functionName + "(): Key " + alias + " is not a private key");
                    }

                } else {
                    throw new IllegalArgumentException(functionName + "(): Key " + alias + " not found on keystore");
                }

            } else {
                throw new CertificateException(functionName + "(): Private key not found on keystore");
            }

        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @ScriptAllowed
    public Function getKey(Object... args) {
        final String functionName = "GetKey";

        Utils.checkArgsNotNull(functionName, args);
        Utils.checkArgRange(functionName, args, 1, 2);

        final String alias = StringUtils.asString(args[0]);
        char[] password = null;

        if (TextUtils.isEmpty(alias)) {
            throw new IllegalArgumentException(functionName + "(): Empty key alias");
        }

        if (args.length > 1) {
            final String passwordString = StringUtils.asStringOrDefault(args[1], null);
            // Both a missing and an empty password become null, so "" and no second argument
            // behave the same.
            password = TextUtils.isEmpty(passwordString) ? null : passwordString.toCharArray();
        }

        try {
            if (keyStore.containsAlias(alias)) {
                final Key key = keyStore.getKey(alias, password);

                if (key != null) {
                    if (key instanceof PrivateKey) {
                        return new ScriptPrivateKey(xoneApp, (PrivateKey) key);

                    } else if (key instanceof PublicKey) {
                        return new ScriptPublicKey(xoneApp, (PublicKey) key);

                    } else {
                        throw new UnsupportedOperationException(functionName + "(): Unknown key of type " + key.getClass().getSimpleName());
                    }

                } else {
                    return null;
                }

            } else {
                throw new KeyException(functionName + "(): Key not found on keystore");
            }

        } catch (KeyException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Collects the given certificates plus each one's issuer, taken from the list when present and
     * otherwise downloaded. If a download added a certificate not in the list, it recurses on the
     * larger set so that certificate's own issuer is looked up too. Example: [leaf] gains its
     * intermediate on pass one, the intermediate gains the root on pass two, and pass three adds
     * nothing new. The HashSet drops duplicates but loses order, which buildChain restores.
     */
    public final List<X509Certificate> completeChain(List<X509Certificate> certificates) {
        Set<X509Certificate> updatedSet = new HashSet<>();
        boolean modified = false;

        for (X509Certificate cert : certificates) {
            updatedSet.add(cert);

            // Si no tiene padre en la cadena, se intenta descargar el certificado del emisor
            X509Certificate parent = findParentIn(cert, certificates);
            if (parent != null) {
                updatedSet.add(parent);
            } else {
                X509Certificate parentFromIssuer = fetchIssuerCertificate(cert);
                if (parentFromIssuer != null) {
                    updatedSet.add(parentFromIssuer);
                    // Only a certificate absent from the input list counts as progress, which ends
                    // the recursion once every issuer is already known.
                    modified |= !certificates.contains(parentFromIssuer);
                }
            }
        }

        final List<X509Certificate> result = new ArrayList<>(updatedSet);
        return modified ? completeChain(result) : result;
    }

    @SuppressWarnings("unchecked")
    public final X509Certificate fetchIssuerCertificate(X509Certificate cert) {
        // Extensión Authority Information Access
        byte[] value = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");

        if (value == null) {
            return null;
        }

        // getExtensionValue returns the extension wrapped in an OCTET STRING, so the first decode
        // unwraps those bytes and the second parses the access descriptions into tag/value pairs.
        value = (byte[]) DerParser.decode(value);

        if (value == null) {
            return null;
        }

        List<List<?>> objectList = (List<List<?>>) DerParser.decode(value);

        String issuerUrl = null;

        // Only two-element entries are treated as access descriptions, and the first CA Issuers
        // entry wins.
        for (List<?> objects : objectList) {
            if (objects.size() == 2) {
                DerTag tag = (DerTag) objects.get(0);
                DerValue derValue = (DerValue) objects.get(1);

                // CA Issuers
                if (tag.getOid().equals("1.3.6.1.5.5.7.48.2")) {
                    value = (byte[]) derValue.getValue();
                    issuerUrl = new String(value);
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(issuerUrl)) {
            return null;
        }

        // Nombre del archivo de caché a partir del emisor
        final StringBuilder certNameBuilder = new StringBuilder();

        // The cache file name keeps only dots and Java identifier characters of the issuer DN;
        // "CN=Example CA,O=Org" becomes "CNExampleCAOrg.crt", so issuers whose names reduce to the
        // same characters share one file.
        for (char c : cert.getIssuerX500Principal().getName().toCharArray()) {
            if (c == '.' || Character.isJavaIdentifierPart(c)) {
                certNameBuilder.append(c);
            }
        }

        final String certName = certNameBuilder.append(".crt").toString();

        // Intentar cargar el certificado desde el caché
        File certificateFolder = new File(appContext.getCacheDir(), CACHE_DIRECTORY);

        // Creates the cache folder on first use; if it cannot be created the call throws instead
        // of skipping the cache.
        if (!certificateFolder.exists() && !certificateFolder.mkdirs()) {
            throw ExceptionWrapper.create("Cannot create certificate cache directory");
        }

        File certificateFile = new File(certificateFolder, certName);

        // A cached file is used without contacting the URL and is not refreshed here; the factory
        // reads the PEM text that writePemFile wrote.
        if (certificateFile.exists()) {
            InputStream is = null;

            try {
                is = new FileInputStream(certificateFile);
                final CertificateFactory cf = CertificateFactory.getInstance("X.509");
                return (X509Certificate) cf.generateCertificate(is);

            } catch (IOException | CertificateException e) {
                throw ExceptionWrapper.wrap(e);

            } finally {
                Utils.closeQuietly(is);
            }
        }

        HttpURLConnection connection = null;
        InputStream is = null;
        InputStream ms = null;

        try {
            final URL url = new URL(issuerUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Cache-Control", "no-cache");
            Utils.setUserAgent(appContext, connection);
            connection.connect();

            // Non-200 responses fall through to the final null without caching anything.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();

                final byte[] buffer = new byte[8192];
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                int count;

                // Reads the whole body into memory in 8 KB chunks and parses the certificate from
                // that copy.
                while ((count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }

                ms = new ByteArrayInputStream(os.toByteArray());

                final CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate certificate = (X509Certificate) cf.generateCertificate(ms);

                // The cache write happens before returning, so a write failure turns a successful
                // download into an exception.
                writePemFile(certificate, certificateFile);

                return certificate;
            }

        } catch (CertificateException | IOException e) {
            throw ExceptionWrapper.wrap(e);

        } finally {
            Utils.closeStreams(is, ms);

            // disconnect runs in finally for every outcome, and any error it raises is ignored.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    // No nothing
                }
            }
        }

        return null;
    }

    /**
     * Valida la cadena de certificados con búsqueda automática de raíz.
     */
    @ScriptAllowed
    public ScriptCertificate[] validateCertificateChain(Object... args) {
        // The single argument picks the target certificate and the starting chain. An alias
        // string, sentinel allowed, loads both from the keystore. A ScriptCertificate, or an
        // object's certificate field, gives a one-element chain. An array of ScriptCertificate
        // uses its first element as the target and all elements as the chain. Only the object form
        // can name an explicit rootCertificate, as a ScriptCertificate or as an alias.
        final String functionName = "ValidateCertificateChain";

        Utils.checkArgsNotNull(functionName, args);
        Utils.checkArgCount(functionName, args, 1);

        X509Certificate certificate = null, rootCertificate = null;
        Certificate[] chain = null;

        Object arg = args[0];

        if (arg == null) {
            throw new IllegalArgumentException(functionName + "(): Empty argument");
        }

        if (arg instanceof CharSequence) {
            String alias = StringUtils.asString(arg);

            if (TextUtils.isEmpty(alias)) {
                throw new IllegalArgumentException(functionName + "(): Empty certificate alias");
            }

            if (alias.equals(KEYSTORE_FIRST_CERTIFICATE_ALIAS)) {
                alias = getFirstAlias(keyStore);
            }

            // Cargar el certificado y su cadena desde el keystore
            certificate = loadCertificate(alias);
            chain = loadCertificateChain(alias);

        } else if (arg instanceof ScriptCertificate) {
            certificate = ((ScriptCertificate) arg).getX509Certificate();
            chain = new Certificate[]{certificate};

		} else if (arg instanceof NativeArray) {
			final NativeArray array = (NativeArray) arg;
			int count = array.size();

			if (count == 0) {
				throw new IllegalArgumentException(functionName + "(): Empty certificate array");
			}

			chain = new Certificate[count];
			// The first array element is the certificate whose OCSP URL is used, and every element
			// must be a ScriptCertificate for the casts to succeed.
			certificate = ((ScriptCertificate) ScriptableObject.getProperty(array, 0)).getX509Certificate();

			for (int i = 0; i < count; i++) {
				chain[i] = ((ScriptCertificate) ScriptableObject.getProperty(array, i)).getX509Certificate();
			}

        } else if (arg instanceof NativeObject) {
            final NativeObject object = (NativeObject) arg;
            final Object certificateObject = ScriptObjectUtils.getValue(object, KEYSTORE_ARGS_CERTIFICATE);
            final Object rootCertificateObject = ScriptObjectUtils.getValue(object, KEYSTORE_ARGS_ROOT_CERTIFICATE);

            if (certificateObject instanceof ScriptCertificate) {
                certificate = ((ScriptCertificate) certificateObject).getX509Certificate();

            } else if (certificateObject instanceof CharSequence) {
                // A string certificate field is an alias looked up as written; the
                // first-certificate sentinel is not resolved on this path.
                certificate = loadCertificate(String.valueOf(certificateObject));

            } else {
                throw new IllegalArgumentException(functionName + "(): Unknown argument of type " + certificateObject.getClass().getSimpleName());
            }

            if (rootCertificateObject instanceof ScriptCertificate) {
                rootCertificate = ((ScriptCertificate) rootCertificateObject).getX509Certificate();

            } else if (rootCertificateObject instanceof CharSequence) {
                rootCertificate = loadCertificate(String.valueOf(rootCertificateObject));

            } else if (rootCertificateObject != null) {
                throw new IllegalArgumentException(functionName + "(): Unknown argument of type " + rootCertificateObject.getClass().getSimpleName());
            }

            chain = new Certificate[]{certificate};

        } else {
            throw new IllegalArgumentException(functionName + "(): Unknown argument of type " + arg.getClass().getSimpleName());
        }

        if (certificate == null) {
            throw new IllegalArgumentException("Certificate not found");
        }

        // loadCertificateChain can return null for an entry without a chain, so the target
        // certificate alone becomes the chain.
        if (chain == null) {
            chain = new Certificate[]{certificate};
        }

        final URI targetUri;

        // Obtener la extensión Authority Information Access para encontrar OCSP
        targetUri = getOcspUri(certificate);

        // Validation needs an OCSP responder taken from the target certificate's AIA extension;
        // without one the call fails before any path building.
        if (targetUri == null) {
            throw new SecurityException("OCSP URI cannot be null");
        }

        // PKIXRevocationChecker is available only from API 24, so older devices get
        // UnsupportedOperationException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final List<X509Certificate> certList = toX509List(chain);

            try {
                // Fetches missing issuers and then orders the set from leaf to root; both steps
                // throw when the certificates do not form a chain with a findable root.
                final List<X509Certificate> fullChain = buildChain(completeChain(certList));
                // Crear CertificateFactory para construir CertPath
                final CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Especificar algoritmo PKIX
                final CertPathValidator validator = CertPathValidator.getInstance("PKIX");
                // Configurar OCSP checker
                final PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) validator.getRevocationChecker();
                // Configurar el checker
                revocationChecker.setOcspResponder(targetUri);
                // With an explicit root, that certificate alone is the trust anchor; otherwise the
                // anchors are the certificates in the Android system CA store.
                PKIXParameters params;

                if (rootCertificate != null) {
                    // Si hay raíz explícita, usarla directamente
                    Set<TrustAnchor> trustAnchors = new HashSet<>();
                    trustAnchors.add(new TrustAnchor(rootCertificate, null));
                    params = new PKIXParameters(trustAnchors);
                } else {
                    // Extraer certificado raíz de la cadena proporcionada
                    X509Certificate foundRootCert = findRootCertificate(fullChain);
                    if (foundRootCert != null) {
                        // The root is taken out of the path because the anchor then comes from the
                        // system store; for example, [leaf, intermediate, root] is validated as
                        // [leaf, intermediate].
                        fullChain.remove(foundRootCert);
                    }
                    // Si no se proporcionó una raíz, usar CAs del sistema
                    if (androidCaStore == null) {
                        // Loaded once per instance with null parameters, which is how the
                        // AndroidCAStore type is opened, then reused by later calls.
                        androidCaStore = KeyStore.getInstance("AndroidCAStore");
                        androidCaStore.load(null, null);
                    }
                    params = new PKIXParameters(androidCaStore);
                }

                // The built-in revocation check is switched off and the configured checker added,
                // so revocation status is asked of targetUri over OCSP.
                params.setRevocationEnabled(false);
                params.addCertPathChecker(revocationChecker);

                // validate throws CertPathValidatorException when the path fails, which the catch
                // wraps; the null check covers a validator that returns no result.
                if (validator.validate(cf.generateCertPath(fullChain), params) == null) {
                    throw new SecurityException("Error validating certificates");
                }

            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException
                     | InvalidAlgorithmParameterException | CertPathValidatorException |
                     IOException e) {
                throw ExceptionWrapper.wrap(e);
            }

        } else {
            throw new UnsupportedOperationException("Method not implemented on Android versions below Nougat");
        }

        // Convertir la cadena de certificados a ScriptCertificate[]
        ScriptCertificate[] scriptChain = new ScriptCertificate[chain.length];

        // The returned array is built from the starting chain, not the completed one, so fetched
        // issuers are not included in what the script receives.
        for (int i = 0; i < chain.length; i++) {
            scriptChain[i] = new ScriptCertificate(xoneApp, chain[i]);
        }

        return scriptChain;
    }

    public final List<X509Certificate> buildChain(List<X509Certificate> certificates) {
        int last = certificates.size() - 1;
        final X509Certificate[] orderedChain = new X509Certificate[last + 1];

        // Encontrar el certificado raíz
        X509Certificate rootCert = findRootCertificate(certificates);

        if (rootCert != null) {
            orderedChain[last] = rootCert;
        } else {
            throw new IllegalArgumentException("Cannot find root CA in chain");
        }

        X509Certificate parent = rootCert;// Empezar desde la raíz
        int index = last - 1;

        do {
            parent = findIssuerIn(parent, certificates);
            orderedChain[index] = parent;
        } while (--index >= 0);

        final List<X509Certificate> result = new ArrayList<>();
        Collections.addAll(result, orderedChain);
        return result;
    }

    /**
     * Returns the first certificate with no parent in the list, which for a linear chain is its
     * top; self-signed roots qualify because findParentIn skips the certificate itself. Returns
     * null when every certificate has a parent.
     */
    public final X509Certificate findRootCertificate(List<X509Certificate> certificates) {
        for (X509Certificate cert : certificates) {
            X509Certificate issuer = findParentIn(cert, certificates);
            if (issuer == null || issuer.equals(cert)) {
                return cert; // Si un certificado no tiene emisor en la cadena, es el raíz
            }
        }
        return null;
    }


    /**
     * Returns a certificate issued by the given one: the first other certificate whose issuer
     * names all appear among the given certificate's subject names. Throws with the subject name
     * when none exists.
     */
    public final X509Certificate findIssuerIn(X509Certificate certificate, List<X509Certificate> certificates) {
        final Set<String> subjectSet = getSubjectNames(certificate);

        for (X509Certificate cert : certificates) {
            // Si es él mismo, continuar
            if (certificate.equals(cert)) {
                continue;
            }

            Set<String> issuerSet = getIssuerNames(cert);

            if (subjectSet.containsAll(issuerSet)) {
                return cert;
            }
        }

        throw new IllegalArgumentException("Cannot find the certificate signed by: " + getSubjectName(certificate));
    }

    /**
     * Returns the first other certificate whose subject names contain every issuer name of cert,
     * comparing name parts as strings with no signature check; for example, issuer "CN=Sub
     * CA,O=Org" matches a subject with parts {"CN=Sub CA", "O=Org"}. An empty issuer name set
     * matches the first other certificate, and the method returns null when nothing matches.
     */
    public final X509Certificate findParentIn(X509Certificate cert, List<X509Certificate> chain) {
        final Set<String> issuerNames = getIssuerNames(cert);

        for (X509Certificate potentialParent : chain) {
            // Verificar que el subject de la posible CA coincide con el issuer del certificado
            final Set<String> subjectNames = getSubjectNames(potentialParent);

            if (subjectNames.containsAll(issuerNames)) {
                // Evitar retorno de un certificado igual al original en caso de no haber CA
                if (!potentialParent.equals(cert)) {
                    return potentialParent;
                }
            }
        }

        return null;
    }

    public final Set<String> getSubjectNames(X509Certificate certificate) {
        final X500Principal principal = certificate.getSubjectX500Principal();
        return toNameSet(principal);
    }

    public final Set<String> getIssuerNames(X509Certificate certificate) {
        final X500Principal principal = certificate.getIssuerX500Principal();
        return toNameSet(principal);
    }

    /**
     * Splits the RFC 2253 name from getName on commas and trims each part, so "CN=A, O=B" gives
     * {"CN=A", "O=B"} and part order does not matter when sets are compared; an empty name gives
     * an empty set.
     */
    public final Set<String> toNameSet(X500Principal principal) {
        final String name = principal.getName();
        final Set<String> result = new HashSet<>();

        if (TextUtils.isEmpty(name)) {
            return result;
        }

        final String[] pairs = name.split(",");

        for (String pair : pairs) {
            if (!TextUtils.isEmpty(pair)) {
                final String trimmed = pair.trim();

                if (!TextUtils.isEmpty(trimmed)) {
                    result.add(trimmed);
                }
            }
        }

        return result;
    }

    /**
     * Used in error messages; yields an empty string when the subject name is empty.
     */
    public final String getSubjectName(X509Certificate certificate) {
        final String name = certificate.getSubjectX500Principal().getName();
        return !TextUtils.isEmpty(name) ? name : "";
    }

    /**
     * Verifica si el certificado indicado está dentro de su período de validez
     */
    @ScriptAllowed
    public boolean isCertificateDateValid(Object... args) {
        // Reads certificateAlias and mandatoryOnlineCheck from the script object. With the flag
        // set and no network time the answer is false; otherwise NTP time is preferred and the
        // device clock is the fallback.
        final String functionName = "isCertificateDateValid";

        Utils.checkArgsNotNull(functionName, args);
        Utils.checkArgCount(functionName, args, 1);

        NativeObject script = (NativeObject) args[0];
        final String alias = ScriptObjectUtils.getString(script, KEYSTORE_ARGS_CERTIFICATE_ALIAS, "");
        final boolean forceNetworkValidation = ScriptObjectUtils.getBoolean(script, KEYSTORE_ARGS_FORCE_NETWORK_VALIDATION, false);

        if (TextUtils.isEmpty(alias)) {
            throw new IllegalArgumentException(functionName + "(): Empty certificate alias");
        }

        TrueTime networkDate = null;

        try {
            networkDate = queryNtpClient();

            if (forceNetworkValidation && (networkDate == null)) {
                return false;
            }

            // Obtener el certificado de identificación
            String aliasLookup = alias.equals(KEYSTORE_FIRST_CERTIFICATE_ALIAS) ? getFirstAlias(keyStore) : alias;
            // The sentinel alias is resolved first, and the entry is cast to X509Certificate to
            // read its validity dates.
            X509Certificate identificationCertificate = (X509Certificate) keyStore.getCertificate(aliasLookup);
            Date certificateValidFrom = identificationCertificate.getNotBefore();
            Date certificateValidTo = identificationCertificate.getNotAfter();

            Date currentDate = (networkDate != null) ? networkDate.now() : new Date();

            // Both bounds are inclusive: a current time equal to notAfter or to notBefore still
            // returns true, while one millisecond past notAfter returns false.
            if (currentDate.after(certificateValidTo)) {
                return false; // El certificado ha expirado
            }

            return !currentDate.before(certificateValidFrom);

        } catch (KeyStoreException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Unlike getCertificate, this takes the alias literally and returns the raw X509Certificate; a
     * missing alias becomes a wrapped CertificateException.
     */
    public final X509Certificate loadCertificate(String alias) {
        try {
            if (keyStore.containsAlias(alias)) {
                return (X509Certificate) keyStore.getCertificate(alias);
            } else {
                throw new CertificateException("Certificate " + alias + " not found on keystore");
            }

        } catch (CertificateException | KeyStoreException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * May return null when the entry has no chain, which validateCertificateChain replaces with a
     * single-certificate chain.
     */
    public final Certificate[] loadCertificateChain(String alias) {
        try {
            if (keyStore.containsAlias(alias)) {
                return keyStore.getCertificateChain(alias);
            } else {
                throw new CertificateException("Certificate " + alias + " not found on keystore");
            }

        } catch (CertificateException | KeyStoreException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Casts every entry, so a certificate that is not X.509 throws ClassCastException.
     */
    public final List<X509Certificate> toX509List(Certificate[] chain) {
        final List<X509Certificate> result = new ArrayList<>();

        for (Certificate certificate : chain) {
            result.add((X509Certificate) certificate);
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    public final URI getOcspUri(X509Certificate certificate) {
        // Extensión Authority Information Access
        byte[] value = certificate.getExtensionValue("1.3.6.1.5.5.7.1.1");

        if (value == null) {
            return null;
        }

        value = (byte[]) DerParser.decode(value);

        if (value == null) {
            return null;
        }

        List<List<?>> objectList = (List<List<?>>) DerParser.decode(value);

        String ocspUrl = null;

        for (List<?> objects : objectList) {
            if (objects.size() == 2) {
                DerTag tag = (DerTag) objects.get(0);
                DerValue derValue = (DerValue) objects.get(1);

                // OCSP
                if (tag.getOid().equals("1.3.6.1.5.5.7.48.1")) {
                    value = (byte[]) derValue.getValue();
                    ocspUrl = new String(value);
                    break;
                }
            }
        }

        if (ocspUrl == null) {
            return null;
        }

        return URI.create(ocspUrl);
    }

    /**
     * Tries the path as given, then under the app's certificates folder, then under its files
     * folder, and returns the first that exists; otherwise it defers to Utils.getFileFromPaths.
     * For example, "store.p12" missing from the working path is looked up as
     * certificates/store.p12 under the app path.
     */
    public final File getFile(final String file) {
        final IXoneApp sd = getAppData();
        File f = null;

        // Primero intenta cargar la ruta exacta.
        f = new File(file);

        if (f.exists()) {
            return f;
        }

        // Intenta cargar el archivo desde
        // [Directorio de aplicación]/certificates
        f = new File(sd.getAppPath(), CERTIFICATES_PATH + file);

        if (f.exists()) {
            return f;
        }

        // Intenta cargar el certificado desde
        // [Directorio de aplicación]/files
        f = new File(sd.getAppPath(), FILES_DIR_NAME + file);

        if (f.exists()) {
            return f;
        }

        return Utils.getFileFromPaths(sd.getApplicationName(), sd.getAppPath(), file, false, 1);
    }

    /**
     * Base64-encodes the DER bytes without line breaks and splits them into 64-character lines
     * between the BEGIN and END markers. For example, 150 encoded characters give lines of 64, 64
     * and 22. No newline follows the END marker.
     */
    public final String toPem(Certificate cert) {
        try {
            List<String> certificateList = new ArrayList<>
					();

            byte[] items = cert.getEncoded();
            String data = new String(Base64.encode(items, Base64.NO_WRAP));

            int length = data.length();

            for (int i = 0; i < length; i += PEM_LINE_WIDTH) {
                int end = i + PEM_LINE_WIDTH;
                certificateList.add(data.substring(i, Math.min(end, length)));
            }

            final StringBuilder pemData = new StringBuilder();

            pemData.append("-----BEGIN CERTIFICATE-----");
            pemData.append("\n");

            for (String line : certificateList) {
                pemData.append(line);
                pemData.append("\n");
            }

            pemData.append("-----END CERTIFICATE-----");

            return pemData.toString();

        } catch (CertificateEncodingException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Any failure to reach the time server becomes null, and callers read null as no network time.
     * The "NtpHost" setting of the overridden build values ("host" or "host:port") replaces NTP_HOST.
     */
    public final TrueTime queryNtpClient() {
        try {
            return TrueTime.getInstance()
                    .setNtpHost(getContext().getSharedPreferences("OverridenBuildValues", Context.MODE_PRIVATE).getString("NtpHost", NTP_HOST))
                    .init2();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resolves the sentinel alias to whatever alias the enumeration yields first; an empty store
     * makes nextElement throw NoSuchElementException, which is not wrapped.
     */
    public final String getFirstAlias(KeyStore keyStore) {
        try {
            return keyStore.aliases().nextElement();

        } catch (KeyStoreException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    /**
     * Converts the NTP date for scripts; when the server cannot be reached, the null date is
     * passed to the converter as is.
     */
    @ScriptAllowed
	public Scriptable getNetworkDate() {
		return ScriptConverters.dateToScriptDate(fetchNetworkDate());
	}

	// Nombres
	private static final String CERTIFICATES_PATH = "certificates/";
	private static final String FILES_DIR_NAME = "files/";
	/**
	 * Subfolder of the app cache directory that holds downloaded issuer certificates.
	 */
	private static final String CACHE_DIRECTORY = "certificates";
	/**
	 * Default NTP server; the NtpHost preference read in queryNtpClient takes its place when set.
	 */
	private static final String NTP_HOST = "time.google.com";
	// Otros
	private static final int PEM_LINE_WIDTH = 64;

	/**
	 * Sentinel alias that getCertificate, getCertificateChain, getPrivateKey, the alias form of
	 * validateCertificateChain and isCertificateDateValid replace with the store's first alias.
	 */
	private static final String KEYSTORE_FIRST_CERTIFICATE_ALIAS = "##FIRST_CERTIFICATE##";
	/**
	 * Property names read from the script objects passed to validateCertificateChain and
	 * isCertificateDateValid.
	 */
	private static final String KEYSTORE_ARGS_CERTIFICATE = "certificate";
	private static final String KEYSTORE_ARGS_ROOT_CERTIFICATE = "rootCertificate";
	private static final String KEYSTORE_ARGS_CERTIFICATE_ALIAS = "certificateAlias";
	private static final String KEYSTORE_ARGS_FORCE_NETWORK_VALIDATION = "mandatoryOnlineCheck";
}
