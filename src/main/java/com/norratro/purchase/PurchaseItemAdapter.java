/*
 * Supplies list rows for a set of coin products, pairing each product at a position with the icon
 * path at the same index in a parallel list. getView inflates or reuses a row layout resolved at
 * runtime through GgeeSdk, caches its three child views in a ViewHolder tag, then fills in name,
 * formatted price and an icon decoded by loadIcon. loadIcon tries an asset first, then bytes from
 * ByteLoader, then a direct file decode, and returns null when the path is empty or every attempt
 * yields nothing. Both lists are held by reference, so filePaths must stay at least as long as
 * items while the adapter is attached.
 */
package com.norratro.purchase;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.AssetResolver;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.ByteLoader;
import com.norratro.webapi.CoinProduct;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * アイテム購入一覧アダプター.<br>
 * アイテム購入一覧アダプターです。
 */
public class PurchaseItemAdapter extends BaseAdapter {

	/**
	 * Caches a row's child views so a recycled row skips the three findViewById lookups; it is
	 * stored on the row with setTag.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView nameView;
		TextView priceView;
	}

	private final ArrayList<CoinProduct> items;
	/**
	 * Parallel to items: the icon path for items.get(i) is filePaths.get(i), and an entry may be
	 * null or empty to show no icon.
	 */
	private final ArrayList<String> filePaths;
	private final Context context;
	private final LayoutInflater inflater;


	/**
	 * コンストラクタ.<br>
	 * コンストラクタです。
	 * @param c						Android Activityコンテキスト
	 * @param itemCoinProductList		itemCoinProductListをセットする
	 * @param filePathList				filePathListをセットする
	 */
	public PurchaseItemAdapter(Context c, ArrayList<CoinProduct> itemCoinProductList, ArrayList<String> filePathList) {
		context = c;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = itemCoinProductList;
		filePaths = filePathList;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return items.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public CoinProduct getItemAt(int position) {
		return items.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position) {
		return getItemAt(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay stable only while the list order does not
		// change.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with a null parent, so the row root's layout params are not resolved
			// against the list.
			convertView = inflater.inflate(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_list_item"), null);
			ImageView iconView		= (ImageView)convertView.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_icon"));
			TextView nameView		= (TextView)convertView.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_name"));
			TextView priceView		= (TextView)convertView.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_coin_quantity"));

			holder = new ViewHolder();
			holder.icon = iconView;
			holder.nameView = nameView;
			holder.priceView = priceView;
			convertView.setTag(holder);
		} else {
			// A recycled row always carries the holder that was set when it was first inflated.
			holder = (ViewHolder) convertView.getTag();
		}

		CoinProduct item = items.get(position);

		//アイコン画像を取得
		Bitmap iconBitmap = loadIcon(position);

		// A null bitmap clears any icon left over from a recycled row.
		holder.icon.setImageBitmap(iconBitmap);
		holder.nameView.setText(item.getName());
		// The localized format string takes the price as its only argument.
		holder.priceView.setText(String.format(context.getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_item_price")), item.getPrice()));

		return convertView;
	}
	
	/**
	 * 指定したpositionのアイテム画像をビットマップとして読み込んで返す.
	 * @param position ビットマップ取得対象のposition
	 * @return 読み込まれたビットマップ
	 */
	private Bitmap loadIcon(int position) {
		Bitmap iconBitmap;
		String filePath = filePaths.get(position);
		
		Logger.log("filePath:" + filePath);

		// A null or empty path skips all decoding and yields a null icon.
		if (null != filePath && 0 != filePath.length()) {		
			// Only paths that AssetResolver maps to an asset are opened from assets; any exception
			// there falls through to the file-based attempts below.
			if (null != AssetResolver.findAssetPath(filePath)) {
				//Assetsから
				AssetManager assetManager = context.getResources().getAssets();
				try {
					InputStream inputStreamForBitmap = assetManager.open(AssetResolver.findAssetPath(filePath));
					iconBitmap = BitmapFactory.decodeStream(inputStreamForBitmap);
					inputStreamForBitmap.close();
					return iconBitmap;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	        
			//filepathから取得
			byte[] bytes = ByteLoader.load(filePath);
			if (null != bytes) {
				iconBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			} else {
				iconBitmap = null;
			}
			// decodeByteArray returns null for data it cannot decode, which sends control to
			// decodeFile as a last try on the same path.
			if (null == iconBitmap) {
				iconBitmap = BitmapFactory.decodeFile(filePaths.get(position));
			}
		} else {
			// nop
			iconBitmap = null;
		}
		return iconBitmap;
	}

}
