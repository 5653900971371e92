/*
 * Welcome screen that plays the scalein animation on its layout. It moves to MainActivity when the
 * go text is tapped or after three seconds, whichever comes first, and then finishes itself.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EntryActivity extends BaseActivity {

	private TextView go;

	private LinearLayout entrymain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry);
		initview();
	}

	@Override
	public String setPagerName() {
		return "欢迎界面";
	}

	/**
	 * Each resume restarts the full three-second countdown. onPause cancels it, so leaving the
	 * screen early, including through the tap path, stops the automatic jump.
	 */
	@Override
	public void onResume() {
		super.onResume();
		timer.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		timer.cancel();
	}

	void initview() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.scalein);

		go = (TextView) findViewById(R.id.enter_go);
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inTent(MainActivity.class, null);
				finish();
			}
		});
		entrymain = (LinearLayout) findViewById(R.id.entry_layout);
		// Keeps the layout at the animation's end state after it finishes.
		animation.setFillAfter(true);
		entrymain.startAnimation(animation);
	}

	/**
	 * Runs for 3000 ms with 1000 ms ticks; the ticks do nothing, and only onFinish acts.
	 */
	CountDownTimer timer = new CountDownTimer(3000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			Intent intent = new Intent();
			intent.setClass(EntryActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}

	};

}
