/*
 * Loads the footer bar and menu artwork from a zip that holds footer.json and PNG images, and
 * keeps that zip as footer.zip in the app's files directory. setListenerAndRun starts downloadTask
 * on a worker thread. The task either reuses the cached zip or sends a conditional request to a
 * URL chosen by screen width, loads the result through loadFooterZip, and records the outcome in
 * resultCode. A second thread joins the worker. If the outcome is not success, it replaces
 * footer.zip with a copy bundled in the assets, and it calls the listener only after a load
 * succeeds. The getters hand out the fields that loadFooterZip fills, and these stay null until a
 * load gets that far.
 */
package com.norratro.sns;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.norratro.core.ClientInfo;
import com.norratro.utils.android.Logger;
import com.norratro.webapi.WebApiRequestBase.WebApiResultCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Footerマネージャ.
 * WebAPIからフッター画像を取得及び、フッター画像を管理する
 */
public class FooterManager {
    
    /** footer.zipのWebAPI ダウンロードURL(480以下)   */
    private static final String smallFooterZipUrl =
        ClientInfo.getBaseUrl() + "client/android/footer.zip";
	
	/** footer.zipのWebAPI ダウンロードURL(480より大きく540以下)   */
    private static final String mediumFooterZipUrl =
        ClientInfo.getBaseUrl() + "client/android/footer_m.zip";
    
    /** footer.zipのWebAPI ダウンロードURL(540より大きい)   */
    private static final String largeFooterZipUrl =
        ClientInfo.getBaseUrl() + "client/android/footer_h.zip";
    
    /** 結果: 成功 */
    private static final int RESULT_SUCCESS = 1;
    
    /** 結果: 初期値 */
    private static final int RESULT_NONE = 2;
    
    /** 結果: エラー */
    private static final int RESULT_ERROR = 4;
    
    /** footer.zipのファイル名 */
    private static final String FOOTER_ZIP_NAME = "footer.zip";
    
    /** ダウンロード中の一時ファイル名 */
    private static final String FOOTER_ZIP_TEMP_NAME = "footer.tmp";
    
    /** footer.jsonのファイル名 */
    private static final String FOOTER_JSON = "footer.json";
    
    /** フッター要素の種別 */
    private static final String FOOTER = "footer";
    
    /** メニュー要素の種別 */
    private static final String MENU = "menu";
    
    /**
     * Suffix for an image in its normal state. Footer and menu image names follow
     * prefix_id_state.png, so a footer element with id 3 needs
     * images/footer/footer_3_released.png.
     */
    private static final String RELEASED = "released";
    
    /**
     * Suffix for the pressed-state image, for example footer_3_pressed.png. A footer button cannot
     * load without it, but a menu item can.
     */
    private static final String PRESSED = "pressed";
    
    /**
     * Suffix for the highlighted image, which only footer buttons use. It is required for each
     * footer element.
     */
    private static final String HIGHLIGHT = "highlight";
    
    /**
     * Marks the center button's opened state. It goes before the state suffix, as in
     * footer_5_opened_pressed.png.
     */
    private static final String OPENED = "opened";
    
    /**
     * Name part of the shared menu image, menu_default.png, used by menu items that have no image
     * id.
     */
    private static final String FOOTER_DEFAULT = "default";
    
    /** フッター画像のパス */
    private static final String FOOTER_IMAGE_PATH = "images/footer/";
    
    /** メニュー画像のパス */
    private static final String MENU_IMAGE_PATH = "images/menu/";
    
    /**
     * Fixed entry inside the zip. loadFooterZip returns false when this entry is missing.
     */
    private static final String FOOTER_BACKGROUND = "images/footer/footer_bg.png";
    
    /**
     * Fixed entry inside the zip, required in the same way as the footer background.
     */
    private static final String MENU_TITLE = "images/menu/menu_title.png";
    
    /**
     * Fixed entry inside the zip, and the last image that must be present before the lists are
     * sorted.
     */
    private static final String MENU_TITLE_BACKGROUND = "images/menu/menu_title_bg.png";
    
