/*
 * Builds TLS socket factories that trust the CA certificate bundled in the app's assets as
 * ca.crt.der. The singleton loads that certificate into an in-memory KeyStore once, on the first
 * getInstance, and leaves the KeyStore null if loading fails. createSslSocketFactory builds trust
 * managers from that KeyStore and feeds them to a TLS SSLContext, throwing when there is no
 * KeyStore. getSslSocketFactory wraps that call and returns null on any failure.
 */
package com.zenralix.sticker.utility;

import android.content.Context;

import com.zenralix.sticker.DAApp;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class NetworkConfig {

		private static NetworkConfig instance;

		private KeyStore keyStore;

		public static NetworkConfig getInstance() {
				if (instance == null) {
						// DAApp.getInstance supplies the Context whose assets hold the
						// certificate.
						instance = new NetworkConfig(DAApp.getInstance());
				}
				return instance;
		}

		private NetworkConfig(Context context) {
				try {
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						InputStream caInput = new BufferedInputStream(context.getAssets().open("ca.crt.der"));
						Certificate ca;
						try {
								ca = cf.generateCertificate(caInput);
						} finally {
								// The asset stream is closed even when certificate parsing throws.
								caInput.close();
						}
						keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
						// load(null, null) creates an empty store, which must happen before any
						// entry can be set.
						keyStore.load(null, null);
						// The bundled CA is the store's only entry, so the trust managers built
						// from it accept only chains leading to that CA.
						keyStore.setCertificateEntry("ca", ca);
				} catch (Exception e) {
						e.printStackTrace();
						keyStore = null;
				}
		}

		private KeyStore getKeyStore() {
				return keyStore;
		}

		public SSLSocketFactory createSslSocketFactory() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
				if (keyStore == null) {
						throw new RuntimeException("No KeyStore");
				}

				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				tmf.init(getKeyStore());

				SSLContext context = SSLContext.getInstance("TLS");
				// The null key managers send no client certificate, and the null SecureRandom
				// selects the default random source.
				context.init(null, tmf.getTrustManagers(), null);

				return context.getSocketFactory();
		}

		/**
		 * The factory that trusts the bundled CA, or null (the platform default) when there is no
		 * bundled CA or the factory cannot be made.
		 */
		public SSLSocketFactory getSslSocketFactory() {
				if (keyStore == null) {
						return null;
				}
				try {
						return createSslSocketFactory();
				} catch (Exception e) {
						e.printStackTrace();
						return null;
				}
		}
}
