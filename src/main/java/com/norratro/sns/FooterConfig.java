/*
 * Holds a footer configuration given as JSON text and builds element and URL-pattern lists from
 * it. The constructor only stores the text, so parseJson must run first; until a parse fills them,
 * both getters return null.
 */
package com.norratro.sns;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.norratro.utils.android.Logger;

/**
 * フッターの設定情報値オブジェクト
 * 
 */
public class FooterConfig{
	
	/** JSON文字列 */
	private String json = "";
	
	/** 解析済みのフッター要素のリスト */
	private ArrayList<FooterElement> footerElements;
	
	/** 解析済みの表示URLパターンのリスト */
	private ArrayList<String> visibleUrlPatterns;
	
	/**
	 * コンストラクタ
	 * 
	 * @param json
	 *            JSON文字列
	 */
	public FooterConfig(String json) {
		this.json = json;
	}
	
	/**
	 * フッター要素のリストを取得する
	 * 
	 * @return フッター要素のリスト
	 */
	public ArrayList<FooterElement> getFooterElements() {
		// Returns the field itself, so callers share the list that parseJson filled.
		return footerElements;
	}
	
	/**
	 * 表示URLパターンのリストを取得する
	 * 
	 * @return 表示URLパターンのリスト
	 */
	public ArrayList<String> getVisibleUrlPatterns() {
		return visibleUrlPatterns;
	}
	
	/**
	 * JSON文字列を解析し、フッターの設定情報を作成
	 * 
	 * @return true:成功 false:失敗
	 */
	public boolean parseJson() {
		boolean result = false;
		
		try {
			JSONObject root = new JSONObject(json);
			// A missing or non-array "footer_elements" throws JSONException, which ends the parse
			// with false.
			JSONArray footerElementsJson = root.getJSONArray("footer_elements");
			
			// An empty element array leaves both lists null and returns false;
			// "visible_url_patterns" is then never read.
			if (footerElementsJson.length() > 0) {
				// フッター要素の作成
				footerElements = new ArrayList<FooterElement>();
				for (int i = 0; i < footerElementsJson.length(); i++) {
					// フッター要素の追加
					JSONObject footerElementJson = footerElementsJson
							.getJSONObject(i);
					// Every element needs position, index and url. If one is missing or mistyped,
					// the parse throws, and elements added before it stay in the list even though
					// the result is false.
					String position = footerElementJson.getString("position");
					int index = footerElementJson.getInt("index");
					String url = footerElementJson.getString("url");
					footerElements.add(new FooterElement(position, index, url));
				}
				
				// 表示URLパターンの作成
				JSONArray visibleUrlPatternsJson = root
						.getJSONArray("visible_url_patterns");
				// An empty pattern array still counts as success but leaves visibleUrlPatterns
				// null.
				if (visibleUrlPatternsJson.length() > 0) {
					visibleUrlPatterns = new ArrayList<String>();
					for (int i = 0; i < visibleUrlPatternsJson.length(); i++) {
						// 表示URLパターンの追加
						visibleUrlPatterns.add(visibleUrlPatternsJson
								.getString(i));
					}
				}
				
				result = true;
			}
		} catch (JSONException e) {
			// Both catches only log, so every failure returns false.
			Logger.error("JSONException");
		} catch (Exception e) {
			Logger.error("Exception");
		}
		return result;
	}
}