    /** 画面幅の境界(小) */
    private static final int WIDTH_SMALL = 480;
    
    /** 画面幅の境界(中) */
    private static final int WIDTH_MEDIUM = 540;
    
    /** インスタンス  */
    private static FooterManager instance = null;
    
    /** footer.json */
    private String footerJson;
    
    /** フッターボタン*/
    private ArrayList<FooterItem> footerButtons;
    
    /** メニューアイテム */
    private ArrayList<FooterMenuItem> menuItems;
    
    /** 中央ボタン */
    private CenterButton centerButton;
    
    /** フッター背景 */
    private Drawable footerBackground;
    
    /** メニュータイトル */
    private Drawable menuTitle;
    
    /** メニュータイトル背景 */
    private Drawable menuTitleBackground;
    
    /** コンテキスト */
    private Context context;
        
    /** スレッド */
    private Thread thread;
    
    /** イベントリスナー */
    private OnLoadedListener listener;
    
    /** footerのキー */
    private ArrayList<String> footerKeys;
    
    /** 結果 */
    private int resultCode = RESULT_NONE;
    
    /** フッター画像ダウンロードタスク */
    private Runnable downloadTask = new Runnable() {
        // Runs on the worker thread that setListenerAndRun starts. That method's waiting thread
        // joins this one and then reads resultCode. The code starts from success, and each failing
        // branch sets RESULT_ERROR and returns at once. A failure therefore never reaches the
        // later steps, and the waiting thread falls back to the bundled zip.
        @Override
        public void run() {
            Logger.debug("run()");
            resultCode = RESULT_SUCCESS;
            
            //既にfooter.zipがあり、更新が不要な場合はそれを読み込む
            FooterCache cache = new FooterCache(context);
            // A cached zip that is present and not due for an update is loaded directly, and no
            // request is sent. If that cached zip cannot be read, the run ends in error rather
            // than trying a download.
            if (cache.hasFooterZip() && !cache.needsUpdate()) {
                if (!loadFooterZip(FooterManager.FOOTER_ZIP_NAME)) {
                    Logger.debug("run() mResult:RESULT_FILE_IO_ERROR");
                    resultCode = RESULT_ERROR;
                    return;
                }
            } else {
                // The download is written under the temporary name, so a working footer.zip is
                // left in place until the new file has been shown to load.
                CachedResourceRequest request =
                    new CachedResourceRequest(context, getFooterZipUrl(), FooterManager.FOOTER_ZIP_TEMP_NAME);
                request.open();
                
                // The cached ETag is sent even when footer.zip is absent. A 304 reply then fails
                // the load below and ends in the bundled fallback, which clears the ETag.
                String eTag = cache.getETag();
                if (eTag != null && eTag.length() != 0) {
                    // Puts quotes around the ETag unless it already has them. For example, abc is
                    // sent as If-None-Match:"abc", and "abc" is sent unchanged.
                    if (eTag.startsWith("\"") && eTag.endsWith("\"")) {
                        request.addHeader("If-None-Match:" + eTag);
                    } else {
                        request.addHeader("If-None-Match:\"" + eTag + "\"");
                    }
                }
                
                WebApiResultCode webApiResultCode = request.execute();
                Logger.debug("run() resultCode" + webApiResultCode);
                if (WebApiResultCode.RESULT_OK == webApiResultCode) {
                    String absoluteFilePath = context.getFilesDir().getAbsolutePath();
                    // When the download loads, the fields already hold its images. Only then is
                    // the old footer.zip deleted and the temporary file renamed to take its place.
                    // When the download fails to load, the temporary file is removed and the
                    // existing footer.zip is loaded instead.
                    if(!loadFooterZip(FooterManager.FOOTER_ZIP_TEMP_NAME)) {
                        Logger.debug("run() setFooterResource:false");
                        // 読み込めなかったダウンロードを削除し、既存のFooterZipを使う
                        File footerZipFile = new File((absoluteFilePath + "/" + FooterManager.FOOTER_ZIP_TEMP_NAME));
                        if (footerZipFile != null && footerZipFile.exists()) {
                            footerZipFile.delete();
                        }
                        if(!loadFooterZip(FooterManager.FOOTER_ZIP_NAME)) {
                            Logger.debug("run() mResult:RESULT_FILE_IO_ERROR");
                            resultCode = RESULT_ERROR;
                            return;
                        }	
                    } else {
                        // 既存のFooterZipを削除
                        File footerZipFile = new File((absoluteFilePath + "/" + FooterManager.FOOTER_ZIP_NAME));
                        if (footerZipFile != null && footerZipFile.exists()) {
                            footerZipFile.delete();
                        }
                        // The rename happens after the delete because footer.zip must not exist at
                        // the target path. If the rename fails, the run counts as an error even
                        // though the images are already loaded, and the waiting thread then
                        // installs the bundled zip.
                        boolean result = (new File(absoluteFilePath + "/" + FooterManager.FOOTER_ZIP_TEMP_NAME))
                                .renameTo(new File(absoluteFilePath + "/" + FooterManager.FOOTER_ZIP_NAME));
                        if (!result) {
                            Logger.debug("run() mResult:RESULT_FILE_IO_ERROR");
                            resultCode = RESULT_ERROR;
                            return;
                        }
                    }
                } else if (WebApiResultCode.HTTP_304_NOT_MODIFIED == webApiResultCode) {
                    if(!loadFooterZip(FooterManager.FOOTER_ZIP_NAME)) {
                        Logger.debug("run() mResult:RESULT_FILE_IO_ERROR");
                        resultCode = RESULT_ERROR;
                        return;
                    }	
                } else {
                    // Both branches set the same error and differ only in the log text.
                    if (WebApiResultCode.FILE_IO_ERROR == webApiResultCode) {
                        Logger.debug("run() mResult:RESULT_FILE_IO_ERROR");
                        resultCode = RESULT_ERROR;
                        return;
                    } else {
                        Logger.debug("run() mResult:RESULT_ERROR (OTHER)");
                        resultCode = RESULT_ERROR;
                        return;
                    }
                }
                
                //ファイルが正常に読み込み出来た場合のみ、Etagを保存
                if (!new FooterCache(context).save(request.getEtag(), request.getExpires())) {
                    Logger.debug("run() mResult:RESULT_FILE_IO_ERROR");
                    resultCode = RESULT_ERROR;
                    return;
                }
            }
            
            if (RESULT_NONE == resultCode
                    && !loadFooterZip(FooterManager.FOOTER_ZIP_NAME)) {
                Logger.debug("run() mResult:RESULT_FILE_IO_ERROR");
                resultCode = RESULT_ERROR;
            } else {
                Logger.debug("run() mResult:RESULT_SUCCESS");
            }
        }
    };
	
	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 */
	private FooterManager(Context context) { 
		// The context is kept for the lifetime of the shared instance. It is used for the files
		// directory, the assets, the display metrics and FooterCache.
		this.context = context;
	}
	
