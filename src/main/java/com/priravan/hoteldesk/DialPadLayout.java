/*
 * Sizes every child as an equal square key and places them in rows of three, centring the whole
 * block in the view. onMeasure derives the key diameter and both gaps from the space it is offered
 * and stores them in fields, which onLayout then reads, so placement relies on a measure pass
 * having run first.
 */
package com.priravan.hoteldesk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Lays out the dial keys in a bounded 3 x 4 grid. */
public final class DialPadLayout extends ViewGroup {
    private int diameter;
    private int rowGap;
    private int columnGap;

    public DialPadLayout(Context context) {
        super(context);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthSize = MeasureSpec.getSize(widthSpec);
        int availableWidth = Math.max(
                0,
                widthSize - getPaddingLeft() - getPaddingRight()
        );
        // With no height limit, 292dp is assumed as the available height.
        int availableHeight = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                ? dp(292)
                : Math.max(0, MeasureSpec.getSize(heightSpec)
                - getPaddingTop() - getPaddingBottom());
        // Below 228dp of height, row gaps shrink from 12dp to 8dp.
        boolean compact = availableHeight < dp(228);
        rowGap = dp(compact ? 8 : 12);
        int widthBound = (availableWidth - dp(16)) / 3;
        int heightBound = (availableHeight - rowGap * 3) / 4;
        // The diameter is capped at 64dp and fits both bounds; at density 1 with 300 wide and 292
        // high, width allows (300-16)/3 = 94 and height (292-36)/4 = 64, so keys are 64.
        diameter = Math.max(0, Math.min(dp(64), Math.min(widthBound, heightBound)));
        // The gap takes the leftover width split in two, at most 24dp: here (300-192)/2 = 54
        // becomes 24.
        columnGap = Math.min(dp(24), Math.max(0, (availableWidth - diameter * 3) / 2));
        int keySpec = MeasureSpec.makeMeasureSpec(diameter, MeasureSpec.EXACTLY);
        for (int index = 0; index < getChildCount(); ++index) {
            getChildAt(index).measure(keySpec, keySpec);
        }
        int contentHeight = diameter * 4 + rowGap * 3
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(widthSize, widthSpec),
                resolveSize(contentHeight, heightSpec)
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int blockWidth = diameter * 3 + columnGap * 2;
        int blockHeight = diameter * 4 + rowGap * 3;
        int x = (getWidth() - blockWidth) / 2;
        int y = (getHeight() - blockHeight) / 2;
        for (int index = 0; index < getChildCount(); ++index) {
            int column = index % 3;
            int row = index / 3;
            int leftEdge = x + column * (diameter + columnGap);
            int topEdge = y + row * (diameter + rowGap);
            getChildAt(index).layout(
                    leftEdge,
                    topEdge,
                    leftEdge + diameter,
                    topEdge + diameter
            );
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
    }
}
