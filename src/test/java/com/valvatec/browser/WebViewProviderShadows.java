/*
 * Three Robolectric shadows, each bound by @Implements to a framework class: Sized to WebView,
 * IconDatabase to WebIconDatabase and FileChooser to WebChromeClient.FileChooserParams. Sized
 * answers measure and layout by running View's own code on the real object reached through
 * @RealObject, so a web view sizes like a plain view. IconDatabase hands out an instance whose
 * methods ignore their calls, and FileChooser returns the picked Uri or null.
 */
package com.valvatec.browser;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the device's WebView provider, which Robolectric lacks (robolectric.properties
 * names these shadows): a web view's size and place (it fills what its parent gives it), the icon database, a
 * no-op since Android 4.3, and the file chooser's result.
 */
public class WebViewProviderShadows {
    @Implements(WebView.class)
    public static class Sized extends ShadowWebView {
        /**
         * The real WebView this shadow belongs to, injected by Robolectric.
         */
        @RealObject private WebView view;

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // getDefaultSize with a minimum of 0 takes the spec's size under AT_MOST or EXACTLY
            // and 0 under UNSPECIFIED, so an exact 300-pixel width measures 300.
            // setMeasuredDimension is not public, which is why it is called through reflection.
            ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
                    ClassParameter.from(int.class, View.getDefaultSize(0, widthSpec)),
                    ClassParameter.from(int.class, View.getDefaultSize(0, heightSpec)));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // directlyOn runs View's own setFrame on the real object, bypassing any shadow, so the
            // frame is stored and its changed flag returned.
            return Shadow.<Boolean, View>directlyOn(view, View.class, "setFrame", ClassParameter.from(int.class, left),
                    ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
        }
    }

    @Implements(WebIconDatabase.class)
    public static class IconDatabase {
        @Implementation
        protected static WebIconDatabase getInstance() {
            // A new anonymous instance on each call, with every method left empty.
            return new WebIconDatabase() {
                @Override public void open(String path) {}
                @Override public void close() {}
                @Override public void removeAllIcons() {}
                @Override public void requestIconForPageUrl(String url, IconListener listener) {}
                @Override public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {}
                @Override public void retainIconForPageUrl(String url) {}
                @Override public void releaseIconForPageUrl(String url) {}
            };
        }
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only an OK result with an intent carrying a data Uri gives a one-element array. A
            // cancel, a null intent or a missing Uri all give null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }
}