	/**
     * FooterManagerのインスタンスを取得する.
     * 
     * @param context コンテキスト
     * @return FooterManagerのインスタンス
     */
	public static FooterManager getInstance(Context context) {
		// Only the first call creates the instance, so the context passed on any later call is
		// ignored.
		if (instance == null) {
			instance = new FooterManager(context); 
		}
		return instance;
	}
	
	/**
     * フッターボタンを取得します.
     * 
     * @return footerbuttons フッターボタン
     */
    public ArrayList<FooterItem> getFooterButtons() {
        // Returns the list itself, not a copy. It is null until loadFooterZip has parsed
        // footer.json at least once, and it is sorted by position only when a load completes.
        return footerButtons;
    }
    
    /**
     * メニューアイテムを取得します.
     * 
     * @return menuItems メニューアイテム
     */
    public ArrayList<FooterMenuItem> getMenuItems() {
        // Returns the list itself. It is null before the first successful parse, and sorted by
        // position once a load completes.
        return menuItems;
    }
    
    /**
     * 中央ボタンを取得します.
     * 
     * @return centerButton 中央ボタン
     */
    public CenterButton getCenterButton() {
        // Null until loadFooterZip reaches the center-button step. After that step it holds
        // whichever of the four images were found before any failure.
        return centerButton;
    }
    
