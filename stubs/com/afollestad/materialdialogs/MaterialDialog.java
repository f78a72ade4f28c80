// Stand-in for material-dialogs 0.7 (not served): com.afollestad.materialdialogs.MaterialDialog, a framework Dialog
// laid out in code (title, scrolling content text, custom view, a row of buttons, stacked where they do
// not fit), reduced to what the app calls. A button shows only when its text is set; a click calls the
// callback and then dismisses the dialog unless the builder said autoDismiss(false).
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MaterialDialog extends Dialog implements View.OnClickListener {

    private final Builder builder;
    private final Button positiveButton;
    private final Button neutralButton;
    private final Button negativeButton;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (24 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, padding, 0, (int) (8 * density));

        TextView title = new TextView(context);
        title.setText(builder.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(padding, 0, padding, (int) (16 * density));
        title.setVisibility(builder.title != null ? View.VISIBLE : View.GONE);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (builder.content != null) {
            TextView content = new TextView(context);
            content.setText(builder.content);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            content.setPadding(padding, 0, padding, padding);
            ScrollView scroll = new ScrollView(context);
            scroll.addView(content);
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        if (builder.customView != null) {
            View custom = builder.customView;
            if (builder.wrapCustomViewInScroll) {
                ScrollView scroll = new ScrollView(context);
                scroll.setPadding(padding, 0, padding, 0);
                scroll.addView(custom);
                custom = scroll;
            }
            root.addView(custom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        // One row; where the buttons do not fit side by side, one under the other (without the spacer).
        View spacer = new View(context);
        LinearLayout buttons = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                int needed = getPaddingLeft() + getPaddingRight();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child.getVisibility() != GONE) {
                        child.measure(unspecified, unspecified);
                        needed += child.getMeasuredWidth();
                    }
                }
                int orientation = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                        && needed > MeasureSpec.getSize(widthMeasureSpec) ? VERTICAL : HORIZONTAL;
                if (orientation != getOrientation()) {
                    setOrientation(orientation);
                    spacer.setVisibility(orientation == VERTICAL ? GONE : VISIBLE);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        buttons.setPadding((int) (8 * density), 0, (int) (8 * density), 0);
        neutralButton = makeButton(context, builder.neutralText, buttons);
        buttons.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1f));
        negativeButton = makeButton(context, builder.negativeText, buttons);
        positiveButton = makeButton(context, builder.positiveText, buttons);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(root);
    }

    private Button makeButton(Context context, CharSequence text, LinearLayout row) {
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setVisibility(text != null ? View.VISIBLE : View.GONE);
        button.setOnClickListener(this);
        row.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    @Override
    public void onClick(View v) {
        ButtonCallback callback = builder.callback;
        if (callback != null) {
            if (v == positiveButton) {
                callback.onPositive(this);
            } else if (v == negativeButton) {
                callback.onNegative(this);
            } else if (v == neutralButton) {
                callback.onNeutral(this);
            }
        }
        if (builder.autoDismiss) {
            dismiss();
        }
    }

    /**
     * @return the button of that action (hidden when the builder gave it no text)
     */
    public View getActionButton(DialogAction which) {
        switch (which) {
            case POSITIVE:
                return positiveButton;
            case NEUTRAL:
                return neutralButton;
            default:
                return negativeButton;
        }
    }

    /**
     * @return the view given to Builder.customView, or null
     */
    public View getCustomView() {
        return builder.customView;
    }

    /** Called for the button clicked; each method does nothing unless overridden. */
    public abstract static class ButtonCallback {

        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }

        public void onNeutral(MaterialDialog dialog) {
        }
    }

    public static class Builder {

        protected final Context context;
        protected CharSequence title;
        protected CharSequence content;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected CharSequence neutralText;
        protected View customView;
        protected boolean wrapCustomViewInScroll;
        protected ButtonCallback callback;
        protected boolean autoDismiss = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            // This stub stores the content even when a custom view is already set, and the dialog
            // then shows both, the text above the view; material-dialogs instead throws
            // IllegalStateException when content() is called on a builder that already has a
            // custom view.
            this.content = content;
            return this;
        }

        public Builder positiveText(int positiveRes) {
            return positiveText(context.getText(positiveRes));
        }

        public Builder positiveText(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder negativeText(int negativeRes) {
            return negativeText(context.getText(negativeRes));
        }

        public Builder negativeText(CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder neutralText(int neutralRes) {
            return neutralText(context.getText(neutralRes));
        }

        public Builder neutralText(CharSequence neutralText) {
            this.neutralText = neutralText;
            return this;
        }

        /**
         * @param wrapInScrollView true to put the view into a ScrollView
         */
        public Builder customView(View view, boolean wrapInScrollView) {
            // This stub accepts a custom view even when content is already set, and lays both out
            // one above the other, each given an equal share of the spare height; material-dialogs
            // throws IllegalStateException when customView() is called on a builder that already
            // has content.
            this.customView = view;
            this.wrapCustomViewInScroll = wrapInScrollView;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        /** false: button clicks leave the dialog open (the callback has to dismiss it). */
        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        /** Builds the dialog and shows it. */
        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
