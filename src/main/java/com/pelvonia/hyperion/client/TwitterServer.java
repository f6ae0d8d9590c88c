package com.pelvonia.hyperion.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.pelvonia.hyperion.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * The Twitter account, signed in through OAuth 1.0a. Tweets themselves go through the app's own
 * server, which is given the access token and secret. Recipients written as "@name" are Twitter
 * users; their pictures are kept in files/twitter.
 */
public class TwitterServer {
	private static final String DefaultKeyForTwitterToken = "TwitterAccountToken";
	private static final String DefaultKeyForTwitterTokenSecret = "TwitterAccountTokenSecret";
	private static final String DefaultKeyForTwitterScreenName = "TwitterAccountScreenName";
	private static final String TAG = "SnapCal.TwitterServer";
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SEC = "YOUR_TWITTER_CONSUMER_SECRET";
	private static final String TWITTER_BASE =
		System.getProperty("hyperion.twitter", "https://api.twitter.com/");

	private static TwitterServer _server;

	private OAuthConsumer _consumer;
	private OAuthProvider _provider;
	// Empty, never null, while signed out, so that a tweet sent then is refused by the server.
	private String _token;
	private String _tokenSecret;
	private String _screenName;
	private File _imageFolder;
	private Set<String> _loadingImages = new HashSet<String>();

	public static TwitterServer defaultServer() {
		return _server;
	}

	public static void initialize(Context aContext, SharedPreferences aPreferences) {
		_server = new TwitterServer(aContext, aPreferences);
	}

	public static void savePreferences(SharedPreferences.Editor aEditor) {
		_server.save(aEditor);
	}

	private TwitterServer(Context aContext, SharedPreferences aPreferences) {
		_token = aPreferences.getString(DefaultKeyForTwitterToken, "");
		_tokenSecret = aPreferences.getString(DefaultKeyForTwitterTokenSecret, "");
		_screenName = aPreferences.getString(DefaultKeyForTwitterScreenName, "");
		_imageFolder = new File(aContext.getFilesDir(), "twitter");
		_consumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SEC);
		_provider = new DefaultOAuthProvider(TWITTER_BASE + "oauth/request_token",
				TWITTER_BASE + "oauth/access_token", TWITTER_BASE + "oauth/authorize");
	}

	private void save(SharedPreferences.Editor aEditor) {
		if (isSignedIn()) {
			aEditor.putString(DefaultKeyForTwitterToken, _token);
			aEditor.putString(DefaultKeyForTwitterTokenSecret, _tokenSecret);
			aEditor.putString(DefaultKeyForTwitterScreenName, _screenName);
		} else {
			aEditor.remove(DefaultKeyForTwitterToken);
			aEditor.remove(DefaultKeyForTwitterTokenSecret);
			aEditor.remove(DefaultKeyForTwitterScreenName);
		}
	}

	public String screenName() {
		return _screenName;
	}

	public String token() {
		return _token;
	}

	public String tokenSecret() {
		return _tokenSecret;
	}

	public boolean isSignedIn() {
		return _token.length() != 0;
	}

	public void signOut() {
		_token = "";
		_tokenSecret = "";
		_screenName = "";
	}

	/**
	 * Gets a request token for aCallbackUrl and returns the page where the user authorizes it.
	 */
	public String urlForSignIn(String aCallbackUrl) throws OAuthMessageSignerException,
			OAuthNotAuthorizedException, OAuthExpectationFailedException,
			OAuthCommunicationException {
		_consumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SEC);
		return _provider.retrieveRequestToken(_consumer, aCallbackUrl);
	}

	/**
	 * Trades the request token and the verifier of the callback for the access token.
	 */
	public void signInCallback(Uri aUri) throws OAuthMessageSignerException,
			OAuthNotAuthorizedException, OAuthExpectationFailedException,
			OAuthCommunicationException {
		_provider.retrieveAccessToken(_consumer, aUri.getQueryParameter("oauth_verifier"));
		_token = _consumer.getToken();
		_tokenSecret = _consumer.getTokenSecret();
		_screenName = _provider.getResponseParameters().getFirst("screen_name");
	}

	/**
	 * Downloads again the picture of every Twitter user seen so far.
	 */
	public void refreshUserImages() {
		String[] names = _imageFolder.list();
		if (names == null)
			return;
		for (String name : names) {
			loadImage(name.substring(0, name.length() - ".png".length()));
		}
	}

	/**
	 * Returns the screen name of an address written as "@name", or null for other addresses.
	 */
	public String twitterName(String aAddress) {
		if (aAddress != null && aAddress.length() > 1 && aAddress.lastIndexOf('@') == 0)
			return aAddress.substring(1);
		return null;
	}

	/**
	 * Returns the stored picture. A picture not stored yet is downloaded in the background, and
	 * null is returned meanwhile.
	 */
	public Drawable imageForTwitterName(String aTwitterName) {
		File file = new File(_imageFolder, aTwitterName + ".png");
		if (file.exists())
			return Drawable.createFromPath(file.getPath());
		loadImage(aTwitterName);
		return null;
	}

	private void loadImage(final String aTwitterName) {
		synchronized (_loadingImages) {
			if (!_loadingImages.add(aTwitterName))
				return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(TWITTER_BASE + "1/users/profile_image?screen_name="
							+ URLEncoder.encode(aTwitterName, "utf-8"));
					HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					InputStream stream = connection.getInputStream();
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int length;
					while ((length = stream.read(buffer)) > 0)
						content.write(buffer, 0, length);
					stream.close();
					_imageFolder.mkdirs();
					FileUtil.writeContents(content.toByteArray(),
							new File(_imageFolder, aTwitterName + ".png"));
				} catch (IOException e) {
					Log.e(TAG, "Failed to load the picture of " + aTwitterName, e);
				} finally {
					synchronized (_loadingImages) {
						_loadingImages.remove(aTwitterName);
					}
				}
			}
		}.start();
	}
}
