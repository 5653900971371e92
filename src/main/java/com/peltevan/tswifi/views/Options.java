/*
 * Supplies three ready-made Universal Image Loader display configurations. Callers pass one to the
 * image loader when binding an image to a view. Each method builds a new DisplayImageOptions on
 * every call, and the class keeps no state. The first suits list thumbnails. The second suits user
 * avatars. The third is the avatar setup with rounded corners in place of the fade-in.
 */
package com.peltevan.tswifi.views;

import android.graphics.Bitmap;

import com.peltevan.tswifi.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class Options {

    /**
     * Uses one share icon for the loading, empty-URI and failure cases. Images are cached in both
     * memory and disk, and each load waits 1000 ms before starting. IN_SAMPLE_POWER_OF_2
     * subsamples by factors such as 2 or 4, and RGB_565 stores 2 bytes per pixel instead of 4. The
     * view is not reset first, so the old image stays shown until the new one fades in over 100
     * ms.
     */
    public static DisplayImageOptions getListOptions(){
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.share_bj_icon) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.share_bj_icon) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.share_bj_icon) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
                .delayBeforeLoading(1000) // int delayInMillis为你设置的下载前的延迟时间
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .resetViewBeforeLoading(false)// 设置图片在下载前是否重置，复位
                .displayer(new FadeInBitmapDisplayer(100))
                .build();
        return options;

    }

    /**
     * Avatars are cached in memory only and stretched to the exact view size. Resetting the view
     * before loading makes a recycled view show the launcher icon instead of a stale avatar. The
     * builder keeps the last value set, so EXIF orientation ends up considered.
     */
    public static DisplayImageOptions getUserIconOptions(){
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_launcher_app) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher_app) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.ic_launcher_app) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisc(false)// 设置下载的图片是否缓存在SD卡中
                .considerExifParams(false) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
                .displayer(new FadeInBitmapDisplayer(100))
                .build();
        return options;

    }

    /**
     * The same settings as getUserIconOptions, except that RoundedBitmapDisplayer draws the image
     * with a corner radius of conners pixels. Because of that, there is no fade-in.
     */
    public static DisplayImageOptions getCircleOptions(int conners){
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_launcher_app) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.ic_launcher_app) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.ic_launcher_app) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisc(false)// 设置下载的图片是否缓存在SD卡中
                .considerExifParams(false) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
                .displayer(new RoundedBitmapDisplayer(conners))
                .build();
        return options;

    }
}
