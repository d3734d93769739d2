/*
 * Decides whether a server's X.509 chain is trusted. checkServerTrusted copies the chain into a
 * mutable list, then either validates it only against this instance's own anchors (two shared
 * fallback anchors plus the extra CAs) or first asks the platform's default trust managers and
 * uses those anchors as a last resort. When a check fails for any reason other than certificate
 * expiry, completeChain adds missing issuers and the check runs again. Missing issuers are
 * downloaded from each certificate's CA issuers URL and kept in a per-instance memory map and, if
 * a cache directory is set, on disk as PEM files. Client checks are not supported.
 */
package app.tls;

import android.content.Context;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CachingTrustManager implements X509TrustManager {
  /**
   * Built once per class load and shared by every instance; its managers drive
   * checkChainWithDefaultManagers.
   */
  public static final TrustManagerFactory defaultTrustManagerFactory =
      createDefaultTrustManagerFactory();

  /**
   * Null means issuer certificates are cached only in memory, never on disk.
   */
  public final File cacheDirectory;
  /**
   * Chooses the path in checkServerTrusted: true skips the platform managers and validates only
   * against getTrustAnchors.
   */
  public final boolean onlySpecifiedCas;

  public final boolean useFallbackAnchors;
  public final X509Certificate[] extraCas;
  /**
   * Keyed by the file name derived from the issuer DN in fetchIssuerCertificate, so the memory and
   * disk caches share the same key.
   */
  public final Map<String, X509Certificate> certificateCache = new HashMap<>();

  /**
   * Static, so once created these anchors are reused by every instance that enables fallback
   * anchors.
   */
  public static TrustAnchor fallbackAnchorA = null;
  public static TrustAnchor fallbackAnchorB = null;

  /**
   * Built lazily by getTrustAnchors on first use and then reused for the life of the instance.
   */
  public Set trustAnchors = null;

  public CachingTrustManager(
      Context context,
      boolean doOnlySpecifiedCaCheck,
      boolean useFallbackAnchors,
      X509Certificate... extraCas) {

    // A null context gives no disk cache; otherwise issuer certificates go into a "certificates"
    // folder under the app cache directory.
    cacheDirectory =
        context == null ? null : new File(context.getCacheDir(),
            "certificates");
    if (cacheDirectory != null && !cacheDirectory.exists()) {
      // mkdirs returning false is treated as fatal, so an instance never holds a cache directory
      // that does not exist.
      if (!cacheDirectory.mkdirs()) {
        throw CertificateUtils.propagate(
            new IOException("Cannot create certificate cache directory")
        );
      }
    }

    onlySpecifiedCas = doOnlySpecifiedCaCheck;
    this.useFallbackAnchors = useFallbackAnchors;
    this.extraCas = extraCas;
    // Checked after the fields are assigned; with no extra CAs, only-specified mode could trust
    // nothing but the fallback anchors.
    if (doOnlySpecifiedCaCheck && (extraCas.length == 0)) {
      throw new IllegalArgumentException("Extra CAs must be specified if " +
          "bDoOnlySpecifiedCaCheck is true");
    }
  }

  /**
   * Same setup as the Context constructor, but the caller picks the cache directory and the
   * extra-CA count is not checked.
   */
  public CachingTrustManager(
      File cacheDir,
      boolean doOnlySpecifiedCaCheck,
      boolean useFallbackAnchors,
      X509Certificate... extraCas) {

    cacheDirectory = cacheDir;
    if (cacheDirectory != null && !cacheDirectory.exists()) {
      if (!cacheDirectory.mkdirs()) {
        throw CertificateUtils.propagate(
            new IOException("Cannot create certificate cache directory")
        );
      }
    }

    onlySpecifiedCas = doOnlySpecifiedCaCheck;
    this.useFallbackAnchors = useFallbackAnchors;
    this.extraCas = extraCas;
  }

  public static TrustManagerFactory createDefaultTrustManagerFactory() {
    try {
      TrustManagerFactory factory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the platform's default set of trusted CAs.
      factory.init((KeyStore) null);
      return factory;
    } catch (KeyStoreException | NoSuchAlgorithmException e) {
      throw CertificateUtils.propagate(e);
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {

    // Always throws, so this manager cannot be used to authenticate TLS clients.
    throw new CertificateException("Not supported");
  }

  public static boolean isHttpUrl(String url) {
    if (TextUtils.isEmpty(url)) {
      throw new IllegalArgumentException("Empty URL");
    }

    final String trimmed = url.trim();
    return (trimmed.length() > 6) &&
        trimmed.substring(0, 7).toLowerCase(Locale.US).equals("http://");
  }

  public static void rethrowIfCertificateExpired(Throwable t)
      throws CertificateExpiredException {

    // Looks only at the direct cause, so an expiry nested two levels deep is not rethrown here.
    Throwable cause = t.getCause();
    if (cause instanceof CertificateExpiredException) {
      throw (CertificateExpiredException) cause;
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return new X509Certificate[0];
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    // Copied into a mutable list because completeChain clears and refills it in place.
    List certificates = new ArrayList();
    Collections.addAll(certificates, chain);
    if (onlySpecifiedCas) {
      validateChainWithFallback(certificates);
    } else {
      checkChainWithRetries(certificates);
    }
  }

  public final void validateChainWithFallback(List chain) throws CertificateException {
    boolean retry;
    try {
      validateChain(chain);
      retry = false;
    } catch (CertificateExpiredException e) {
      // Expiry is final: fetching more issuers cannot make an expired certificate valid.
      throw e;
    } catch (CertificateException e) {
      rethrowIfCertificateExpired(e);
      retry = completeChain(chain);
      // Retries if completeChain fetched anything or CertificateUtils.isAutoIncrement reports true
      // for the chain; otherwise the original failure is thrown unchanged.
      retry = CertificateUtils.isAutoIncrement(chain) || retry;

      if (!retry) {
        throw e;
      }
    }

    if (retry) {
      // A second failure here propagates as is; there is no further retry.
      validateChain(chain);
    }
  }

  public final void checkChainWithRetries(List chain) throws CertificateException {
    try {
      checkChainWithDefaultManagers(chain);
    } catch (CertificateExpiredException e) {
      throw e;
    } catch (CertificateException e) {
      // Wrapped expiry is also final and skips both retries.
      rethrowIfCertificateExpired(e);

      try {
        boolean retry = completeChain(chain);
        retry = CertificateUtils.isAutoIncrement(chain) || retry;
        if (!retry) {
          // This throw is caught just below, so even when nothing was fetched the chain still gets
          // the last-resort validateChain attempt.
          throw e;
        }
        checkChainWithDefaultManagers(chain);
      } catch (Exception ex) {
        rethrowIfCertificateExpired(ex);
        // Last resort: validate against the fallback anchors and extra CAs only
        try {
          validateChain(chain);
        } catch (Exception exc) {
          // If the last resort also fails, the caller sees the first platform failure, not the
          // later ones.
          throw e;
        }
      }
    }
  }

  public final void validateChain(List chain) throws CertificateException {
    try {
      Set anchors = getTrustAnchors();

      CertPathValidator validator = CertPathValidator.getInstance("");

      CertificateFactory cf = CertificateFactory.getInstance("");
      CertPath path = cf.generateCertPath(chain);

      PKIXParameters params = new PKIXParameters(anchors);
      // Revocation is not checked, so a revoked but otherwise valid chain passes.
      params.setRevocationEnabled(false);

      if (validator.validate(path, params) == null) {
        throw new CertificateException("Null validator result");
      }
    } catch (NoSuchAlgorithmException | CertPathValidatorException
        | InvalidAlgorithmParameterException e) {
      // Every validation failure, including PKIXParameters rejecting an empty anchor set, reaches
      // callers as a CertificateException.
      throw new CertificateException(e);
    }
  }

  public final void checkChainWithDefaultManagers(List chain) throws CertificateException {

    GeneralSecurityException failure = null;
    try {
      TrustManager[] trustManagers = defaultTrustManagerFactory.getTrustManagers();
      // The first manager that accepts the chain ends the loop; if all reject it, the exception
      // from the last one is thrown.
      for (TrustManager trustManager : trustManagers) {
        X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
        try {
          x509TrustManager.checkServerTrusted(
              (X509Certificate[]) chain.toArray(new X509Certificate[]{}),
              "SSL");
          failure = null;
          break;
        } catch (GeneralSecurityException e) {
          failure = e;
        }
      }

      if (failure != null) {
        throw failure;
      }
    } catch (CertificateException e) {
      // Certificate failures pass through unchanged so callers can still detect
      // CertificateExpiredException; anything else, such as a failed cast, is wrapped.
      throw e;
    } catch (Exception dre) {
      throw new CertificateException(dre);
    }
  }

  // Downloads the issuer certificate from the certificate's CA issuers URL,
  // caching it in memory and, when a cache directory is set, on disk.
  public final X509Certificate fetchIssuerCertificate(X509Certificate cert) {
    InputStream is = null;
    HttpURLConnection urlConnection = null;

    try {
      final CaIssuerUrlFinder parser = new CaIssuerUrlFinder(cert);
      String url = parser.findUrl();

      if (TextUtils.isEmpty(url)) {
        return null;
      }

      if (isHttpUrl(url) && isCleartextBlocked(url)) {
        // Upgrades the issuer URL to HTTPS when the platform policy forbids cleartext for it.
        url = url.replaceFirst("http://", "https://");
      }

      if (TextUtils.isEmpty(url)) {
        return null;
      }

      final String issuer = cert.getIssuerX500Principal().getName();
      StringBuilder certFileNameBuilder = new StringBuilder();
      // Keeps only '.' and Java identifier characters. Example: "CN=Example CA,O=Org" becomes
      // "CNExampleCAOOrg", since '=', ',' and spaces are dropped.
      for (char c : issuer.toCharArray()) {
        if (c == '.' || Character.isJavaIdentifierPart(c)) {
          certFileNameBuilder.append(c);
        }
      }
      certFileNameBuilder.append("");
      final String certFileName = certFileNameBuilder.toString();

      X509Certificate certificate = certificateCache.get(certFileName);
      if (certificate != null) {
        return certificate;
      }

      File file = null;
      if (cacheDirectory != null) {
        file = new File(cacheDirectory, certFileName);
        // A disk hit is loaded into the memory cache, so later calls skip the disk read.
        if (file.exists()) {
          try {
            is = new FileInputStream(file);
            final CertificateFactory cf = CertificateFactory.getInstance("");
            certificate = (X509Certificate) cf.generateCertificate(is);
            certificateCache.put(certFileName, certificate);
            return certificate;
          } catch (IOException | CertificateException e) {
            // A corrupt or unreadable cache file is not deleted; the error propagates and no
            // download is tried.
            throw CertificateUtils.propagate(e);
          } finally {
            CertificateUtils.closeQuietly(is);
            is = null;
          }
        }
      }

      URL urlConnect = new URL(url);
      urlConnection = (HttpURLConnection) urlConnect.openConnection();
      urlConnection.setRequestMethod("GET");
      urlConnection.setRequestProperty("Cache-Control", "no-cache");
      urlConnection.connect();
      // Any status other than 200 yields null, which completeChain treats as "no issuer found".
      if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }

      is = urlConnection.getInputStream();
      byte[] buf = new byte[8192];
      int len = 0;
      ByteArrayOutputStream dst =
          new ByteArrayOutputStream();
      // Reads the whole body into memory in 8 KB chunks before parsing.
      while (-1 != (len = is.read(buf))) {
        dst.write(buf, 0, len);
      }

      byte[] ba = dst.toByteArray();
      certificate = CertificateUtils.parseCertificate(ba);

      // The file is written only after a successful parse, so failed downloads leave no cache
      // file.
      if (file != null) {
        writePemToFile(certificate, file);
      }

      certificateCache.put(certFileName, certificate);
      return certificate;
    } catch (IOException e) {
      throw (CertificateUtils.propagate(e));
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ignored) {

        }
      }
      if (urlConnection != null) {
        try {
          urlConnection.disconnect();
        } catch (Exception ignored) {

        }
      }
    }
  }

  public final boolean completeChain(List chain) {
    // A set, so duplicates collapse; the rebuilt chain loses the original order.
    Set set = new HashSet();
    boolean fetched = false;
    Iterator iterator = chain.iterator();

    while (iterator.hasNext()) {
      X509Certificate cert = (X509Certificate) iterator.next();
      set.add(cert);
      // An issuer already in the chain is kept without any network access; only certificates
      // without one trigger a fetch.
      X509Certificate unused = CertificateUtils.findIssuer(cert, chain);
      if (unused != null) {
        set.add(unused);
      } else {
        X509Certificate issuer = fetchIssuerCertificate(cert);
        if (issuer != null) {
          set.add(issuer);
          fetched = true;
        }
      }
    }

    chain.clear();
    // The chain is replaced in place, which is how the caller sees the added issuers.
    chain.addAll(set);
    if (fetched) {
      // Recursing lets newly fetched issuers have their own issuers fetched; each pass refills the
      // chain, and the result reports only whether the first pass fetched anything.
      completeChain(chain);
      return true;
    }

    return false;
  }

  public final Set getTrustAnchors() {
    // After the first call, later changes to extraCas or to the static fallback anchors do not
    // affect this instance.
    if (trustAnchors != null) {
      return trustAnchors;
    }

    trustAnchors = new HashSet();

    if (useFallbackAnchors) {
      if (fallbackAnchorA == null) {
        X509Certificate certificate = CertificateUtils.parseCertificate(new byte[]{});
        fallbackAnchorA = new TrustAnchor(certificate, null);
      }

      if (fallbackAnchorB == null) {
        X509Certificate certificate = CertificateUtils.parseCertificate(new byte[]{});
        fallbackAnchorB = new TrustAnchor(certificate, null);
      }

      trustAnchors.add(fallbackAnchorA);
      trustAnchors.add(fallbackAnchorB);
    }

    // Each extra CA becomes an anchor with no name constraints.
    for (int i = 0; i < extraCas.length; i++) {
      TrustAnchor anchor = new TrustAnchor(extraCas[i], null);
      trustAnchors.add(anchor);
    }

    return trustAnchors;
  }

  public final boolean isCleartextBlocked(final String url) {
    if (TextUtils.isEmpty(url)) {
      throw new IllegalArgumentException("Empty URL");
    }

    // Before Android M there is no NetworkSecurityPolicy, so cleartext is treated as allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    }

    NetworkSecurityPolicy policy = NetworkSecurityPolicy.getInstance();
    if (policy == null) {
      return false;
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      // On M the policy has only the global flag, with no per-host check.
      return !policy.isCleartextTrafficPermitted();
    }

    // NetworkSecurityPolicy.isCleartextTrafficPermitted(String hostname)
    return !policy.isCleartextTrafficPermitted(url);
  }

  public final String toPem(X509Certificate cert) {
    try {
      final int LINE_LENGTH = 64;

      List<String> lines = new ArrayList<>();
      byte[] toEncode = cert.getEncoded();

      final String base64 = new String(Base64.encode(toEncode, Base64.NO_WRAP));
      final int length = base64.length();
      // Example: a 1000-character Base64 string gives 16 lines, 15 of 64 characters and a last one
      // of 40.
      for (int i = 0; i < length; i += LINE_LENGTH) {
        lines.add(
            base64.substring(i, Math.min(i + LINE_LENGTH, length))
        );
      }

      StringBuilder builder = new StringBuilder();
      builder.append("");
      for (String line : lines) {
        builder.append(line).append("\n");
      }
      // Every body line ends with a newline, and the end marker gets none.
      builder.append("-----END CERTIFICATE-----");

      return builder.toString();
    } catch (CertificateEncodingException e) {
      throw CertificateUtils.propagate(e);
    }
  }

  public final void writePemToFile(X509Certificate cert, File file) {

    String certString = toPem(cert);
    FileOutputStream fos = null;

    try {
      fos = new FileOutputStream(file);
      // StandardCharsets exists only from API 19; older devices name the charset by string, and
      // both produce the same bytes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        fos.write(certString.getBytes(StandardCharsets.UTF_8));
      } else {
        fos.write(certString.getBytes("UTF-8"));
      }
    } catch (IOException e) {
      throw CertificateUtils.propagate(e);
    } finally {
      // The stream is closed even when the write fails, and the IOException still propagates.
      CertificateUtils.closeQuietly(fos);
    }
  }
}
