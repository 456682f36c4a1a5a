package com.oe.luckysdk;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.oe.luckysdk.framework.Manager;
import com.oe.luckysdk.utils.TaskPool;
import com.oe.luckysdk.utils.Util;

import java.io.IOException;
import java.util.LinkedList;

/**
 * <p/>
 * 该工具类集合了 UI 界面常用的基础功能接口。
 */
public final class UiUtil {
    private static final String TAG = UiUtil.class.getSimpleName();

    /**
     * 一些默认动画集合
     */
    public static final class EasyAnims {
        public static final long ANIM_DUR = 256;

        /**
         * 向上移动的 scale 比率
         */
        public static final float UP_SCALE_RAT = 1.0618f;

        /**
         * 向下移动的 scale 比率
         */
        public static final float DOWN_SCALE_RAT = 0.94f;

        /**
         * 向上移动的 alpha 比率
         */
        public static final float UP_ALPHA_RAT = 1f;

        /**
         * 向下移动的 alpha 比率
         */
        public static final float DOWN_ALPHA_RAT = 0.768f;

        /**
         * 向下移动的 摇摆 角
         */
        public static final float DOWN_SHAKE_DEGREE = -15.0f;

        /**
         * 向上移动的 摇摆 角
         */
        public static final float UP_SHAKE_DEGREE = 15.0f;

        /**
         * 呼吸灯效果
         */
        public static final int BREATH = 0x00000001;

        /**
         * 抖一抖
         */
        public static final int SHAKE = 0x2;

        /**
         * 摇晃
         */
        public static final int SWAY = 0x8;

        /**
         * 轻轻的透明度变化
         */
        public static final int ALPHA = 0x20;

        /**
         * 翻转
         */
        public static final int FLIP = 0x4;

        /**
         * 爆发
         */
        public static final int BURST = 0x10;

        /**
         * 默认 Buttion 被点击了的动画效果
         * 注意：是由 ALPHA 和 BREATH 组合而成。
         */
        public static final int DEF_BUTT_ANIM = (ALPHA | BREATH);

        /**
         * 动画种类最大数目
         */
        public static final int MAX_ANIM = 6;

        public static final int REPEAT_INFINITY = -1;

        /**
         * default animation configuration
         */
        private static final Conf defaultConf = new Conf();

        /**
         * just show default EasyAnims.
         *
         * @param targetView the view which you want to show the anim
         * @return the reference of AnimatorSet show value animation.
         */
        public static AnimatorSet Anims(View targetView) {
            // Uses DEF_BUTT_ANIM (ALPHA | BREATH, 0x21) with the shared default Conf: amplitude 1,
            // time 1, one pass.
            return Anims(targetView, EasyAnims.DEF_BUTT_ANIM, defaultConf);
        }

        /**
         * just show designated EasyAnims.
         *
         * @param targetView the view which you want to show the anim.
         * @param anims      animation style
         * @return the reference of AnimatorSet show value animation.
         */
        public static AnimatorSet Anims(View targetView, int anims) {
            return Anims(targetView, anims, defaultConf);
        }

        /**
         * just show default EasyAnims with designated configuration.
         *
         * @param targetView the view which you want to show the anim.
         * @param conf       animation config
         * @return the reference of AnimatorSet show value animation.
         */
        public static AnimatorSet Anims(View targetView, Conf conf) {
            return Anims(targetView, EasyAnims.DEF_BUTT_ANIM, conf);
        }

