/*
 * Collects view and intent helpers used across the app, nearly all of them stateless static
 * methods. The largest path is the image reveal. loadImageWithReveal has Glide decode a bitmap and
 * extracts a color palette; if that works it calls playLikeAnimation, which fades the image view
 * out. createLikeAnimator then scales it back in with palette-colored circle and dots overlays,
 * and playShakeAnimation finally wobbles the placeholder and the image view together. Other
 * helpers join strings for logs, clear input method references, broadcast shortcut requests, start
 * install, uninstall and browse intents, and run a Runnable on the next pre-draw or global layout
 * pass.
 */
package com.zenralix.sticker.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zenralix.sticker.ColorPalette;
import com.zenralix.sticker.DAApp;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.Priority;
import com.zenralix.sticker.R;
import com.zenralix.sticker.WhitelistConfig;
import com.zenralix.sticker.widgets.ReboundInterpolator;
import com.zenralix.sticker.widgets.RoundImageView;
import com.zenralix.sticker.widgets.likeanimation.CircleView;
import com.zenralix.sticker.widgets.likeanimation.DotsView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;

public class ViewUtils {

    /**
     * Formats an array for logs with a semicolon after each item, e.g. {a, b} gives [a;b;]; null
     * or empty gives []. A null item prints as null.
     */
    public static String joinArray(String[] array) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        if (array != null && array.length > 0) {
            for (String path : array) {
                buffer.append(path).append(";");
            }
        }
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Layout direction exists only from API 17, so older releases always count as left-to-right.
     */
    public static boolean isRtlLayout(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Uses the same format as joinArray, in the set's iteration order.
     */
    public static String joinSet(Set<String> pathSet) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        if (pathSet != null && pathSet.size() > 0) {
            for (String path : pathSet) {
                buffer.append(path).append(";");
            }
        }
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Clears the input method manager's references to views that belong to the given context.
     */
    public static void clearInputMethodViews(Context context) {
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // These private InputMethodManager fields are read by name. A field missing on the running
        // release throws, and the catch is per field, so the loop goes on to the next name.
        String[] cleanViewFields = {"mCurRootView", "mServedView", "mNextServedView"};
        for (int i = 0; i < cleanViewFields.length; i++) {
            String filedName = cleanViewFields[i];
            try {
                Field f = imm.getClass().getDeclaredField(filedName);
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                Object obj_get = f.get(imm);
                // Only a View whose context is this very context is set to null; a view from any
                // other context is left in place.
                if (obj_get != null && obj_get instanceof View) {
                    View waitClean = (View) obj_get;
                    if (waitClean.getContext() != context) {
                        break;
                    }
                    f.set(imm, null);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Returns true once a create-shortcut broadcast is prepared for packageInfo. It returns false
     * for a null packageInfo, when a shortcut with the app's label already exists (with an
     * optional toast), or when the package is in WhitelistConfig.sInShortcutNameBlackList (with no
     * toast).
     */
    public static boolean createAppShortcut(Context context, PackageInfo packageInfo, boolean showToast) {
        boolean result = false;
        if (packageInfo != null) {
            String defaultLabel = PackageUtils.getLabel(packageInfo).toString();
            if (PackageUtils.hasShortcut(context, defaultLabel, false)) {
                if (showToast) {
                    Toast.makeText(context, R.string.app_name_exist, Toast.LENGTH_SHORT).show();
                }
            } else if (!WhitelistConfig.sInShortcutNameBlackList.contains(packageInfo.packageName)) {
                Intent intent = new Intent("com.zenralix.emotion.ACTION_CREATE_APP_SHORTCUT");
                intent.putExtra("EXTRA_LAUNCH_UID", DAApp.getInstance().getUserId());
                intent.putExtra("EXTRA_SINGLE_PACKAGE", packageInfo);
                intent.putExtra("EXTRA_TOAST_RESULT", showToast);
                // The intent is bound to this app's own package so only its receivers get it; the
                // fixed name is used when the package name is null.
                if (context != null) {
                    String packageName = context.getPackageName();
                    if (packageName != null) {
                        intent.setPackage(packageName);
                    } else {
                        intent.setPackage("com.zenralix.sticker");
                    }
                    context.sendBroadcast(intent);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Reads the framework dimen status_bar_height by name. getIdentifier returns 0 when it is
     * missing, and both that case and a size of 0 fall back to the app's own 25dp dimension.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        if (result == 0) {
            result = context.getResources().getDimensionPixelSize(R.dimen.self_update_size_25dp);
        }
        return result;
    }

    /**
     * Loads url as a bitmap at high priority with the source cached on disk, then shows it through
     * the like animation or directly. The animation runs only when a palette could be built and
     * imageView is visible; a palette error is swallowed and leads to setting the bitmap at once.
     * callback.onComplete is called from each branch of onResourceReady, including a null bitmap,
     * and in the animated branch only after the like animation ends.
     */
    public static void loadImageWithReveal(final Context context, final FrameLayout container, final ImageView imageView, final View placeholder, String url, final Callback callback) {
        Glide.with(context).load(url).asBitmap().priority(Priority.HIGH).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> imageTransition) {
                        if (bitmap != null) {
                            ColorPalette palette = null;
                            try {
                                palette = ColorPalette.from(bitmap).generate();
                            } catch (Exception e) {
                            }
                            if (palette != null && imageView.getVisibility() == View.VISIBLE) {
                                // In this branch the bitmap is set from the scale bounce's start
                                // callback, after the fade has set the view's scale to 0, so the
                                // image appears as the view grows back.
                                playLikeAnimation(context, container, imageView, placeholder, palette, new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        if (imageView instanceof RoundImageView) {
                                            ((RoundImageView) imageView).setBitmap(bitmap);
                                        } else {
                                            imageView.setImageBitmap(bitmap);
                                        }
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onComplete();
                                        }
                                    }
                                });
                            } else {
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                if (imageView instanceof RoundImageView) {
                                    ((RoundImageView) imageView).setBitmap(bitmap);
                                } else {
                                    imageView.setImageBitmap(bitmap);
                                }
                                if (callback != null) {
                                    callback.onComplete();
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    }
                });
    }

    /**
     * Opens the system installer for the APK at filePath through a file URI with the
     * package-archive MIME type. NEW_TASK lets a non-Activity context start it, and a missing
     * handler is only logged.
     */
    public static void installApk(Context context, String filePath) {
        Intent install = new Intent();
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setAction(Intent.ACTION_VIEW);
        Uri apkUri = Uri.fromFile(new File(filePath));
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        try {
            context.startActivity(install);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the system to uninstall packageName through a package: URI; a missing handler is only
     * logged.
     */
    public static void uninstallApp(Context context, String packageName) {
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent();
        uninstallIntent.setAction(Intent.ACTION_DELETE);
        uninstallIntent.setData(packageURI);
        try {
            context.startActivity(uninstallIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills rect with the view's bounds in screen pixels, e.g. a 100x50 view at screen (10, 20)
     * gives left 10, top 20, right 110, bottom 70.
     */
    public static void getScreenBounds(View view, Rect rect) {
        int[] locationInScreen = new int[2];
        view.getLocationOnScreen(locationInScreen);
        int width = view.getWidth();
        int height = view.getHeight();
        rect.set(locationInScreen[0], locationInScreen[1], locationInScreen[0] + width, locationInScreen[1] + height);
    }

    /**
     * Plays the reveal on target. startAction runs from the scale bounce's start callback, and
     * endAction runs when the whole like animation ends, before the wobble. The like panel overlay
     * takes container's on-screen width and height and is removed again at the end.
     */
    private static void playLikeAnimation(final Context context, final FrameLayout container, final View target, final View clicked, ColorPalette colorPalette, final Runnable startAction, final Runnable endAction) {
        Rect sourceBound = new Rect();
        getScreenBounds(target, sourceBound);

        Rect destBound = new Rect();
        getScreenBounds(container, destBound);

        final int containerWidth = destBound.right - destBound.left;
        final int containerHeight = destBound.bottom - destBound.top;

        // Inflated without a parent, so its layout params are given when it is added below.
        final View likeView = LayoutInflater.from(context).inflate(R.layout.widget_like_panel, null);

        final FrameLayout.LayoutParams paramsLike = new FrameLayout.LayoutParams(containerWidth, containerHeight);
        paramsLike.gravity = Gravity.CENTER_HORIZONTAL;

        final DotsView dotsView = (DotsView) likeView.findViewById(R.id.dots);
        final CircleView circleView = (CircleView) likeView.findViewById(R.id.circle);

        Resources sourceRes = target.getResources();
        // Pick the circle and dots colors from the image palette
        int color1 = colorPalette.getSecondaryColor(sourceRes.getColor(R.color.A5));
        int color2 = colorPalette.getPrimaryColor(sourceRes.getColor(R.color.A5));
        int color3 = colorPalette.getSecondaryColor(sourceRes.getColor(R.color.note_like_color));
        int color4 = colorPalette.getAccentColor(sourceRes.getColor(R.color.note_like_color));

        circleView.setStartColor(color2);
        // The circle ends in the same color at alpha 204 of 255, about 80% opaque.
        circleView.setEndColor(Color.argb(204, Color.red(color2), Color.green(color2), Color.blue(color2)));

        dotsView.setCOLOR_1(color2);
        dotsView.setCOLOR_2(color1);
        dotsView.setCOLOR_3(color4);
        dotsView.setCOLOR_4(color3);

        // Prepare configure circle view and dots view
        target.post(new Runnable() {
            @Override
            public void run() {
                // The overlay is added on a later pass of target's message queue, so the pre-draw
                // hook below fires only once the overlay is attached and the tree is about to
                // draw.
                container.addView(likeView, paramsLike);
            }
        });

        // Prepare configure target view
        target.setPivotX(target.getWidth() / 2);
        // Pivots at the center, so the later scale animation grows the view from its middle.
        target.setPivotY(target.getHeight() / 2);

        // Its start action resets circle and dots progress to 0 before running startAction. Its
        // end action runs endAction and then removes the overlay from container.
        final Animator likeAnimator = createLikeAnimator(target, circleView, dotsView, clicked, new Runnable() {
            @Override
            public void run() {
                circleView.setInnerCircleRadiusProgress(0);
                circleView.setOuterCircleRadiusProgress(0);
                dotsView.setCurrentProgress(0);
                if (startAction != null) {
                    startAction.run();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (endAction != null) {
                    endAction.run();
                }

                container.removeView(likeView);
            }
        });

        // Fades target from alpha 1 to 0 over 300 ms. When the fade ends, the view is hidden by
        // scale 0 instead and alpha goes back to 1, so only the scale bounce brings it back, and
        // only then does the like animation start.
        Animator fadeAnimator = FadeAnimator.createFadeAnimator(target, 300, new DecelerateInterpolator(), new Runnable() {
            @Override
            public void run() {
                target.setScaleX(0);
                target.setScaleY(0);
                target.setAlpha(1);

                likeAnimator.start();
            }
        }, 1, 0);

        // The fade waits for the first pre-draw after the overlay is added, so circle and dots are
        // in place before anything moves.
        runOnPreDraw(likeView, new Runnable() {
            @Override
            public void run() {
                fadeAnimator.start();
            }
        });
    }

    /**
     * Encodes the bitmap as PNG, where the quality value has no effect because PNG is lossless.
     * With needRecycled the bitmap is recycled right after compress, when its bytes are already in
     * the stream, and the caller must not use it afterwards.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean needRecycled) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycled) {
            bitmap.recycle();
        }
        byte[] byteArray = out.toByteArray();
        try {
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    /**
     * Opens url in any app that handles VIEW; if none does, nothing happens and no error is shown.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Pre-draw hook that runs once and lets the frame draw.
     */
    public static void runOnPreDraw(final View view, final Runnable runnable) {
        runOnPreDrawCallback(view, true, runnable);
    }

    /**
     * Runs runnable just before the next draw and unregisters itself first, so it fires only once.
     * continueDraw is returned to the framework, and false cancels that frame.
     */
    public static void runOnPreDrawCallback(final View view, final boolean continueDraw, final Runnable runnable) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                if (runnable != null) {
                    runnable.run();
                }
                return continueDraw;
            }
        });
    }

    /**
     * Builds one set that starts all parts together, with times counted from the set's start:
     * outer circle 0 to 250 ms, inner circle 200 to 400 ms, scale bounce 300 to 700 ms and dots 50
     * to 950 ms, so the set ends after 950 ms. When it ends it runs endAction and then wobbles
     * clicked and target.
     */
    private static Animator createLikeAnimator(final View target, final CircleView circle,
            final DotsView dotsView, final View clicked, final Runnable startAction, final Runnable endAction) {
        AnimatorSet animatorSet = new AnimatorSet();
        Interpolator decelerate = new DecelerateInterpolator();

        ObjectAnimator outerCircleAnimator = ObjectAnimator.ofFloat(circle, CircleView.OUTER_CIRCLE_RADIUS_PROGRESS, 0.1f, 1f);
        outerCircleAnimator.setDuration(250);
        outerCircleAnimator.setInterpolator(decelerate);

        ObjectAnimator innerCircleAnimator = ObjectAnimator.ofFloat(circle, CircleView.INNER_CIRCLE_RADIUS_PROGRESS, 0.1f, 1f);
        innerCircleAnimator.setDuration(200);
        innerCircleAnimator.setStartDelay(200);
        innerCircleAnimator.setInterpolator(decelerate);

        // The bounce animates two holders on a plain ValueAnimator, and the update listener copies
        // both values to target by property name on every frame.
        final ValueAnimator scaleBounceAnimator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat(View.SCALE_X, 0.1f, 1f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.1f, 1f));
        final String SCALE_X_NAME = View.SCALE_X.getName();
        final String SCALE_Y_NAME = View.SCALE_Y.getName();
        final ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scaleX = (float) animation.getAnimatedValue(SCALE_X_NAME);
                float scaleY = (float) animation.getAnimatedValue(SCALE_Y_NAME);
                target.setScaleX(scaleX);
                target.setScaleY(scaleY);
            }
        };
        scaleBounceAnimator.addUpdateListener(listener);
        scaleBounceAnimator.setDuration(400);
        scaleBounceAnimator.setStartDelay(300);
        scaleBounceAnimator.setInterpolator(ReboundInterpolator.create());
        scaleBounceAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (startAction != null) {
                    startAction.run();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Both listeners are removed when the bounce ends, so a later run of this animator
                // no longer scales target or fires startAction.
                scaleBounceAnimator.removeListener(this);
                scaleBounceAnimator.removeUpdateListener(listener);
            }
        });

        ObjectAnimator dotsAnimator = ObjectAnimator.ofFloat(dotsView, DotsView.DOTS_PROGRESS, 0, 1f);
        dotsAnimator.setDuration(900);
        dotsAnimator.setStartDelay(50);
        dotsAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        animatorSet.playTogether(outerCircleAnimator, innerCircleAnimator, scaleBounceAnimator, dotsAnimator);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the listener first stops endAction and the wobble from running again if
                // the set is restarted.
                animatorSet.removeListener(this);
                if (endAction != null) {
                    endAction.run();
                }
                // Play wobble effect
                playShakeAnimation(clicked, target, new EmptyCallback() {
                });
            }
        });

        return animatorSet;
    }

    /**
     * Wobbles target and hintAnchor together for about 3.2 s. target swings from its top center.
     * hintAnchor's vertical pivot sits at target's top edge in its own coordinates, e.g.
     * hintAnchor top 500 and target top 400 on screen give topOff 100 and pivotY -100, 100 px
     * above hintAnchor. Both views must be laid out for these bounds to mean anything.
     */
    public static void playShakeAnimation(View target, View hintAnchor, EmptyCallback callback) {
        Rect targetBound = new Rect();
        Rect hintTargetBound = new Rect();
        getScreenBounds(target, targetBound);
        getScreenBounds(hintAnchor, hintTargetBound);
        int width = (targetBound.right - targetBound.left);
        int half = width / 2;
        int topOff = hintTargetBound.top - targetBound.top;
        target.setPivotX(half);
        target.setPivotY(0f);
        // Horizontally the pivot is half the screen distance from target's left edge to
        // hintAnchor's right edge, e.g. 0 and 300 give 150.
        hintAnchor.setPivotX((hintTargetBound.right - targetBound.left) / 2);
        hintAnchor.setPivotY(-topOff);
        AnimatorSet clickedAnimator = createWobbleAnimator(target, 1000);
        AnimatorSet hintAnimator = createWobbleAnimator(hintAnchor, 1000);

        AnimatorSet shakeSet = new AnimatorSet();
        shakeSet.playTogether(clickedAnimator, hintAnimator);
        shakeSet.start();
    }

    /**
     * Plays five rotations back to back, each starting where the last one ended, swinging to 15,
     * -10, 5, -2 and finally 0 degrees. For duration 1000 the parts take 500 ms and 1000 ms, then
     * duration2 = 2000 / 3 = 666 ms (integer division) twice, then 333 ms, 3165 ms in all.
     */
    private static AnimatorSet createWobbleAnimator(View target, int duration) {
        AnimatorSet result = new AnimatorSet();
        ObjectAnimator rotate0 = ObjectAnimator.ofFloat(target, View.ROTATION, 0, 15).setDuration(duration / 2);
        rotate0.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator rotate1 = ObjectAnimator.ofFloat(target, View.ROTATION, 15, 0, -10).setDuration(duration);
        rotate1.setInterpolator(new AccelerateDecelerateInterpolator());
        int duration2 = (duration * 2) / 3;
        ObjectAnimator rotate2 = ObjectAnimator.ofFloat(target, View.ROTATION, -10, 0, 5).setDuration(duration2);
        rotate2.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator rotate3 = ObjectAnimator.ofFloat(target, View.ROTATION, 5, 0, -2).setDuration(duration2);
        rotate3.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator rotate4 = ObjectAnimator.ofFloat(target, View.ROTATION, -2, 0).setDuration(duration2 / 2);
        rotate4.setInterpolator(new LinearInterpolator());
        result.playSequentially(rotate0, rotate1, rotate2, rotate3, rotate4);
        return result;
    }

    /**
     * Global layout hook that runs once.
     */
    public static void runOnGlobalLayout(final View view, final Runnable runnable) {
        runOnGlobalLayoutCallback(view, true, runnable);
    }

    /**
     * With remove set, the listener unregisters itself before running runnable, so it fires once;
     * otherwise it runs on every layout pass. Below API 16 the old removal name is used, because
     * removeOnGlobalLayoutListener does not exist there.
     */
    public static void runOnGlobalLayoutCallback(final View view, final boolean remove, final Runnable runnable) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (remove) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Called from loadImageWithReveal once the bitmap is shown, or right away when the bitmap is
     * null.
     */
    public interface Callback {
        void onComplete();
    }

    public interface EmptyCallback {
    }
}
