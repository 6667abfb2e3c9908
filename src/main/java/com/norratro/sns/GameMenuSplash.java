/*
 * Plays a two-logo splash over the game menu, then hides itself and shows a title view. start
 * shows the first logo with the splash animation, and 800 ms later a timer posts to the UI handler
 * to show the second logo with this view as its listener. When that second animation ends,
 * onAnimationEnd starts the exit animation after 700 ms and shows the title after 900 ms. set must
 * supply the title view before then, because both timers use it. The view consumes every touch
 * while it is showing.
 */
package com.norratro.sns;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.Logger;
import com.norratro.utils.noProguardInterface;

import java.util.Timer;
import java.util.TimerTask;

public class GameMenuSplash extends RelativeLayout implements Animation.AnimationListener, noProguardInterface {
	/**
	 * Self reference that start assigns, so the posted Runnable can register this view as the
	 * listener for the second logo's animation.
	 */
	private GameMenuSplash mThis;
	private View mTitle;
	/**
	 * Bound to the thread that constructs the view, normally the UI thread, so timer tasks do
	 * their view work by posting to it.
	 */
	private final Handler mHandler = new Handler();

	public GameMenuSplash(Context context) {
		super(context);
        Logger.debug("TicketGameMenuSplash init 1");
	}

	public GameMenuSplash(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        Logger.debug("TicketGameMenuSplash init 3");
	}

	public GameMenuSplash(Context context, AttributeSet attrs) {
		super(context, attrs);
        Logger.debug("TicketGameMenuSplash init 2");
	}

	public void set(View title) {
		mTitle = title;
	}

	/**
	 * Only the second logo's animation gets this view as its listener, so onAnimationEnd runs once
	 * per start and only after the second logo finishes.
	 */
	public void start() {
		// アニメーションリスナー設定用にメンバに保存しておく
		mThis = this;

        // スプラッシュアニメーション
        final ImageView cv = (ImageView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_image_splash_logo1"));
		cv.setVisibility(VISIBLE);
        final Animation anim = AnimationUtils.loadAnimation(getContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_splash"));
        cv.startAnimation(anim);
        // タイマー
        try {
	        // A daemon timer that cancels itself inside its only task, so its thread ends after
	        // the single run 800 ms later.
	        final Timer timer = new Timer(true);
		    timer.schedule(new TimerTask(){
				@Override
				public void run() {
					timer.cancel();
					// TimerTask runs on the timer's own thread, so the view changes are posted to
					// mHandler to run on the handler's thread.
					mHandler.post(new Runnable(){
						// タイマー実行する処理
			            @Override
			            public void run() {
			                final ImageView cv = (ImageView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_image_splash_logo2"));
			    			cv.setVisibility(VISIBLE);
			                final Animation anim = AnimationUtils.loadAnimation(getContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_splash"));
			                anim.setAnimationListener(mThis);
			                cv.startAnimation(anim);
			            }
					});
				}

            }, 800);
        } catch (Exception e) {
        	Logger.error("init error");
        }
	}

	@Override
	public void onAnimationEnd(Animation animation) {
        Logger.debug("onAnimationEnd");
        requestFocus();
        // タイマー
		final Timer endSplashTimer = new Timer(true);
		endSplashTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				endSplashTimer.cancel();
				mHandler.post(new Runnable(){
					// タイマー実行する処理
		            @Override
		            public void run() {
						try {
							final Animation splanim = AnimationUtils.loadAnimation(getContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_endsplash"));
							splanim.setAnimationListener(new Animation.AnimationListener(){

								@Override
								public void onAnimationEnd(Animation animation) {
									// The splash leaves the layout with GONE only after the exit
									// animation has finished.
									GameMenuSplash.this.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationStart(Animation animation) {
								}
					        });
							startAnimation(splanim);
							// A null mTitle throws here, and the catch below logs it after the
							// exit animation has already started.
							mTitle.setVisibility(View.INVISIBLE);
						} catch (Exception e) {
							Logger.error("############# requestFocus error");
						}
		            }
				});
			}

        }, 700);

	    // タイマー
		final Timer showTitleTimer = new Timer(true);
		showTitleTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				showTitleTimer.cancel();
				mHandler.post(new Runnable(){
					// タイマー実行する処理
		            @Override
		            public void run() {
						try {
							mTitle.setVisibility(View.VISIBLE);
							mTitle.requestFocus();
						} catch (Exception e) {
							Logger.error("############# requestFocus error");
						}
		            }
				});
			}

        }, 900);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// NOP
	}
	@Override
	public void onAnimationStart(Animation animation) {
		// NOP
	}

    /**
     * Returns true for every event, so touches never reach the views beneath the splash.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
