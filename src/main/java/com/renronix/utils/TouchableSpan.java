package com.renronix.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.renronix.screens.UserDetailsActivity;

import timber.log.Timber;

/**
 * Clickable span that opens the details screen for its tag and draws as plain black text without
 * an underline.
 */
public abstract class TouchableSpan extends ClickableSpan  {

        private  boolean mIsPressed;
        private Object mTag;
        private Context mContext;

        public void setTag(Object tag) {
            this.mTag = tag;
        }

        public void setContext(Context context) {
            this.mContext = context;
        }

        public Object getTag() {
            return mTag;
        }

        /**
         * setTag must be called before a click, because the tag's string form is logged and passed
         * to openActivity. Without a context, the click only logs.
         */
        @Override
        public void onClick(View view) {
            setPressed(true);
            Timber.d(mTag.toString());
            if(mContext!=null){
                UserDetailsActivity.Companion.openActivity(mContext,mTag.toString());
            }


        }

        private void setPressed(boolean pressed) {
            mIsPressed = pressed;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Runs first so the base link styling is applied, and the lines below then override
            // its colour and underline.
            super.updateDrawState(ds);
            // Get the color value as a Color integer.
            int color = Color.BLACK;
            // Set the text color for link text in this range.
            ds.setColor(color);
            // Set true or false to indicate whether the text in this range
            // should be underlined. true is underlined and false is not underlined.
            ds.setUnderlineText(false);
        }

}
