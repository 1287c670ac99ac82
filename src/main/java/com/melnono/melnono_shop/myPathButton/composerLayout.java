package com.melnono.melnono_shop.myPathButton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melnono.melnono_shop.R;

/**
 * Path-style menu: a hub button that fans out one button per icon on an upper half circle and
 * folds them back. The buttons have the ids 100, 101, ... in the order of the icons.
 */
public class composerLayout extends RelativeLayout {

	public static final int CENTERBOTTOM = 0;
	private ImageView hub;
	private ImageButton[] buttons;
	private boolean expanded = false;
	private int duration;

	public composerLayout(Context context) {
		super(context);
	}

	public composerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * CENTERBOTTOM is the only alignment: the hub sits at the bottom centre. Each button is laid
	 * out on the hub and translated to its place on the arc, shown only while expanded.
	 */
	public void init(int[] icons, int hubBackground, int hubIcon, int align,
			int radius, int duration) {
		this.duration = duration;
		buttons = new ImageButton[icons.length];
		for (int i = 0; i < icons.length; i++) {
			double angle = icons.length == 1 ? Math.PI / 2 : Math.PI * i / (icons.length - 1);
			buttons[i] = new ImageButton(getContext());
			buttons[i].setImageResource(icons[i]);
			buttons[i].setBackgroundResource(0);
			buttons[i].setId(100 + i);
			buttons[i].setTranslationX((float) (-radius * Math.cos(angle)));
			buttons[i].setTranslationY((float) (-radius * Math.sin(angle)));
			buttons[i].setVisibility(View.INVISIBLE);
			addView(buttons[i], bottomCentre());
		}
		hub = new ImageView(getContext());
		hub.setBackgroundResource(hubBackground);
		hub.setImageResource(hubIcon);
		hub.setScaleType(ImageView.ScaleType.CENTER);
		hub.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (expanded) {
					collapse();
				} else {
					expand();
				}
			}
		});
		addView(hub, bottomCentre());
	}

	private LayoutParams bottomCentre() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.addRule(CENTER_HORIZONTAL);
		return params;
	}

	private void expand() {
		expanded = true;
		hub.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_clockwise));
		for (ImageButton button : buttons) {
			button.setVisibility(View.VISIBLE);
			move(button, -button.getTranslationX(), 0, -button.getTranslationY(), 0);
		}
	}

	public void collapse() {
		if (!expanded) {
			return;
		}
		expanded = false;
		hub.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_anticlockwise));
		for (ImageButton button : buttons) {
			// A view that still runs an animation is drawn while invisible, so the fold-back shows.
			move(button, 0, -button.getTranslationX(), 0, -button.getTranslationY());
			button.setVisibility(View.INVISIBLE);
		}
	}

	private void move(View button, float fromX, float toX, float fromY, float toY) {
		TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
		animation.setDuration(duration);
		button.startAnimation(animation);
	}

	public void setButtonsOnClickListener(OnClickListener listener) {
		for (ImageButton button : buttons) {
			button.setOnClickListener(listener);
		}
	}
}
