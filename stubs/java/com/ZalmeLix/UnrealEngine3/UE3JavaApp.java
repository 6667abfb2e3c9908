/* Stand-in for the game engine's activity (Unreal Engine 3, native, not rebuilt here). */
package com.ZalmeLix.UnrealEngine3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.norratro.GgeeSdk;
import com.norratro.GgeeUser;
import com.norratro.GgeeUserOnImageListener;
import com.norratro.GgeeUserOnUserListener;
import com.norratro.Leaderboard;
import com.norratro.LeaderboardId;
import com.norratro.LeaderboardOnScoreListener;
import com.norratro.LeaderboardOnStoreListener;
import com.norratro.LeaderboardScore;
import com.norratro.Purchase;
import com.norratro.PurchaseOnResultListener;
import com.norratro.c2dm.C2DMRegistration;

/**
 * Stand-in for the game engine's activity (Unreal Engine 3; the engine is native and is not rebuilt
 * here). It does the engine's Java-side part: it registers itself with the SDK, starts C2DM
 * registration and the expansion-file check, forwards activity results, and makes the calls the
 * engine makes, logging each result with the UE3 Logger and keeping the last one in lastResult /
 * lastValue.
 */
public class UE3JavaApp extends Activity implements AccessTokenAsyncTask.OnCompleteListener,
		GgeeUserOnUserListener, GgeeUserOnImageListener, LeaderboardOnStoreListener, LeaderboardOnScoreListener,
		PurchaseOnResultListener, PurchaseAsyncTask.OnCompleteListener, GgeePurchaseAsyncTask.OnCompleteListener {

	/** Result code of the last completed call. */
	public volatile int lastResult = Integer.MIN_VALUE;
	/** Result text of the last completed call (token, history, ...). */
	public String lastValue;
	/** Users of the last user-data call; image bytes of the last image call. */
	public GgeeUser[] lastUsers;
	public byte[] lastImage;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GgeeSdk.getInstance().setCurrentActivity(this);
		// The engine's start: push registration, then the expansion-file check.
		C2DMRegistration.sendRegisterRequest(this, C2DMRegistration.getRegistrationId(this));
		try
		{
			DownloaderClientMarshaller.startDownloadServiceIfRequired(this, getIntent(), UE3JavaDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException nnfe)
		{
			nnfe.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		GgeeSdk.getInstance().onPurchaseActivityResult(requestCode, resultCode, data);
	}

	/** The engine asks for an OAuth access token. */
	public void requestAccessToken(final int response)
	{
		new AccessTokenAsyncTask(this, AccessTokenAsyncTask.REQUEST_ACCESS_TOKEN, response).executeEX();
	}

	@Override
	public void onComplete(final AccessTokenAsyncTask sender, final int request, final int response,
			final int result, final String resultStr)
	{
		Logger.LogOut("[UE3JavaApp] access token: request=" + request + " result=" + result + " token=" + resultStr);
		lastResult = result;
		lastValue = resultStr;
	}

	/** The engine opens the coin shop: all items, one item (itemCode) or its own item list (JSON). */
	public void buy(final String token, final String itemCode, final String itemList, final String iconDir)
	{
		Purchase purchase = new Purchase(token);
		purchase.setItemCode(itemCode);
		purchase.setItemList(itemList);
		purchase.setIconDir(iconDir);
		purchase.setResultListener(this);
		GgeeSdk.getInstance().startPurchaseActivityForResult(purchase, 1);
	}

	@Override
	public void onResult(final Purchase purchase, final int result, final String signature, final String data)
	{
		Logger.LogOut("[UE3JavaApp] purchase: result=" + result + " item=" + signature + " paymentId=" + data);
		lastValue = signature + "," + data;
		lastResult = result;
	}

	/**
	 * The engine's purchase queries (REQUEST_IS_PURCHASE, REQUEST_IS_PURCHASE_PAYMENT_ID with a
	 * payment id, REQUEST_GET_HISTORY with a key and a page) on the item set by itemCode, through
	 * GgeePurchaseAsyncTask (ggee) or PurchaseAsyncTask.
	 */
	public void queryPurchase(final boolean ggee, final int request, final String token, final String itemCode,
			final Object... args)
	{
		Purchase purchase = new Purchase(token);
		purchase.setItemCode(itemCode);
		Object[] params = new Object[args.length + 1];
		params[0] = purchase;
		System.arraycopy(args, 0, params, 1, args.length);
		if (ggee) {
			new GgeePurchaseAsyncTask(this, request, 0).executeEX(params);
		} else {
			new PurchaseAsyncTask(this, request, 0).executeEX(params);
		}
	}

	@Override
	public void onComplete(final PurchaseAsyncTask sender, final int request, final int response,
			final int result, final String resultStr)
	{
		Logger.LogOut("[UE3JavaApp] purchase query: request=" + request + " result=" + result + " text=" + resultStr);
		lastValue = resultStr;
		lastResult = result;
	}

	@Override
	public void onComplete(final GgeePurchaseAsyncTask sender, final int request, final int response,
			final int result, final String resultStr)
	{
		Logger.LogOut("[UE3JavaApp] ggee purchase query: request=" + request + " result=" + result + " text=" + resultStr);
		lastValue = resultStr;
		lastResult = result;
	}

	/** The engine opens the social screen (my page, or another user's page). */
	public void showSocial(final String userNo)
	{
		if (userNo == null) {
			GgeeSdk.getInstance().startSocialActivity();
		} else {
			GgeeSdk.getInstance().startSocialActivity(userNo);
		}
	}

	/** The engine asks for a user's profile: the token owner's (userNo null) or another user's. */
	public void getUser(final String token, final String userNo)
	{
		if (userNo == null) {
			GgeeUser.getOnUser(token, this);
		} else {
			GgeeUser.getOnUser(token, userNo, this);
		}
	}

	/** The engine asks for a page of the token owner's friends. */
	public void getFriends(final GgeeUser user, final String token, final int offset, final int count)
	{
		user.getFriendsOnUser(token, offset, count, this);
	}

	/** The engine asks for a user's image (GgeeUser.PictureType / PictureSize / PictureFormat). */
	public void getUserImage(final GgeeUser user, final int type, final int size, final int format)
	{
		user.getImage(type, size, format, this);
	}

	/** The engine stores the player's score on a leaderboard. */
	public void storeScore(final String token, final String board, final long score)
	{
		new Leaderboard(token).storeOnScore(new LeaderboardId(board), new LeaderboardScore(score), this);
	}

	/** The engine reads the player's score on a leaderboard. */
	public void getScore(final String token, final String board)
	{
		new Leaderboard(token).getOnScore(new LeaderboardId(board), this);
	}

	@Override
	public void onUser(final int result, final GgeeUser[] users)
	{
		Logger.LogOut("[UE3JavaApp] user: result=" + result + " users=" + (users == null ? 0 : users.length));
		lastUsers = users;
		lastResult = result;
	}

	@Override
	public void onImage(final int result, final GgeeUser user, final byte[] image)
	{
		Logger.LogOut("[UE3JavaApp] image: result=" + result + " bytes=" + (image == null ? 0 : image.length));
		lastImage = image;
		lastResult = result;
	}

	@Override
	public void onStore(final int result)
	{
		Logger.LogOut("[UE3JavaApp] store score: result=" + result);
		lastResult = result;
	}

	@Override
	public void onScore(final int result, final LeaderboardScore score)
	{
		Logger.LogOut("[UE3JavaApp] score: result=" + result + " score=" + (score == null ? null : score.getValue()));
		lastValue = score == null ? null : String.valueOf(score.getValue());
		lastResult = result;
	}
}
