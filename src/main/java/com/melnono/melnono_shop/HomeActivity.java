/*
 * The launcher screen shows a ViewPager ad banner with dot indicators above six tiles that open
 * other screens, plus a count badge on the cart tile. fillData downloads the ad list and then each
 * ad image on a worker thread, storing them in heads and bitmaps before signalling the main-thread
 * handler. The handler calls showHeads, which builds one page and one dot per ad. onResume asks
 * the server for the cart count whenever the "config" preferences hold a login flag, and it shows
 * the badge only for a positive count.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.melnono.melnono_shop.domain.Head;
import com.melnono.melnono_shop.engine.JSONPaser;
import com.melnono.melnono_shop.engine.SendRequest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: an ad banner over six tiles, the cart tile carrying the number of courses in the
 * cart while logged in.
 */
public class HomeActivity extends Activity implements View.OnClickListener {

	/**
	 * These are the message codes shared by the two worker threads and the handler.
	 */
	private static final int GET_HEAD_OK = 10;
	private static final int GET_HEAD_ERROR = 11;
	private static final int GET_COUNT_OK = 12;
	private static final int GET_COUNT_ERROR = 13;
	private ViewPager viewpager;
	private LinearLayout viewGroup;
	private RelativeLayout rl_elective, rl_inquiry, rl_red, rl_shopping_car,
			rl_personal, rl_more;
	private TextView tv_count;
	private SharedPreferences sp;
	/**
	 * The ad worker thread writes heads and bitmaps, and the main thread reads them only after
	 * GET_HEAD_OK arrives. bitmaps[i] is the image for heads.get(i).
	 */
	private List<Head> heads;
	private Bitmap[] bitmaps;
	/**
	 * showHeads builds pages and dots together, so both hold exactly one entry per ad.
	 */
	private List<View> pages;
	private ImageView[] dots;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_HEAD_OK:
				showHeads();
				break;
			case GET_HEAD_ERROR:
				Toast.makeText(HomeActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
				break;
			case GET_COUNT_OK:
				// msg.obj is the count as a string from JSONPaser.paseCount. For example "3" shows
				// the badge with 3, while "0" hides it.
				int count = Integer.parseInt((String) msg.obj);
				if (count > 0) {
					tv_count.setText(count + "");
					tv_count.setVisibility(View.VISIBLE);
				} else {
					tv_count.setVisibility(View.INVISIBLE);
				}
				break;
			case GET_COUNT_ERROR:
				tv_count.setVisibility(View.INVISIBLE);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		init();
		setlistener();
		fillData();
	}

	private void init() {
		sp = getSharedPreferences("config", MODE_PRIVATE);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		viewGroup = (LinearLayout) findViewById(R.id.viewGroup);
		rl_elective = (RelativeLayout) findViewById(R.id.rl_elective);
		rl_inquiry = (RelativeLayout) findViewById(R.id.rl_inquiry);
		rl_red = (RelativeLayout) findViewById(R.id.rl_red);
		rl_shopping_car = (RelativeLayout) findViewById(R.id.rl_shopping_car);
		rl_personal = (RelativeLayout) findViewById(R.id.rl_personal);
		rl_more = (RelativeLayout) findViewById(R.id.rl_more);
		tv_count = (TextView) findViewById(R.id.tv_count);
	}

	private void setlistener() {
		rl_elective.setOnClickListener(this);
		rl_inquiry.setOnClickListener(this);
		rl_red.setOnClickListener(this);
		rl_shopping_car.setOnClickListener(this);
		rl_personal.setOnClickListener(this);
		rl_more.setOnClickListener(this);
		viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Only the dot at the selected position is drawn focused. Selecting page 2 of 4,
				// for example, focuses dots[2] and unfocuses dots 0, 1 and 3.
				for (int i = 0; i < dots.length; i++) {
					dots[i].setImageResource(i == position ? R.drawable.page_indicator_focused
							: R.drawable.page_indicator_unfocused);
				}
			}
		});
	}

	/**
	 * Loads the ads and their images in a worker thread.
	 */
	private void fillData() {
		new Thread() {
			Message msg = handler.obtainMessage();

			public void run() {
				try {
					// The ad list is fetched first, and then each image URL is downloaded in
					// order. If any single download throws, GET_HEAD_ERROR is sent and no banner
					// is built.
					heads = JSONPaser.parseHead(HomeActivity.this, SendRequest.getHead(HomeActivity.this));
					bitmaps = new Bitmap[heads.size()];
					for (int i = 0; i < heads.size(); i++) {
						HttpURLConnection conn = (HttpURLConnection) new URL(heads.get(i)
								.getAd_image_url()).openConnection();
						bitmaps[i] = BitmapFactory.decodeStream(conn.getInputStream());
						conn.disconnect();
					}
					msg.what = GET_HEAD_OK;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = GET_HEAD_ERROR;
				} finally {
					// The message is sent in finally, so the handler hears back after both success
					// and failure.
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	private void showHeads() {
		pages = new ArrayList<View>();
		dots = new ImageView[heads.size()];
		for (int i = 0; i < heads.size(); i++) {
			// The name is captured per iteration, so each page's click listener carries its own
			// ad's name as the "area" extra for AdListActivity.
			final String area = heads.get(i).getName();
			View page = View.inflate(this, R.layout.pager_item, null);
			((ImageView) page.findViewById(R.id.imageView1)).setImageBitmap(bitmaps[i]);
			page.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(HomeActivity.this, AdListActivity.class);
					intent.putExtra("area", area);
					startActivity(intent);
					overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
				}
			});
			pages.add(page);
			dots[i] = new ImageView(this);
			dots[i].setPadding(5, 0, 5, 0);
			// The first dot starts focused because the pager opens on page 0.
			dots[i].setImageResource(i == 0 ? R.drawable.page_indicator_focused
					: R.drawable.page_indicator_unfocused);
			viewGroup.addView(dots[i]);
		}
		// The adapter is set only after the loop, because it reads pages and its size directly.
		viewpager.setAdapter(new HeadAdapter());
	}

	/**
	 * Serves the prebuilt pages. instantiateItem adds the cached view and returns that same view
	 * as the page key, and isViewFromObject compares the two by identity. destroyItem only
	 * detaches the view, so pages are reused rather than inflated again.
	 */
	private class HeadAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	@Override
	public void onClick(View v) {
		// Each tile id maps to one target screen, and all of them open with the forward
		// transition.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.rl_elective:
			intent = new Intent(this, SelectActivity.class);
			break;
		case R.id.rl_inquiry:
			intent = new Intent(this, SchoolsActivity.class);
			break;
		case R.id.rl_red:
			intent = new Intent(this, RedActivity.class);
			break;
		case R.id.rl_shopping_car:
			intent = new Intent(this, ShoppingCatActivity.class);
			break;
		case R.id.rl_personal:
			intent = new Intent(this, PersonalActivity.class);
			break;
		case R.id.rl_more:
			intent = new Intent(this, MoreActivity.class);
			break;
		}
		startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
		// The badge is refreshed each time Home comes to the front.
		if (sp.getBoolean("iflogin", false)) {
			// The stored username is what identifies the user to the count request.
			final String username = sp.getString("username", "");
			new Thread() {
				Message msg = handler.obtainMessage();

				public void run() {
					try {
						msg.obj = JSONPaser.paseCount(SendRequest.getCount(HomeActivity.this, username));
						msg.what = GET_COUNT_OK;
					} catch (Exception e) {
						e.printStackTrace();
						msg.what = GET_COUNT_ERROR;
					} finally {
						handler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			// A logged-out user gets the badge hidden without any request being made.
			tv_count.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}
}
