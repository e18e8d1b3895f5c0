/*
 * Inflates the app's layouts under AppTheme, builds custom views from hand-made Robolectric
 * attribute sets, and checks what each view does with its attributes: tint filters, scrim drawing
 * over window insets, nested scroll hand-off, a panel's duration and capped aspect-ratio
 * measuring. Views from layouts cover the resource-reference path, and views built from attribute
 * sets cover inline values. The scrim check renders to bitmaps under Robolectric's native graphics
 * mode before and after insets are applied, then compares pixels.
 */
package com.mivorio.dev459376.app704211;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The app's custom views read their attributes from the layouts and use them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
	private final AppHarness harness = new AppHarness();
	/**
	 * Inflation and view construction go through this AppTheme wrapper so that theme attributes
	 * used by the layouts resolve against AppTheme.
	 */
	private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

	private View inflate(int layout) {
		// With a null root the layout's root view comes back unattached, so tests measure and lay
		// it out themselves.
		return LayoutInflater.from(context).inflate(layout, null);
	}

	@Test
	public void tintableImageViewTintsWithItsColourReferenceOrInlineColour() {
		// The shuffle indicator in audio_main is expected to take its tint from the indicator
		// colour resource, applied with SRC_IN so only the image's opaque pixels are recoloured.
		TintableImageView shuffle = (TintableImageView) inflate(R.layout.audio_main).findViewById(R.id.indicator_shuffle);
		assertEquals(new PorterDuffColorFilter(context.getColor(R.color.indicator), PorterDuff.Mode.SRC_IN),
				shuffle.getColorFilter());
		// An inline colour takes the other branch.
		TintableImageView inline = new TintableImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build());
		// The inline value is opaque green in ARGB form, so the filter must equal one built from
		// Color.GREEN.
		assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), inline.getColorFilter());
	}

	@Test
	public void scrimInsetsLayoutsDrawTheirScrimOverTheInsets() throws Exception {
		// The inflated audio_main root is checked first; then both scrim layouts are built
		// reflectively through their (Context, AttributeSet) constructor, with insetForeground
		// naming the scrim colour, and go through the same assertions.
		assertScrim(inflate(R.layout.audio_main));
		for (Class<?> cls : new Class<?>[] { ScrimInsetsFrameLayout.class, ScrimInsetsRelativeLayout.class })
			assertScrim((View) cls.getConstructor(Context.class, AttributeSet.class).newInstance(context,
					Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "@color/scrim").build()));
	}

	/** @color/scrim is #44000000: black at 68/255 over the top and bottom inset bands only. */
	private static void assertScrim(View root) throws Exception {
		// A white background gives a known red channel of 255 under the scrim.
		root.setBackgroundColor(Color.WHITE);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// Laid out at 480x800 to match the bitmap size used in draw, so every sampled pixel lies
		// inside the view.
		root.layout(0, 0, 480, 800);
		Bitmap plain = draw(root);
		// fitSystemWindows is protected and is reached by reflection; the Rect gives a 24 px top
		// inset and a 48 px bottom inset.
		Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
		fit.setAccessible(true);
		fit.invoke(root, new Rect(0, 24, 0, 48));
		Bitmap scrimmed = draw(root);
		// y=10 lies in the 24 px top band and y=790 in the bottom band, which starts at
		// 800-48=752; white's red of 255 scaled by 187/255 (255 minus 68) gives 187, with 1
		// allowed for rounding.
		for (int y : new int[] { 10, 790 })
			assertEquals(Color.red(plain.getPixel(240, y)) * 187 / 255, Color.red(scrimmed.getPixel(240, y)), 1);
		// The middle row y=400 is outside both bands and must be unchanged.
		assertEquals(plain.getPixel(240, 400), scrimmed.getPixel(240, 400));
	}

	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void nestedScrollWebViewHandsOnWhatItCannotScroll() {
		int[] reported = new int[2];
		// The parent accepts every nested scroll and records only the vertical consumed and
		// unconsumed distances that the web view reports.
		FrameLayout parent = new FrameLayout(context) {
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes) {
				return true;
			}

			@Override
			public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
				reported[0] = dyConsumed;
				reported[1] = dyUnconsumed;
			}
		};
		NestedScrollWebView web = new NestedScrollWebView(context);
		parent.addView(web);
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
		// A 30 px drag down at the page's top: the page takes none of it, the parent gets it all.
		web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 530, 0));
		// dy is the previous y minus the new one: 500 - 530 = -30, all of it reported as
		// unconsumed.
		assertArrayEquals(new int[] { 0, -30 }, reported);
	}

	@Test
	public void slidingPanelReadsItsDuration() throws Exception {
		// duration is a private field, read by reflection from both the inflated panel and the one
		// built by hand.
		Field duration = SlidingPanel.class.getDeclaredField("duration");
		duration.setAccessible(true);
		// 300 is the value expected from the music_controls panel in audio_episode_main; the 450
		// below comes from an inline attribute.
		assertEquals(300, duration.getInt(inflate(R.layout.audio_episode_main).findViewById(R.id.music_controls)));
		SlidingPanel panel = new SlidingPanel(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "450").build());
		assertEquals(450, duration.getInt(panel));
	}

	@Test
	public void aspectRatioImageViewScalesItsDrawableWithinTheCappedParent() {
		FrameLayout parent = new FrameLayout(context);
		// The parent carries the id that ratioParent names and a fixed 400x400 layout size, from
		// which the image's caps are computed.
		parent.setId(R.id.music_controls);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView image = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.ratioMode, "width|height")
				.addAttribute(R.attr.ratioParent, "@id/music_controls")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.2").build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(200, 100);
		image.setImageDrawable(drawable);
		parent.addView(image);
		// The exact 300x300 spec gives way to the cap: the asserted 160x80 is smaller than both
		// sides of the spec.
		image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		// Capped at 400*0.5 x 400*0.2 = 200x80, the 200x100 drawable scales by 0.8.
		assertEquals(160, image.getMeasuredWidth());
		assertEquals(80, image.getMeasuredHeight());
	}
}
