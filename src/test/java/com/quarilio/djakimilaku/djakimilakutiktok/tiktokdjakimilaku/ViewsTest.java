/*
 * Robolectric tests of NestedScrollWebView's nested scrolling and of Glide's configuration. Each
 * scrolling test wraps the web view in a FrameLayout whose nested-scroll callbacks record, or act
 * on, what the web view offers. The tests then feed events built by touch() straight to
 * onTouchEvent. The Glide test reads the decode format by reflection.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** NestedScrollWebView shares vertical drags with its parent; Glide takes GlideConfiguration from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Every event uses x 50 and one timestamp for down and event time; only the action and y
	 * differ, so y alone sets each drag.
	 */
	private static MotionEvent touch(int action, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 50, y, 0);
	}

	@Test
	public void webViewOffersAVerticalDragToItsParentBeforeAndAfterScrolling() {
		// seen: the dy offered before, then consumed and unconsumed after the web view scrolled, then stops.
		final int[] seen = new int[4];
		FrameLayout parent = new FrameLayout(context) {
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes) {
				// Accepting only the vertical axis means a purely horizontal drag would start no
				// nested scroll.
				return (axes & SCROLL_AXIS_VERTICAL) != 0;
			}

			@Override
			public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
				seen[0] = dy;
				// Takes a third of the offered dy: -30 / 3 is -10, which leaves -20 for the web
				// view.
				consumed[1] = dy / 3;
			}

			@Override
			public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
				seen[1] = dyConsumed;
				seen[2] = dyUnconsumed;
			}

			@Override
			public void onStopNestedScroll(View target) {
				seen[3]++;
			}
		};
		NestedScrollWebView web = new NestedScrollWebView(context, null);
		parent.addView(web);

		// A 30 px drag down at the top of the page: the parent takes 10 first, then gets the 20 left over.
		web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130));
		web.onTouchEvent(touch(MotionEvent.ACTION_UP, 130));
		// dy is the last y minus the new y, 100 - 130 = -30. The page is at its top and scrolls 0,
		// so all -20 left over comes back as unconsumed, and ACTION_UP stops the nested scroll
		// once.
		assertArrayEquals(new int[] {-30, 0, -20, 1}, seen);
	}

	@Test
	public void webViewKeepsTheCallersEventWhenTheParentMovesIt() {
		FrameLayout parent = new FrameLayout(context) {
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes) {
				return true;
			}

			@Override
			public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
				consumed[1] = dy;
				// Moving the target shifts the web view's position on screen between moves, which
				// is what the assertion below depends on.
				target.offsetTopAndBottom(-dy);
			}
		};
		NestedScrollWebView web = new NestedScrollWebView(context, null);
		parent.addView(web);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);

		// The parent moves the web view up by the whole drag; the offset goes to the web view's own copy.
		web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 90));
		MotionEvent move = touch(MotionEvent.ACTION_MOVE, 80);
		web.onTouchEvent(move);
		// Each move has dy 10, and the parent has moved the web view up by 10; the event the
		// caller passed in must still read y 80.
		assertEquals(80f, move.getY(), 0f);
	}

	@Test
	public void glideBuildsWithTheManifestModulesDecodeFormat() {
		Glide glide = Glide.get(context);
		// Glide.get builds the singleton on first use, when manifest modules are applied, so this
		// is the format those modules set.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
	}
}