    /**
     * フッター背景を取得します.
     * 
     * @return footerBackground フッター背景
     */
    public Drawable getFooterBackground() {
        // Set only when images/footer/footer_bg.png is found during a load. A later failed load
        // keeps the earlier value.
        return footerBackground;
    }
    
    /**
     * メニュータイトルを取得します.
     * 
     * @return menuTitle メニュータイトル
     */
    public Drawable getMenuTitle() {
        // Set from images/menu/menu_title.png during a load. It is null if no load has reached
        // that step.
        return menuTitle;
    }
    
    /**
     * メニュータイトル背景を取得します.
     * 
     * @return menuTitleBackground メニュータイトル背景
     */
    public Drawable getMenuTitleBackground() {
        // Set from images/menu/menu_title_bg.png during a load. It is null if no load has reached
        // that step.
        return menuTitleBackground;
    }
    
    /**
     * Returns the URL patterns that footer.json marks as visible. The value is assigned only at
     * the very end of a complete, successful load, so it stays null until then.
     */
    public ArrayList<String> getFooterKeys() {
        return footerKeys;
    }
	
	/**
	 * Synchronized so that two callers cannot both see a dead or missing worker and start the task
	 * twice. A call made while the worker is still running does not start a new download. It only
	 * adds another waiting thread, and each waiting thread that succeeds calls the listener.
	 */
	public synchronized void setListenerAndRun(OnLoadedListener listener) {
		Logger.debug("setExecutedListenerAndRun()");
		this.listener = listener;
		
		// A finished thread cannot be restarted, so a new one is created for each run after the
		// previous one has ended.
		if (thread == null ||(thread != null && !thread.isAlive())) {
			// 初期化した場合、またはスレッドが死んでいる場合に生成し、downloadTaskを実行
			thread = new Thread(downloadTask);
			thread.start();
		}
		// Waiting happens on a separate thread so the caller is not blocked. The listener field is
		// read only when this thread finishes, so the most recently set listener is the one
		// notified.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					thread.join();
				} catch (InterruptedException e) {
					Logger.debug("setExecutedListenerAndRun() InterruptedException");
				}
				// 取得に失敗した場合はアセットのデフォルトfooter.zipを使う
				if (resultCode != RESULT_SUCCESS) {
					Logger.debug("setExecutedListenerAndRun() SET DEFAULT footer.zip ");
					
					String absoluteFilePath = context.getFilesDir().getAbsolutePath();
					// 既存のファイルを削除
					File footerZipFile = new File((absoluteFilePath + "/" + FooterManager.FOOTER_ZIP_NAME));
					// The existing file is removed first, so a partly written or unreadable
					// footer.zip is not left behind if the copy stops midway.
					if (footerZipFile != null && footerZipFile.exists()) {
						footerZipFile.delete();
					}
					
					AssetManager am = context.getResources().getAssets();
					int readSize = 0;
					byte[]	readData = new byte[1024];
					InputStream inputStream = null;
					FileOutputStream outputStream = null;
					  try {
						// The asset is copied in 1024-byte chunks into footer.zip, opened in
						// private mode. read returns -1 at the end of the stream, which ends the
						// loop.
						inputStream = am.open("ggee/footer/footer.zip");
						outputStream = context.openFileOutput(FooterManager.FOOTER_ZIP_NAME, Context.MODE_PRIVATE);
						while (-1 != (readSize = inputStream.read(readData))) {
							outputStream.write(readData, 0, readSize);
						}  
						// The bundled zip is not the server's: the next start downloads without the old ETag.
						new FooterCache(context).save("", "");
						// resultCode becomes success only if the copied zip loads. Otherwise it
						// stays RESULT_ERROR and no callback follows.
						if (loadFooterZip(FooterManager.FOOTER_ZIP_NAME)) {
							resultCode = RESULT_SUCCESS;
						}
					} catch (Exception e) {
						Logger.error("setExecutedListenerAndRun() Exception");
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								Logger.error("setExecutedListenerAndRun() IOException");
							}
						}
						if (outputStream != null) {
							try {
								outputStream.close();
							} catch (IOException e) {
								Logger.error("setExecutedListenerAndRun() IOException");
							}
						}
					}
				}
				
				Logger.debug("mResult:" + resultCode);
				if (resultCode == RESULT_SUCCESS) {
					// onLoaded runs on this background thread, not on the thread that called
					// setListenerAndRun. It is called only when the result is success.
					FooterManager.this.listener.onLoaded();
				}
			}
		}).start();
	}
	
	/**
     * Footerのリソースをセットする.
     * 
     * @param fileName ファイル名 
     * @return 成否
     */
    private boolean loadFooterZip(final String fileName) {
        // Opens the named file in the files directory and reads footer.json from it. It then
        // builds the footer buttons, the menu items, the center button and the three fixed images.
        // It returns true only after all required images are found and both lists are sorted. A
        // parse failure or an exception leads to the false at the end, and the zip is closed in
        // every case.
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(context.getFilesDir().getAbsolutePath() + "/" + fileName);
            // If footer.json is missing, extractFile returns null. The reader constructor then
            // throws, and the catch below turns this into a false result.
            InputStream inputStream = extractFile(zipFile, FooterManager.FOOTER_JSON);
            InputStreamReader reader = new InputStreamReader(inputStream);
            StringBuilder builder = new StringBuilder();
            char[] c = new char[512];
            int l;
            // The JSON is read as text in chunks of up to 512 characters until read reports the
            // end with -1. The whole text is kept in footerJson.
            while ((l = reader.read(c)) >= 0) {
                builder.append(c, 0, l);
            }
            footerJson = builder.toString();
            Logger.debug("setFooterResource() mFooterJson:" + footerJson);
            FooterConfig footerConfig = new FooterConfig(footerJson);
            if (footerConfig.parseJson()) {
                // Both lists are replaced before any image is checked. A return of false after
                // this point leaves them holding the items added so far.
                footerButtons = new ArrayList<FooterItem>();
                menuItems = new ArrayList<FooterMenuItem>();
                // Elements whose type is neither footer nor menu are skipped.
                for (FooterElement footerElement : footerConfig.getFooterElements()) {
                    if (FooterManager.FOOTER.equals(footerElement.getType())) {
                        // Each button needs all three state images, or the whole load fails.
                        // The sort further down puts the buttons in position order.
                        FooterItem button = new FooterItem(footerElement);
                        InputStream releasedStream = extractFile(zipFile, FooterManager.FOOTER_IMAGE_PATH
                                + "footer_" + footerElement.getId() + "_" + FooterManager.RELEASED + ".png");
                        if (releasedStream != null) {
                            BitmapDrawable released = new BitmapDrawable(releasedStream);
                            button.setReleasedImage(released);
                        } else {
                            return false;
                        }
                        InputStream pressedStream = extractFile(zipFile, FooterManager.FOOTER_IMAGE_PATH
                                + "footer_" + footerElement.getId() + "_" + FooterManager.PRESSED + ".png");
                        if (pressedStream != null) {
                            BitmapDrawable pressed = new BitmapDrawable(pressedStream);
                            button.setPressedImage(pressed);
                        } else {
                            return false;
                        }
                        InputStream highlightStream = extractFile(zipFile, FooterManager.FOOTER_IMAGE_PATH
                                + "footer_" + footerElement.getId() + "_" + FooterManager.HIGHLIGHT + ".png");
                        if (highlightStream != null) {
                            BitmapDrawable highlight = new BitmapDrawable(highlightStream);
                            button.setHighlightImage(highlight);
                        } else {
                            return false;
                        }
                        footerButtons.add(button);
                    } else if (FooterManager.MENU.equals(footerElement.getType())) {
                        FooterMenuItem menuItem = new FooterMenuItem(footerElement);
                        String released;
                        String pressed;
                        // A menu item without an image id uses the shared menu_default.png and no
                        // pressed image. The empty name makes extractFile return null, so the
                        // pressed image is left unset.
                        if (menuItem.getImageId() == null || menuItem.getImageId().length() == 0) {
                            // デフォルト画像の場合                                    
                            released = FooterManager.MENU_IMAGE_PATH
                                    + "menu_" + FOOTER_DEFAULT + ".png";
                            pressed = "";
                        } else {
                            released = FooterManager.MENU_IMAGE_PATH
                                    + "menu_" + footerElement.getId() + "_" + FooterManager.RELEASED + ".png";
                            pressed = FooterManager.MENU_IMAGE_PATH
                                    + "menu_" + footerElement.getId() + "_" + FooterManager.PRESSED + ".png";
                        }
                        // A missing released image for a menu item does not fail the load. The
                        // item is still added, just without that image.
                        InputStream releasedStream = extractFile(zipFile, released);
                        if (releasedStream != null) {
                            BitmapDrawable releasedImage = new BitmapDrawable(releasedStream);
                            menuItem.setReleasedImage(releasedImage);
                        }
                        InputStream pressedStream = extractFile(zipFile, pressed);
                        if (pressedStream != null) {
                            BitmapDrawable pressedImage = new BitmapDrawable(pressedStream);
                            menuItem.setPressedImage(pressedImage);
                        }
                        menuItems.add(menuItem);
                    }
                }
                // The center button always uses the fixed id 5 and four required images: released,
                // pressed, opened-released and opened-pressed. It does not come from any element
                // in footer.json.
                centerButton = new CenterButton();
                InputStream centerReleasedStream = 
                        extractFile(zipFile, FooterManager.FOOTER_IMAGE_PATH + "footer_5_" + FooterManager.RELEASED + ".png");
                if (centerReleasedStream != null) {
                    BitmapDrawable centerReleased = new BitmapDrawable(centerReleasedStream);
                    centerButton.setReleasedImage(centerReleased);
                } else {
                    return false;
                }
                InputStream centerPressedStream =
                        extractFile(zipFile, FooterManager.FOOTER_IMAGE_PATH + "footer_5_" + FooterManager.PRESSED + ".png");
                if (centerPressedStream != null) {
                    BitmapDrawable centerPressed = new BitmapDrawable(centerPressedStream);
                    centerButton.setPressedImage(centerPressed);
                } else {
                    return false;
                }
                InputStream centerReleasedOpenedStream =
                        extractFile(zipFile, FooterManager.FOOTER_IMAGE_PATH + "footer_5_" + FooterManager.OPENED + "_" + FooterManager.RELEASED + ".png");
                if (centerReleasedOpenedStream != null) {
                    BitmapDrawable centerReleasedOpened = new BitmapDrawable(centerReleasedOpenedStream);
                    centerButton.setOpenedReleasedImage(centerReleasedOpened);
                } else {
                    return false;
                }
                InputStream centerPressedOpenedStream =
                        extractFile(zipFile, FooterManager.FOOTER_IMAGE_PATH + "footer_5_" + FooterManager.OPENED + "_" + FooterManager.PRESSED + ".png");
                if (centerPressedOpenedStream != null) {
                    BitmapDrawable centerPressedOpened = new BitmapDrawable(centerPressedOpenedStream);
                    centerButton.setOpenedPressedImage(centerPressedOpened);
                } else {
                    return false;
                }
                InputStream footerBackgroundStream = 
                        extractFile(zipFile, FOOTER_BACKGROUND);
                if (footerBackgroundStream!= null) {
                    footerBackground = new BitmapDrawable(footerBackgroundStream);
                } else {
                    return false;
                }
                InputStream menuTitleStream =
                        extractFile(zipFile, FooterManager.MENU_TITLE);
                if (menuTitleStream != null) {
                    menuTitle = new BitmapDrawable(menuTitleStream);
                } else {
                    return false;
                }
                InputStream menuTitleBackgroundStream =
                        extractFile(zipFile, FooterManager.MENU_TITLE_BACKGROUND);
                if (menuTitleBackgroundStream!= null) {
                    menuTitleBackground = new BitmapDrawable(menuTitleBackgroundStream);
                } else {
                    return false;
                }
                
                // 位置で昇順ソート
                Collections.sort(footerButtons, new Comparator<Object> () {
                    @Override
                    public int compare(Object object1, Object object2) {
                        return compareFooterButtons((FooterItem) object1, (FooterItem) object2);
                    }
                    
                    public int compareFooterButtons(final FooterItem footerButton1,
                            final FooterItem footerButton2) {
                        return footerButton1.getPosition() - footerButton2.getPosition();
                    }
                });
                
                // 位置で昇順ソート
                Collections.sort(menuItems, new Comparator<Object> () {
                    @Override
                    public int compare(Object object1, Object object2) {
                        return compareMenuItems((FooterMenuItem) object1, (FooterMenuItem) object2);
                    }
                    public int compareMenuItems(final FooterMenuItem menuItem1,
                            final FooterMenuItem menuItem2) {
                        return menuItem1.getPosition() - menuItem2.getPosition();
                    }
                });
                
                // Assigned last, so a non-null value shows that the most recent successful load
                // ran through every step.
                footerKeys = footerConfig.getVisibleUrlPatterns();

                return true;
            }
        } catch (Exception e) {
            Logger.error("setFooterResource() Exception");
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    Logger.error("setFooterResource() IOException");
                }
            }
        }
        // Reached when footer.json does not parse or an exception was caught. The early returns
        // inside the try give false from the branches above.
        return false;
    }
    
    /**
     * Zipファイル内ファイルのストリームを取り出す.
     * 
     * @param zfile Zipファイル
     * @param targetFilename Zipファイル内ファイル名
     * @return 入力ストリーム(取得できない場合はnull)
     */
    private InputStream extractFile(final ZipFile zfile, final String targetFilename) {
        Logger.debug("extractFile() targetFilename:" + targetFilename);
        InputStream inputStream = null;
        try {
            // A null zip, or a null or empty name, skips the lookup and returns null without
            // logging an error. The menu's empty pressed name relies on this.
            if (zfile != null && targetFilename != null && targetFilename.length() != 0) {
                ZipEntry zipEntry = zfile.getEntry(targetFilename);
                inputStream = zfile.getInputStream(zipEntry);
            }
        } catch (Exception e) {
            // Any exception during the lookup is logged and becomes a null return. Callers treat
            // null as a missing image.
            Logger.error("extractFile() Exception");
            return inputStream;
        }
        return inputStream;
    }
    
    /**
     * footerZipURLの取得.
     * 
     * @return footerZipのURL
     */
    private String getFooterZipUrl() {
        // Picks the zip by screen width in pixels. For example, 480 uses footer.zip, 500 uses
        // footer_m.zip, and 720 uses footer_h.zip.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        String targetUrl = null;
        if (FooterManager.WIDTH_SMALL >= width) {
            targetUrl = FooterManager.smallFooterZipUrl;
        } else if (FooterManager.WIDTH_MEDIUM >= width) {
            targetUrl = FooterManager.mediumFooterZipUrl;
        } else {
            targetUrl = FooterManager.largeFooterZipUrl;
        }
        // The exact width is also sent as a query parameter. A 720-pixel screen therefore requests
        // footer_h.zip?width=720.
        targetUrl += "?width=" + width;
        Logger.debug("getFooterZipUrl() url:" + targetUrl);
        return targetUrl;
    }
	
	/**
	 * インターフェース.
	 * 
	 * フッターの取得が終了した時に呼び出される
	 */
	public interface OnLoadedListener {
		/**
		 * フッター取得終了時に呼び出す。
		 */
		public void onLoaded();
	}
}