        /**
         * just show designated EasyAnims with designated configuration.
         *
         * @param targetView the view which you want to show the anim
         * @param anims      animation effect.
         * @return the reference of AnimatorSet show value animation.
         */
        public static AnimatorSet Anims(View targetView, int anims, Conf conf) {
            // Nothing starts here: the caller must call start() on the returned set. A zero flag
            // set, or a repeat count that is neither positive nor REPEAT_INFINITY, returns an
            // empty set.
            final AnimatorSet ret = new AnimatorSet();
            if (anims != 0 && (conf.repeat > 0 || conf.repeat == REPEAT_INFINITY)) {
                // Each phase lasts ANIM_DUR scaled by timeLv; timeLv 1.5 gives 384 ms.
                long dur = (long) (ANIM_DUR * conf.timeLv);

                final LinkedList<Animator> listUp = new LinkedList<Animator>();
                final LinkedList<Animator> listMid = new LinkedList<Animator>();
                final LinkedList<Animator> listDown = new LinkedList<Animator>();

                // Bit i tests flag 1 << i, so MAX_ANIM 6 covers 0x1 to 0x20, and a flag at 0x40
                // would need MAX_ANIM raised. Only the BREATH, SHAKE and ALPHA bits add animators.
                for (int i = 0; i < MAX_ANIM; i++) {
                    switch (anims & (0x1 << i)) {
                        case BREATH:
                            // Scales up to 1.0618 × ampLv and back; ampLv 2 peaks at about 2.12.
                            listUp.add(ObjectAnimator.ofFloat(targetView, "scaleY", 1f, UP_SCALE_RAT * conf.ampLv).setDuration(dur));
                            listUp.add(ObjectAnimator.ofFloat(targetView, "scaleX", 1f, UP_SCALE_RAT * conf.ampLv).setDuration(dur));
                            listDown.add(ObjectAnimator.ofFloat(targetView, "scaleY", UP_SCALE_RAT * conf.ampLv, 1f).setDuration(dur));
                            listDown.add(ObjectAnimator.ofFloat(targetView, "scaleX", UP_SCALE_RAT * conf.ampLv, 1f).setDuration(dur));
                            break;
                        case SHAKE:
                            // Three phases: from 0 to -15 degrees × ampLv, then across to +15,
                            // then back to 0. The mid list holds the last phase.
                            listUp.add(ObjectAnimator.ofFloat(targetView, "rotation", 0f, 0f + (DOWN_SHAKE_DEGREE) * conf.ampLv).setDuration(dur));
                            listDown.add(ObjectAnimator.ofFloat(targetView, "rotation", 0f + (DOWN_SHAKE_DEGREE) * conf.ampLv, 0f + (UP_SHAKE_DEGREE) * conf.ampLv).setDuration(dur));
                            listMid.add(ObjectAnimator.ofFloat(targetView, "rotation", 0f + (UP_SHAKE_DEGREE) * conf.ampLv, 0f).setDuration(dur));
                            break;
                        case ALPHA:// 透明度的效果，仅仅只改变了其原有的透明度
                            // Dims to 0.768 / ampLv and back to full; ampLv 2 dims to 0.384.
                            listUp.add(ObjectAnimator.ofFloat(targetView, "alpha", 1f, DOWN_ALPHA_RAT / conf.ampLv).setDuration(dur));
                            listDown.add(ObjectAnimator.ofFloat(targetView, "alpha", DOWN_ALPHA_RAT / conf.ampLv, UP_ALPHA_RAT).setDuration(dur));
                            break;
                    }
                }

                // 动画线路安排
                ret.playTogether(listUp);
                ret.playTogether(listDown);
                ret.playTogether(listMid);
                // Chaining only the first animator of each list is enough, because playTogether
                // already ties the rest of that list to it. The result runs the up phase, then
                // down, then mid.
                if (listDown.size() > 0 && listUp.size() > 0) {
                    ret.play(listDown.get(0)).after(listUp.get(0));
                }
                if (listMid.size() > 0 && listDown.size() > 0) {
                    ret.play(listMid.get(0)).after(listDown.get(0));
                }
                // Set on the AnimatorSet so every child animator uses it.
                ret.setInterpolator(new DecelerateInterpolator());
                ret.setTarget(targetView);
                ret.addListener(new AnimatorSet.AnimatorListener() {
                    private boolean cancelled = false;
                    // Counts completed passes and is never reset. With repeat 3 the set runs three
                    // times, and a second start of the same set afterwards runs only once.
                    private int repeatCount = 0;

                    @Override
                    public void onAnimationStart(Animator animation) {
                        cancelled = false;// 作为动画的起始
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // 通过判断 repeatCount 来确定是否继续重复启动该动画
                        if (!cancelled && (conf.repeat == REPEAT_INFINITY || ++repeatCount < conf.repeat)) {
                            ret.start();
                        } else {
                            // 释放对目标 View 的引用
                            for (Animator animator : listUp) {
                                animator.setTarget(null);
                            }
                            for (Animator animator : listDown) {
                                animator.setTarget(null);
                            }
                            ret.setTarget(null);
                            // The view is reset to scale 1, rotation 0 and alpha 1, not to the
                            // values it had before the animation.
                            for (int i = 0; i < MAX_ANIM; i++) {
                                switch (anims & (0x1 << i)) {
                                    case BREATH:
                                        targetView.setScaleX(1);
                                        targetView.setScaleY(1);
                                        break;
                                    case SHAKE:
                                        targetView.setRotation(0);// 复原
                                        break;
                                    case ALPHA:
                                        targetView.setAlpha(1);
                                        break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                        // Routes a cancel through the end path so the reset of the view still
                        // runs.
                        onAnimationEnd(animation);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            } else {// 动画不启动！
                Log.i(TAG, "Animation rejected because of bad paramter!");
            }
            return ret;
        }

        /**
         * The setters return this so they can be chained, as in new
         * Conf().AmpLv(2).Repeat(REPEAT_INFINITY).
         */
        public static final class Conf {
            public Conf AmpLv(float ampLv) {
                this.ampLv = ampLv;
                return this;
            }

            public Conf TimeLv(float timeLv) {
                this.timeLv = timeLv;
                return this;
            }

            public Conf Repeat(int repeat) {
                this.repeat = repeat;
                return this;
            }

            /**
             * 动画的强度等级
             */
            public float ampLv = 1;

            /**
             * 动画周期的等级
             */
            public float timeLv = 1;

            /**
             * 动画重复次数
             */
            public int repeat = 1;

            /**
             * 是否自动复原
             */
            public boolean autoRevert = true;
        }
    }

    /**
     * 图像处理工具类集合
     */
    public static final class ImageRender {
        /**
         * ABGR 分量
         */
        public static final int RENDER_ABGR = 0;

        /**
         * tint 色调
         */
        public static final int RENDER_TINT = 1;

        /**
         * 灰度
         */
        public static final int RENDER_GRAY = 2;

        /**
         * 色相
         */
        public static final int RENDER_HUE = 3;

        /**
         * 饱和度
         */
        public static final int RENDER_SAT = 4;

        /**
         * 亮度
         */
        public static final int RENDER_BRT = 5;

        public static final int MAX_RENDER_TYPE = 6;

        Paint paint;

        /**
         * Four rows (red, green, blue, alpha) of five columns: the four source channels plus a
         * constant offset, in ColorMatrix order.
         */
        private float[] matrix = new float[5 * 4];
        /**
         * 预设的 ImageRender 效果，按 RENDER_* 编号存放。
         */
        private static final ImageRender[] presets = new ImageRender[]{
                null, null, null, null, null, null};

        static {
            // Adding a RENDER_* type means growing both presets and MAX_RENDER_TYPE, or class
            // loading fails here.
            if (presets.length != MAX_RENDER_TYPE)
                throw new ArrayIndexOutOfBoundsException(
                        ImageRender.class.getSimpleName() + "'s static member not correct!");
        }

        /**
         * 获取当前预设的 ImageRender 效果。
         * <p/>
         * 有时你可以直接使用 CommRender(int).Rend(int res) 来获取渲染后的图像。
         *
         * @return the pre-defined ImageRender, see ImageRender.RENDER_*
         */
        public static final ImageRender CommRender(int param) {
            // Out-of-range indices return null instead of throwing.
            if (param >= 0 && param < MAX_RENDER_TYPE)
                return presets[param];
            else
                return null;
        }

        /***
         * 修改矩阵
         */
        private void updateMatrix(float[] updating) {
            matrix = updating;
            colorMatrix.set(matrix);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }

        /***
         * ABGR 颜色区间的矩阵
         *
         * @param gain 各个分量的增益
         */
        private static final float[] gainMatrix(float[] gain) {
            // gain[0] to gain[3] scale the red, green, blue and alpha outputs in that order; {1,
            // 1, 1, 0.5} halves alpha only.
            return new float[]{
                    gain[0], 0, 0, 0, 0,
                    0, gain[1], 0, 0, 0,
                    0, 0, gain[2], 0, 0,
                    0, 0, 0, gain[3], 0};
        }

        ColorMatrix colorMatrix;

        public ImageRender() {
            this(gainMatrix(new float[]{1, 1, 1, 1}));
        }

        public ImageRender(float[] rgba) {
            matrix[0] = matrix[6] = matrix[12] = 1;
            matrix[18] = 1;
            // Any array that is not exactly 20 values is rejected. The accepted array is cloned,
            // so later edits by the caller do not reach this render.
            if (rgba == null || rgba.length != matrix.length)
                throw new IllegalArgumentException(
                        ImageRender.class.getSimpleName() + " must init with valid matrix[20]!");
            matrix = rgba.clone();
            colorMatrix = new ColorMatrix();
            colorMatrix.set(matrix);
            paint = new Paint();
            // ColorMatrixColorFilter copies the matrix it is given, so later changes to
            // colorMatrix do not reach this filter.
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }

        /***
         * 将图像资源进行渲染
         *
         * @param rid R.drawable. xxxx
         */
        public BitmapDrawable Rend(int rid) {
            // Needs UiUtil.setContext first. The decoded bitmap is left untouched; the output goes
            // to a new ARGB_8888 bitmap of the same size.
            Bitmap base = BitmapFactory.decodeResource(UiUtil.context.getResources(), rid);
            Bitmap render = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(render);

            // 基于预定矩阵生成颜色过滤器
            ColorMatrix color = new ColorMatrix(matrix);
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(color);

            // 配置画笔
            paint.setColorFilter(colorFilter);
            canvas.drawBitmap(base, 0, 0, paint);

            return new BitmapDrawable(UiUtil.context.getResources(), render);
        }

        /***
         * 将 比照图 进行渲染
         *
         * @param toBeRend 被渲染的图像资源，注意必须要直接支持图像内容修改的图片
         * @param mapping  渲染效果的参照图像
         */
        public ImageRender Rend(Bitmap toBeRend, Bitmap mapping) {
            // Null or differently sized bitmaps draw nothing and still return this. toBeRend must
            // be mutable, since Canvas throws on an immutable bitmap.
            if (toBeRend != null && mapping != null
                    && toBeRend.getHeight() == mapping.getHeight()
                    && toBeRend.getWidth() == mapping.getWidth()) {
                Canvas canvas = new Canvas(toBeRend);
                // Draws with the current filter of paint, which is the one from the constructor or
                // from the last setTint or Rend(int) call.
                canvas.drawBitmap(mapping, 0, 0, paint);
            }
            return this;
        }

        /**
         * 根据目标色调
         *
         * @param tint 目标色调
         * @return 返回 ImageRender 本身，为了方便调用链式调用的时候方便
         */
        public ImageRender setTint(Util.UIColor tint) {
            if (tint != null) {
                // 色相偏移半圈
                double weight = tint.hue() + 0.5;
                final double sat = tint.sat(), brt = tint.brt();
                if (weight >= 1.0) {
                    weight -= 1.0;
                }
                // The hue wheel is split into six sextants: weight_i picks the sextant and
                // weight_f the position inside it. For weight 0.2, 6 × 0.2 = 1.2 gives sextant 1
                // at fraction 0.2.
                final int weight_i = (int) (6.0 * weight) % 6;
                final float weight_f = (float) (6.0 * weight - weight_i);
                // satR scales the saturated rows by 1 + 0.8 × satV, where satV folds the distance
                // from 0.99 back below 0.5. For weight 0.2 this gives satD 0.79, satV 0.70 and
                // satR 1.56.
                final double satD = weight > 0.99 ? weight - 0.99 : 0.99 - weight;
                final double satV = satD > 0.5 ? 1.49 - satD : satD;
                final double satR = (-0.5 + (satV * 0.8) + 1.5);
                // Each row uses the 0.299/0.587/0.114 luma weights, so the output channel follows
                // the brightness of the source pixel. The fifth column adds (1 - sat) × brt × 255
                // as a constant offset; sat 0.5 and brt 1 add 127.5.
                final float[] full_sat_max = new float[]{(float) (brt * sat * 0.299 * satR), (float) (brt * sat * 0.587 * satR), (float) (satR * (brt * sat * 0.114)), 0, (float) ((1 - sat) * brt * 255d)};
                final float[] r = new float[]{full_sat_max[0] * weight_f, full_sat_max[1] * weight_f, full_sat_max[2] * weight_f, 0, full_sat_max[4]}, mindR = new float[]{full_sat_max[0] * (1 - weight_f), full_sat_max[1] * (1 - weight_f), full_sat_max[2] * (1 - weight_f), 0, full_sat_max[4]};
                // This is the alpha row: alpha keeps its value minus 0.75 × brt × luma, so
                // brighter source pixels turn more transparent.
                final float[] c = new float[]{(float) (brt * 0.75 * (-0.299)), (float) (brt * 0.75 * (-0.587)), (float) (brt * 0.75 * (-0.114)), 1, 0};
                final float[] mindS = new float[]{0, 0, 0, 0, full_sat_max[4]};
                // 按色相所在的六分区选择各通道的组合
                final float[][][] colorPatterns = new float[][][]{
                        {mindS, mindR, full_sat_max, c},
                        {r, mindS, full_sat_max, c},
                        {full_sat_max, mindS, mindR, c},
                        {full_sat_max, r, mindS, c},
                        {mindR, full_sat_max, mindS, c},
                        {mindS, full_sat_max, r, c}};
                final float[][] matrixBase = colorPatterns[weight_i];
                // Overwrites all four rows of this instance's own matrix in place, then pushes the
                // result into colorMatrix and paint's filter.
                for (int i = 0; i <= 3; i++) {
                    for (int j = 0; j < 5; j++)
                        matrix[i * 5 + j] = matrixBase[i][j];
                }
                updateMatrix(matrix);
            }
            return this;
        }
    }

    /***
     * 将 dp 转换成 px 单位
     *
     * @param dp dp 单位数值
     * @return 等效后的 px 单位数值
     */
    public static final double Dp2Px(double dp) {
        // Needs setContext first, since metrics is null until then.
        return dp * UiUtil.metrics.density;
    }

    /***
     * 将 px 转换成 dp 单位
     *
     * @param px px 单位数值
     * @return 等效后的 dp 单位数值
     */
    public static final double Px2Dp(double px) {
        return px / UiUtil.metrics.density;
    }

    /***
     * 获取屏幕尺寸（单位：Px）
     *
     * @return 屏幕尺寸
     */
    public static final Point ScreenPx() {
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /***
     * 获取屏幕尺寸（单位：Dp）
     *
     * @return 屏幕尺寸
     */
    public static final Point ScreenDp() {
        // Truncates: 1080 px at density 2.75 gives 392 dp, not 393.
        return new Point((int) (metrics.widthPixels / metrics.density),
                (int) (metrics.heightPixels / metrics.density));
    }

    /***
     * 获取 RAW 资源文件的 Uri 字符串。
     *
     * @param resId 资源文件的编号，如 R.raw.test3
     * @return 返回任意资源文件的 Uri 格式，可于任意文件操作接口如 MediaPlayer 配合使用。
     */
    public static final Uri RscUri(int resId) {
        return Uri.parse(resourceBaseUri() + "/" + resId);
    }

    /***
     * 获取 raw 资源文件的 URL 字符串
     *
     * @param resName 资源名称
     * @return 返回任意资源文件的 Uri 格式，可于任意文件操作接口如 MediaPlayer 配合使用。
     */
    public static final Uri RscUri(String resName) {
        return Uri.parse(resourceBaseUri() + "/" + resName);
    }

    /**
     * 在指定的 URI 上，产生读取 Assets 文件夹下某个文件的 URI
     *
     * @param URI 目标地址，只能从 Assets 文件夹内的资源。
     * @return 返回任意资源文件的 URI 格式，可于任意文件操作接口如 MediaPlayer 配合使用。
     */
    public static final Uri AssetUri(String URI) {
        return Uri.parse("file:///android_asset/" + (URI));
    }

    /**
     * 在指定的 URI 上，产生读取 Assets 文件夹下某个文件的 URI
     *
     * @param URI 目标地址，只能从 Assets 文件夹内的资源。
     * @return 返回任意资源文件的 URI 格式，可于任意文件操作接口如 MediaPlayer 配合使用。
     */
    public static final java.net.URI AssetURI(String URI) {
        return java.net.URI.create("file:///android_asset/" + (URI));
    }

    /***
     * 在工作线程中播放指定音频。
     *
     * @param resId R.raw.xxxx
     */
    public static void PlayAudioOverlayBg(final int resId) {
        // prepare() blocks, so this moves it off the caller's thread. All calls share
        // overlayPlayer.
        TaskPool.DefTaskPool().PushTask(new Runnable() {
            @Override
            public void run() {
                PlayAudioOverlay(resId);
            }
        });
    }

    /***
     * 播放指定音频，如果有正在播放的音频将打断。
     *
     * @param resId 资源编号
     */
    public static void PlayAudioOverlay(int resId) {
        try {
            // reset() returns the player to the idle state that setDataSource requires. Failures
            // are only printed, and the caller is not told.
            overlayPlayer.stop();
            overlayPlayer.reset();

            overlayPlayer.setDataSource(context, RscUri(resId));
            overlayPlayer.prepare();
            overlayPlayer.start();
        } catch (IllegalArgumentException | SecurityException
                | IllegalStateException | IOException e) {
            // 异常记录
            e.printStackTrace();
        }
    }

    /***
     * 默认的音频播放器
     */
    private static final MediaPlayer audioPlayer = new MediaPlayer();

    /***
     * 可打断当前播放的音频播放器
     */
    private static final MediaPlayer overlayPlayer = new MediaPlayer();

    static {
        overlayPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /***
     * 播放指定的音频资源，播放完毕后释放播放器
     *
     * @param resId 音频资源
     */
    public static void PlayAudio(int resId) {
        // Each call gets its own player, so sounds can overlap; each one is released only when it
        // completes.
        final MediaPlayer player = MediaPlayer.create(context, resId);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // 播放完毕即移除
        player.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                player.reset();
                player.release();
            }
        });
        player.start();
    }

    /***
     * 播放指定 Uri 源的音频，如果当前音频没有播放完毕，那么忽略本指令
     *
     * @param result 音频的 Uri
     */
    public static void PlayAudio(Uri result) {
        if (result != null && !audioPlayer.isPlaying()) {
            try {
                // reset() returns a finished player to the idle state that setDataSource requires.
                audioPlayer.reset();
                audioPlayer.setDataSource(context, result);
                audioPlayer.prepare();
                audioPlayer.start();// 忽略当前播放的音频
            } catch (IllegalArgumentException | SecurityException
                    | IllegalStateException | IOException e) {
                // 异常记录
                e.printStackTrace();
            }
        }
    }

    /***
     * 播放指定 地址源的音频，如果当前音频没有播放完毕，那么忽略本指令
     *
     * @param path 音频的路径地址
     */
    public static void PlayAudio(String path) {
        if (path != null && !audioPlayer.isPlaying()) {
            try {
                audioPlayer.reset();
                audioPlayer.setDataSource(path);
                audioPlayer.prepare();
                audioPlayer.start();// 忽略当前播放的音频
            } catch (IllegalArgumentException | SecurityException
                    | IllegalStateException | IOException e) {
                // 异常记录
                e.printStackTrace();
            }
        }
    }

    private static String resourceBase = null;
    private static Object lock = new Object();

    /***
     * 获取资源名称字符串
     *
     * @return 返回资源名称的字符串
     */
    private static final String resourceBaseUri() {
        // Built once from the package of the first context seen; a later setContext does not
        // change it.
        if (resourceBase == null) {
            synchronized (lock) {
                if (resourceBase == null)
                    resourceBase = "android.resource://"
                            + context.getPackageName();
            }
        }
        return resourceBase;
    }

    private static Context context = null;
    private static Handler handler = null;

    /**
     * Must run before anything that reads context, metrics or handler. The handler is bound to the
     * main looper, so posted work runs on the UI thread.
     */
    public static final void setContext(Context context) {
        UiUtil.context = context;
        handler = new Handler(context.getMainLooper());
        metrics = UiUtil.context.getResources().getDisplayMetrics();
    }

    private static DisplayMetrics metrics;

    /**
     * 获取多语言化输出的字符串
     *
     * @return 本地设备的语言的字符串。
     */
    public static final String localString(int id) {
        return context.getString(id);
    }

    /**
     * 显示对话框提醒框。
     *
     * @param title - 标题
     * @param msg   - 提醒的信息
     */
    public static void Alert(Activity activity, String title, String msg) {
        // Before setContext the handler is null, and the alert is dropped without notice.
        if (handler != null) {
            handler.post(() -> showAlert(activity, title, msg));
        }
    }

    /**
     * 显示对话框提醒框。
     *
     * @param title - 标题
     * @param msg   - 提醒的信息
     */
    public static void Alert(Activity activity, int title, int msg) {
        if (handler != null) {
            handler.post(() -> showAlert(activity, title, msg));
        }
    }

    /**
     * 显示带两个按钮的对话框。
     *
     * @param title      - 标题
     * @param msg        - 提醒的信息
     * @param positiveStr - 首个按钮的反馈文字
     * @param neutralStr - 取消按钮的反馈文字
     * @param action     - 两个按钮共用的反馈行为
     */
    public static void Alert(Activity activity, int title, int msg, int positiveStr,
                             int neutralStr, DialogInterface.OnClickListener action) {
        if (handler != null) {
            // Both buttons share action, which tells them apart by its which argument
            // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
            handler.post(() -> showConfirm(activity, title, msg, positiveStr, action, neutralStr));
        }
    }

    /***
     * 系统短暂提醒。
     *
     * @param msg        提示信息的字符串编号
     * @param lengthLong true: 显示时间更长，反之显示更短。
     */
    public static void Toast(int msg, boolean lengthLong) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Uses Manager.context, not the context given to setContext.
                    android.widget.Toast.makeText(Manager.context, msg,
                            lengthLong ? android.widget.Toast.LENGTH_LONG
                                    : android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /***
     * 系统短暂提醒。
     *
     * @param msg        提示信息的字符串编号
     * @param lengthLong true: 显示时间更长，反之显示更短。
     */
    public static void Toast(final Activity activity, final int msg, final boolean lengthLong) {
        // Needs no setContext, since it posts through the activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.widget.Toast.makeText(activity, msg,
                        lengthLong ? android.widget.Toast.LENGTH_LONG
                                : android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /***
     * 系统短暂提醒。
     *
     * @param msg        提示信息
     * @param lengthLong true: 显示时间更长，反之显示更短。
     */
    public static void Toast(final String msg, final boolean lengthLong) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    android.widget.Toast.makeText(Manager.context, msg,
                            lengthLong ? android.widget.Toast.LENGTH_LONG
                                    : android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 按指定时长振动
     *
     * @param time 振动时长（毫秒）
     */
    public static void Vibrate(long time) {
        if (handler != null) {
            handler.post(() -> vibrateFor(time));
        }
    }

    /**
     * 通知振动
     *
     * @param long_short true - short, false - long
     */
    public static void Vibrate(boolean long_short) {
        if (handler != null) {
            handler.post(() -> vibrateNotice(long_short));
        }
    }

    private static void vibrateFor(long time) {
        Vibrator vibrator = (Vibrator) Manager.context
                .getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(time);
    }

    /**
     * 显示对不带选择的警告
     *
     * @param activity
     * @param title    标题
     * @param msg      提醒的信息
     */
    private static void showAlert(Activity activity, int title, int msg) {
        // Not cancelable, so only the OK button closes it.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", UiUtil::onCancelClick).create().show();
    }

    private static void showConfirm(Activity activity, int title, int msg, int positiveStr,
                                    DialogInterface.OnClickListener action, int neutralStr) {
        new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positiveStr, action)
                .setNegativeButton(neutralStr, action)
                .setCancelable(false).create().show();
    }

    /**
     * 显示对不带选择的警告
     *
     * @param activity
     * @param title    标题
     * @param msg      提醒的信息
     */
    private static void showAlert(Activity activity, String title, String msg) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK",
                        UiUtil::onOkClick).create().show();
    }

    private static void onOkClick(DialogInterface dialog, int which) {
    }

    private static void onCancelClick(DialogInterface dialog, int which) {
    }

    private static void vibrateNotice(boolean long_short) {
        Vibrator vibrator = (Vibrator) Manager.context
                .getSystemService(Context.VIBRATOR_SERVICE);
        // 0x32 is 50 ms for true and 0xc8 is 200 ms for false. Needs the VIBRATE permission.
        vibrator.vibrate(long_short ? 0x32 : 0xc8);
    }

    public static int getPx(int dipValue) {
        final float scale = UiUtil.context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, plus 0.5 gives 28 px. Reads
        // the density fresh rather than from the cached metrics.
        return (int) (dipValue * scale + 0.5f);
    }
}
